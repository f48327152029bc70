/*
 * Checks the presentation USBActivity puts on a second display when the activity is paused during
 * video playback. playWithRearDisplay raises SDK_INT to 27, adds an external display flagged for
 * presentations, plugs a stick holding one video, launches the activity and pauses it. Both tests
 * read the private mRearPresentation field by reflection, so renaming that field breaks them.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.ts.dvdplayer.video.RearPresentation;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

public class RearDisplayTest extends HostTestBase {

    private ActivityController<USBActivity> playWithRearDisplay() throws Exception {
        // The SDK level is set before the display and the activity exist, so version checks made
        // during setup already see 27.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        // The display's qualifiers give it 800dp by 480dp; its id is used to look it up in
        // DisplayManager.
        int rearId = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        ((ShadowDisplay) Shadow.extract(displays.getDisplay(rearId))).setFlags(Display.FLAG_PRESENTATION);
        putMedia(USB + "/video/a.mp4", 60000);
        plugUsb();
        ActivityController<USBActivity> controller = launch(USBActivity.class, new Intent(app, USBActivity.class));
        controller.pause();
        idle();
        return controller;
    }

    @Test
    public void leavingThePlayerShowsTheVideoOnTheRearDisplayUntilItIsClosed() throws Exception {
        ActivityController<USBActivity> controller = playWithRearDisplay();

        RearPresentation rear = ReflectionHelpers.getField(controller.get(), "mRearPresentation");
        assertTrue(rear.isShowing());
        // The presentation's surfaces are created by hand so the video has somewhere to render,
        // and only then is status 1 checked.
        createSurfaces(rear.getWindow().getDecorView());
        idle();
        assertEquals(1, service.getPlayStatus());

        // This broadcast must both dismiss the presentation and finish the activity.
        app.sendBroadcast(new Intent("com.ts.dvdplayer.EXIT_REAR_PRESENTATION"));
        idle();
        assertFalse(rear.isShowing());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void eachPauseLeavesOnePresentation() throws Exception {
        ActivityController<USBActivity> controller = playWithRearDisplay();
        RearPresentation first = ReflectionHelpers.getField(controller.get(), "mRearPresentation");
        // A resume followed by a second pause must detach the first presentation's decor view and
        // leave a new, showing one in the field. Each pause therefore leaves exactly one
        // presentation.
        controller.resume();
        idle();
        controller.pause();
        idle();
        assertNull(first.getWindow().getDecorView().getParent());
        assertTrue(((RearPresentation) ReflectionHelpers.getField(controller.get(), "mRearPresentation")).isShowing());
    }
}
