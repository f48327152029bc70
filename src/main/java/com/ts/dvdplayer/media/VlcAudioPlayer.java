/*
 * Plays audio through a libVLC MediaPlayer, with no video surfaces, audio-track selection or
 * layout support. The inherited mState field works as a small state machine: setMedia moves it to
 * PREPARED, play and pause switch between PLAYING and PAUSED, and stop, reset or release return it
 * to IDLE. Callers must therefore call setMedia before play, and time, length and seek act only in
 * PLAYING or PAUSED. State changes as soon as the native call returns, not from player events.
 */
package com.ts.dvdplayer.media;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceView;

import com.ts.dvdplayer.bean.AudioTrack;
import com.ts.dvdplayer.utils.VLCInstance;
import com.ts.dvdplayer.utils.VLCOptions;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcAudioPlayer extends BasePlayer {

    private MediaPlayer mMediaPlayer;

    public VlcAudioPlayer(Context context) {
        super(context);
        mMediaPlayer = new MediaPlayer(VLCInstance.get());
        // The audio output module is read from the default shared preferences when the player is
        // built.
        mMediaPlayer.setAudioOutput(VLCOptions.getAout(PreferenceManager.getDefaultSharedPreferences(mContext)));
    }

    @Override
    public boolean isPlaying() {
        // True only when the tracked state and the native player agree, so a PLAYING state whose
        // native player has stopped on its own reports false.
        if(mState == STATE_PLAYING) {
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                return true;
            }
        } else{
            Log.d(TAG, "isPlaying: false state = " + mState);
        }
        return false;
    }

    @Override
    public void play() {
        if(mState == STATE_PREPARED || mState == STATE_PAUSED) {
            if(mMediaPlayer != null) {
                mMediaPlayer.play();
                mState = STATE_PLAYING;
                Log.d(TAG, "play: success" );
            }
        } else {
            Log.d(TAG, "play: failure state = " + mState);
        }
    }

    @Override
    public void pause() {
        // If the state says PLAYING but the native player is not playing, nothing changes and
        // nothing is logged.
        if(mState == STATE_PLAYING) {
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mState = STATE_PAUSED;
                Log.d(TAG, "pause: success" );
            }
        } else {
            Log.d(TAG, "pause: failure state = " + mState);
        }
    }

    @Override
    public void stop() {
        // Unlike play and pause, stop runs in any state and also clears the current media.
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mState = STATE_IDLE;
            mMedia = null;
            Log.d(TAG, "stop: success" );
        } else {
            Log.d(TAG, "stop: failure" );
        }
    }

    @Override
    public void release() {
        if(mMediaPlayer != null){
            mMediaPlayer.setEventListener(null);
            mMediaPlayer.release();
            mState = STATE_IDLE;
            mMedia = null;
            Log.d(TAG, "release: success" );
        } else {
            Log.d(TAG, "release: failure" );
        }
    }

    @Override
    public void reset() {
        if(mMediaPlayer != null){
            // Only the media is dropped, so the native player and its listener stay usable for
            // another setMedia.
            mMediaPlayer.setMedia(null);
            mState = STATE_IDLE;
            mMedia = null;
            Log.d(TAG, "reset: success" );
        } else {
            Log.d(TAG, "reset: failure" );
        }
    }

    @Override
    public int getTime() {
        int time = 0;
        // Outside PLAYING and PAUSED the result is 0 rather than the native value, and the native
        // long is narrowed to int.
        if(mState == STATE_PLAYING || mState == STATE_PAUSED ) {
            if(mMediaPlayer != null) {
                time = (int)mMediaPlayer.getTime();
            }
        } else {
            Log.d(TAG, "getTime: failure state = " + mState);
        }
        return time;
    }

    @Override
    public int getLength() {
        int length = 0;
        if(mState == STATE_PLAYING || mState == STATE_PAUSED ) {
            if(mMediaPlayer != null) {
                length = (int)mMediaPlayer.getLength();
            }
        } else {
            Log.d(TAG, "getLength: failure state = " + mState);
        }
        return length;
    }

    @Override
    public void seek(long position) {
        if(mState == STATE_PLAYING || mState == STATE_PAUSED ) {
            if(mMediaPlayer != null) {
                // One is subtracted from the position before it becomes a fraction of the length;
                // for example position 30001 with length 60000 seeks to 30000 / 60000 = 0.5.
                seek(position - 1, getLength());
                Log.d(TAG, "seek: success" );
            }
        } else {
            Log.d(TAG, "seek: failure state = " + mState);
        }
    }

    /**
     * Uses a relative position when the length is known, and falls back to an absolute time when
     * getLength returned 0.
     */
    private void seek(final long target, final double length) {
        if (length > 0.0)
            mMediaPlayer.setPosition((float) ((double) target / length));
        else
            mMediaPlayer.setTime(target);
    }

    @Override
    public void setMedia(MediaWrapper media) {
        if(media == null) {
            mState = STATE_ERROR ;
            Log.d(TAG, "setMedia: failure media is null");
            return;
        }
        mMedia = media;
        mState = STATE_PREPARING ;
        int flags = 0;
        Media vlcMedia = new Media(VLCInstance.get(), mMedia.getUri());
        VLCOptions.setMediaOptions(vlcMedia, getContext(), flags | mMedia.getFlags());
        mMediaPlayer.setMedia(vlcMedia);
        // The player keeps the media it was given, so this local reference is released at once.
        vlcMedia.release();
        mMediaPlayer.setEqualizer(null);
        mState = STATE_PREPARED ;
        Log.d(TAG, "setMedia: success" );
    }

    @Override
    protected void detachViews() {
        // not support now
    }

    @Override
    public void setEventListener(MediaPlayer.EventListener listener) {
        // The listener goes straight to the native player, so it receives libVLC events directly.
        if(mMediaPlayer != null)
            mMediaPlayer.setEventListener(listener);
    }

    @Override
    public void setVideoView(SurfaceView svVideo) {
        // not support now
    }

    @Override
    public void setSubtitlesView(SurfaceView svSubtitle) {
        // not support now
    }

    @Override
    public boolean areViewsAttached() {
        // not support now
        return false;
    }

    @Override
    protected void attachViews() {
        // not support now
    }

    @Override
    public void updateVideoSize(int width, int height) {
        // not support now
    }

    /**
     * Returns null instead of an empty array, so callers must check for null.
     */
    @Override
    public AudioTrack[] getAudioTracks() {
        // not support now
        return null;
    }

    /**
     * Reports zero tracks, where the video player never reports fewer than one.
     */
    @Override
    public int getAudioTracksCount() {
        // not support now
        return 0;
    }

    @Override
    public int getAudioTrack() {
        // not support now
        return 0;
    }

    @Override
    public boolean setAudioTrack(int index) {
        // not support now
        return false;
    }
}
