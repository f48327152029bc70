/*
 * Extends the libvlc player event with one extra int parameter and two constants for its values.
 * Only the int constructor and setParam1 set mParam1; the float and long constructors pass their
 * value to the base event and leave mParam1 at 0.
 */
package com.ts.dvdplayer.bean;

import org.videolan.libvlc.MediaPlayer;

public class MediaEvent extends MediaPlayer.Event {
    public final static int PARAM_SWITCH = 100;
    public final static int PARAM_HW_ERROR = 200;

    private int mParam1 = 0;

    public MediaEvent(int type) {
        super(type);
    }

    public MediaEvent(int type, float positionChanged) {
        super(type, positionChanged);
    }

    public MediaEvent(int type, int param1) {
        super(type);
        this.mParam1 = param1;
    }

    /**
     * The long value goes to the base event, not to mParam1.
     */
    public MediaEvent(int type, long param1) {
        super(type, param1);
    }

    public void setParam1(int param1) {
        this.mParam1 = param1;
    }

    public int getParam1() {
        return this.mParam1;
    }
}
