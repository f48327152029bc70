/*
 * Adapts the Android platform MediaPlayer to the BasePlayer contract for audio playback. It keeps
 * its own mState beside the platform player and reports changes to the listener as MediaEvents
 * built from libvlc event codes. setMedia resets the player, sets the source and starts an
 * asynchronous prepare. onPrepared then moves to PREPARED and starts playing at once when
 * isAllowStartPlay is set. play, pause, seek and the time getters are each gated on mState, while
 * the platform callbacks move the state on completion, error and seek end.
 */
package com.ts.dvdplayer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceView;

import com.ts.dvdplayer.bean.AudioTrack;
import com.ts.dvdplayer.bean.MediaEvent;

public class AudioPlayer extends BasePlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * Created in the constructor and nulled only by release(); the other methods check it before
     * use, except setMedia, whose calls sit inside its try block.
     */
    private android.media.MediaPlayer mMediaPlayer;
    /**
     * Set when seekTo is issued and cleared by onSeekComplete or setMedia; while it is true,
     * further seek calls are dropped, not queued.
     */
    private boolean mIsSeeking = false;

    public AudioPlayer(Context context) {
        super(context);
        mMediaPlayer = new android.media.MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Registering this object for all five callbacks is what moves the state after
        // prepareAsync, seekTo, end of stream and errors.
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public boolean isPlaying() {
        // Both the tracked state and the platform player must agree; if the platform player has
        // stopped on its own while mState still reads PLAYING, this returns false.
        if (mState == STATE_PLAYING) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                return true;
        } else {
            Log.d(TAG, "isPlaying: false state = " + mState);
        }

        return false;
    }

    @Override
    public void play() {
        // Only PREPARED or PAUSED can start; from IDLE, COMPLETED or ERROR the call just logs, so
        // play() does not restart a finished track.
        if (mState == STATE_PREPARED || mState == STATE_PAUSED) {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
                mState = STATE_PLAYING;

                if (mEventListener != null) {
                    mEventListener.onEvent(new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.Playing));
                }

                Log.d(TAG, "play: success");
            }
        } else {
            Log.d(TAG, "play: failure state = " + mState);
        }
    }

    @Override
    public void pause() {
        if (mState == STATE_PLAYING) {
            // If the platform player is not actually playing, nothing changes and no event is
            // sent, so mState stays PLAYING.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mState = STATE_PAUSED;

                if (mEventListener != null) {
                    mEventListener.onEvent(new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.Paused));
                }

                Log.d(TAG, "pause: success");
            }
        } else {
            Log.d(TAG, "pause: failure state = " + mState);
        }
    }

    @Override
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            // A stopped platform player must be prepared again before it can start; IDLE makes
            // play() refuse until setMedia runs.
            mState = STATE_IDLE;
            mMedia = null;

            if (mEventListener != null) {
                mEventListener.onEvent(new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.Stopped));
            }

            Log.d(TAG, "stop: success");
        } else {
            Log.d(TAG, "stop: failure");
        }
    }

    @Override
    public void release() {
        if (mMediaPlayer != null) {
            // Once released, the player is gone for good: a later setMedia throws on the null
            // player inside its try block and ends in STATE_ERROR with an EncounteredError event,
            // while other calls only log or return defaults.
            mMediaPlayer.release();
            mMediaPlayer = null;
            mState = STATE_IDLE;
            mMedia = null;
            Log.d(TAG, "release: success");
        } else {
            Log.d(TAG, "release: failure");
        }
    }

    @Override
    public void reset() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            // Unlike stop(), no event is sent, so listeners are not told of the return to IDLE.
            mState = STATE_IDLE;
            mMedia = null;
            Log.d(TAG, "reset: success");
        } else {
            Log.d(TAG, "reset: failure");
        }
    }

    @Override
    public int getTime() {
        // Position and duration are read only while PLAYING or PAUSED; in PREPARED or COMPLETED
        // both getters return 0.
        if ((mState == STATE_PLAYING || mState == STATE_PAUSED)) {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getCurrentPosition();
            }
        } else {
            Log.d(TAG, "getTime: failure state = " + mState);
        }

        return 0;
    }

    @Override
    public int getLength() {
        if ((mState == STATE_PLAYING || mState == STATE_PAUSED)) {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getDuration();
            }
        } else {
            Log.d(TAG, "getLength: failure state = " + mState);
        }

        return 0;
    }

    @Override
    public void seek(long time) {
        if ((mState == STATE_PLAYING || mState == STATE_PAUSED)) {
            if (mMediaPlayer != null && !mIsSeeking) {
                // The long is narrowed to int milliseconds; a value past Integer.MAX_VALUE, such
                // as 3,000,000,000, wraps to -1,294,967,296.
                mMediaPlayer.seekTo((int) time);
                mIsSeeking = true;
                Log.d(TAG, "seek: success");
            }
        } else {
            Log.d(TAG, "seek: failure state = " + mState);
        }
    }

    @Override
    public void setMedia(MediaWrapper media) {
        // A null media sets ERROR but sends no event, unlike a failed data source below.
        if (media == null) {
            mState = STATE_ERROR;
            Log.d(TAG, "setMedia: failure media is null");
            return;
        }

        mMedia = media;
        // The state stays PREPARING until onPrepared or onError fires for the asynchronous
        // prepare.
        mState = STATE_PREPARING;

        try {
            // The platform player takes a data source only when idle, and a pending seek ends
            // with the reset.
            mMediaPlayer.reset();
            mIsSeeking = false;
            // Only the path part of the URI is passed, without scheme or host.
            mMediaPlayer.setDataSource(media.getUri().getPath());
            mMediaPlayer.prepareAsync();
            Log.d(TAG, "setMedia: success");
        } catch (Exception e) {
            // Any exception from reset, setDataSource or prepareAsync lands here, including the
            // one thrown after release() has nulled the player.
            Log.d(TAG, "setMedia: failure error = " + e.toString());
            mState = STATE_ERROR;

            if (mEventListener != null) {
                mEventListener.onEvent(new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.EncounteredError));
            }
        }
    }

    @Override
    public void setEventListener(org.videolan.libvlc.MediaPlayer.EventListener listener) {
        mEventListener = listener;
    }

    /**
     * The view and track overrides below do nothing or return 0, null or false, so callers of
     * getAudioTracks must handle null.
     */
    @Override
    protected void attachViews() {

    }

    @Override
    protected void detachViews() {

    }

    @Override
    public void setVideoView(SurfaceView view) {

    }

    @Override
    public void setSubtitlesView(SurfaceView view) {

    }

    @Override
    public boolean areViewsAttached() {
        return false;
    }

    @Override
    public void updateVideoSize(int width, int height) {

    }

    @Override
    public int getAudioTracksCount() {
        return 0;
    }

    @Override
    public AudioTrack[] getAudioTracks() {
        return null;
    }

    @Override
    public int getAudioTrack() {
        return 0;
    }

    @Override
    public boolean setAudioTrack(int index) {
        return false;
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
        Log.d(TAG, "onPrepared: success");
        mState = STATE_PREPARED;

        // With isAllowStartPlay false the player stays PREPARED and waits for play(), which then
        // sends the Playing event.
        if (mMediaPlayer != null && isAllowStartPlay) {
            mMediaPlayer.start();
            mState = STATE_PLAYING;
            Log.d(TAG, "onPrepared: start success");

            if (mEventListener != null) {
                mEventListener.onEvent(new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.Playing));
            }
        }
    }

    @Override
    public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo: what = " + what + " --- extra = " + extra);
        // Returning false marks the info as unhandled; it is only logged.
        return false;
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        Log.d(TAG, "onCompletion: success");

        // The state check keeps a repeated completion from sending EndReached twice; with no
        // listener set, mState is left unchanged.
        if (mEventListener != null && mState != STATE_COMPLETED) {
            mState = STATE_COMPLETED;
            mEventListener.onEvent(new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.EndReached));
        }
    }

    @Override
    public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError: what = " + what + " ---- extra = " + extra);
        mState = STATE_ERROR;

        if (mEventListener != null) {
            mEventListener.onEvent(new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.EncounteredError));
        }

        // Returning true tells the platform the error is handled, so its completion callback is
        // not invoked afterwards and no EndReached follows the EncounteredError.
        return true;
    }

    @Override
    public void onSeekComplete(android.media.MediaPlayer mp) {
        Log.d(TAG, "onSeekComplete: success");
        mIsSeeking = false;
    }
}
