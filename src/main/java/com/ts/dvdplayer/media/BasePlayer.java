/*
 * Holds the state codes, shared fields and abstract operations that a concrete player implements.
 * Subclasses keep mState and mMedia current and report through mEventListener, which takes libvlc
 * event types. isAllowStartPlay decides whether playback starts once preparation ends. Setting or
 * clearing the player callback drives the attachViews and detachViews hooks.
 */
package com.ts.dvdplayer.media;

import android.content.Context;
import android.view.SurfaceView;

import com.ts.dvdplayer.bean.AudioTrack;

import org.videolan.libvlc.MediaPlayer;

public abstract class BasePlayer {
    /**
     * Not static: the constructor appends the subclass name, giving for example
     * HOOCCHI/AudioPlayer.
     */
    protected String TAG = "HOOCCHI/";
    /**
     * Subclasses gate each operation on these codes; AudioPlayer moves from PREPARING to PREPARED
     * to PLAYING or PAUSED, and to ERROR from any state.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;

    protected Context mContext;
    protected MediaWrapper mMedia;
    protected MediaPlayer.EventListener mEventListener;
    protected int mState;
    /**
     * Read when asynchronous preparation finishes: true, the constructor default, starts at once,
     * and false leaves the player PREPARED.
     */
    protected boolean isAllowStartPlay;
    protected IPlayerCallBack mPlayerCallBack;

    public BasePlayer(Context context) {
        mContext = context;
        this.mState = STATE_IDLE;
        this.isAllowStartPlay = true;
        TAG += getClass().getSimpleName();
    }

    public Context getContext() {
        return mContext;
    }

    public MediaWrapper getMedia() {
        return mMedia;
    }

    public boolean hasMedia() {
        // True only when media is set and playback has started, so media that is merely PREPARED
        // counts as none.
        return mMedia != null && (mState == STATE_PLAYING || mState == STATE_PAUSED);
    }

    public int getState() {
        return mState;
    }

    /**
     * Writes the state directly, bypassing the subclass transitions: no event is sent and the
     * underlying player is not touched.
     */
    public void setState(int state) {
        this.mState = state;
    }

    public void setAllowStartPlay(boolean allowStartPlay) {
        isAllowStartPlay = allowStartPlay;
    }

    public boolean isAllowStartPlay() {
        return isAllowStartPlay;
    }

    public void setPlayerCallBack(IPlayerCallBack playerCallBack) {
        this.mPlayerCallBack = playerCallBack;

        // Attach or detach follows whether a callback is present; AudioPlayer implements both as
        // no-ops.
        if (playerCallBack != null) {
            attachViews();
        } else {
            detachViews();
        }
    }

    public abstract boolean isPlaying();

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void release();

    public abstract void reset();

    public abstract int getTime();

    public abstract int getLength();

    public abstract void seek(long time);

    public abstract void setMedia(MediaWrapper media);

    public abstract void setEventListener(MediaPlayer.EventListener listener);

    protected abstract void attachViews();

    protected abstract void detachViews();

    public abstract void setVideoView(SurfaceView view);

    public abstract void setSubtitlesView(SurfaceView view);

    public abstract boolean areViewsAttached();

    public abstract void updateVideoSize(final int width, final int height);

    public abstract int getAudioTracksCount();

    public abstract AudioTrack[] getAudioTracks();

    public abstract int getAudioTrack();

    public abstract boolean setAudioTrack(int index);
}
