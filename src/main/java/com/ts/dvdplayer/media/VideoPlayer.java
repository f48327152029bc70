/*
 * Adapts Android's MediaPlayer to the BasePlayer interface, keeping its own state in mState and
 * reporting changes as MediaEvent objects built from libvlc event codes. setMedia sets a file path
 * and prepares asynchronously, and onPrepared then starts playback at once. play, pause, seek,
 * getTime and getLength act only in the states they check. Errors from setMedia, onError and the
 * checked onInfo codes all set the error state and send EncounteredError with PARAM_SWITCH.
 * getAudioTracksCount fills the track index list that getAudioTracks later reads.
 */
package com.ts.dvdplayer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceView;

import com.ts.dvdplayer.bean.AudioTrack;
import com.ts.dvdplayer.bean.MediaEvent;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayer extends BasePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener {

    private SurfaceView mVideoView;
    /**
     * True from a seekTo call until onSeekComplete or the next setMedia clears it, and blocks
     * further seeks meanwhile.
     */
    private boolean mIsSeeking = false;

    /**
     * Positions of audio tracks within the full MediaPlayer track array, rebuilt on each
     * getAudioTracksCount call.
     */
    private List<Integer> mTrackList = new ArrayList<>();

    private android.media.MediaPlayer mMediaPlayer;

    public VideoPlayer(Context context) {
        super(context);
        // Every callback is routed to this object, so all state changes below run through the
        // listener methods.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);

    }

    @Override
    protected void attachViews() {

    }

    @Override
    public boolean isPlaying() {
        // Both mState and the native player must agree, so a player that stopped on its own while
        // mState still says playing reports false.
        if (mState == STATE_PLAYING) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                return true;
            }
        } else {
            Log.d(TAG, "isPlaying: false state = " + mState);
        }
        return false;
    }

    @Override
    public void play() {
        // Works only after preparation or a pause, so calling play while preparing does nothing
        // but log.
        if (mState == STATE_PREPARED || mState == STATE_PAUSED) {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
                mState = STATE_PLAYING;
                if (mEventListener != null) {
                    MediaEvent event = new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.Playing);
                    mEventListener.onEvent(event);
                }
                Log.d(TAG, "play: success");
            }
        } else {
            Log.d(TAG, "play: failure state = " + mState);
        }
    }

    @Override
    public void pause() {
        // Checks the native player as well, so a pause after playback has ended on its own leaves
        // mState unchanged.
        if (mState == STATE_PLAYING) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mState = STATE_PAUSED;
                if (mEventListener != null) {
                    MediaEvent event = new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.Paused);
                    mEventListener.onEvent(event);
                }
                Log.d(TAG, "pause: success");
            }
        } else {
            Log.d(TAG, "pause: failure state = " + mState);
        }
    }

    @Override
    public void stop() {
        // Clears mMedia, so a new setMedia is needed before playing again.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mState = STATE_IDLE;
            mMedia = null;
            if (mEventListener != null) {
                MediaEvent event = new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.Stopped);
                mEventListener.onEvent(event);
            }
            Log.d(TAG, "stop: success");
        } else {
            Log.d(TAG, "stop: failure");
        }
    }

    /**
     * Frees the native player, which cannot be used for playback after this.
     */
    @Override
    public void release() {
        // The reference is set to null, so the null-guarded methods skip the player from then on.
        // ReleaseTask calls this on its worker thread.
        if (mMediaPlayer != null) {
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
            // Unlike release, the native player stays usable, and setMedia can load new data right
            // after.
            mMediaPlayer.reset();
            mState = STATE_IDLE;
            mMedia = null;
            Log.d(TAG, "reset: success");
        } else {
            Log.d(TAG, "reset: failure");
        }
    }

    @Override
    public int getTime() {
        // Outside playing or paused, for example while preparing, the position is reported as 0.
        if (mState == STATE_PLAYING || mState == STATE_PAUSED) {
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
        if (mState == STATE_PLAYING || mState == STATE_PAUSED) {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getDuration();
            }
        } else {
            Log.d(TAG, "getLength: failure state = " + mState);
        }
        return 0;
    }

    @Override
    public void seek(long position) {
        if (mState == STATE_PLAYING || mState == STATE_PAUSED) {
            // While a seek is pending, further seeks are dropped rather than queued.
            if (mMediaPlayer != null && !mIsSeeking) {
                // The position is cast to int, the millisecond type seekTo takes.
                mMediaPlayer.seekTo((int) position);
                mIsSeeking = true;
                Log.d(TAG, "seek: success");
            }
        } else {
            Log.d(TAG, "seek: failure state = " + mState);
        }
    }

    @Override
    public void setMedia(MediaWrapper media) {
        if (media == null) {
            mState = STATE_ERROR;
            Log.d(TAG, "setMedia: failure media is null");
            return;
        }
        mMedia = media;
        mState = STATE_PREPARING;
        // A seek still pending on the earlier media never completes.
        mIsSeeking = false;
        try {
            // Only the path part of the URI is used, so the media must be reachable as a local
            // file path.
            mMediaPlayer.setDataSource(media.getUri().getPath());
            mMediaPlayer.prepareAsync();
            Log.d(TAG, "setMedia: success");
        } catch (Exception e) {
            Log.d(TAG, "setMedia: failure error = " + e.toString());
            mState = STATE_ERROR;
            if (mEventListener != null) {
                // Failures here are reported through the same event as playback errors, so
                // listeners see one error path.
                MediaEvent event = new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.EncounteredError, MediaEvent.PARAM_SWITCH);
                mEventListener.onEvent(event);
            }
        }

    }

    @Override
    public void setEventListener(org.videolan.libvlc.MediaPlayer.EventListener listener) {
        this.mEventListener = listener;
    }

    @Override
    public void setVideoView(SurfaceView videoView) {
        // A null view is ignored and the previous display stays in place.
        if (videoView != null) {
            mVideoView = videoView;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(mVideoView.getHolder());
            }
        }
    }

    @Override
    public boolean areViewsAttached() {
        Log.d(TAG, "areViewsAttached: " + (mVideoView != null));
        return mVideoView != null;
    }

    @Override
    protected void detachViews() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
        mVideoView = null;
    }

    @Override
    public int getAudioTracksCount() {
        // The indexes kept are positions in this whole array, which is what selectTrack and
        // getSelectedTrack use.
        MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
        mTrackList.clear();
        if (trackInfo != null) {
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    mTrackList.add(i);
                }
            }
        }
        // With no audio tracks found this still reports 1, while getAudioTracks returns null.
        return mTrackList.size() == 0 ? 1: mTrackList.size();
    }

    @Override
    public int getAudioTrack() {
        // The result is an index into the full track array, not into mTrackList.
        return mMediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
    }

    @Override
    public AudioTrack[] getAudioTracks() {
        if (mTrackList.size() == 0) {
            return null;
        }

        AudioTrack[] audioTracks = new AudioTrack[mTrackList.size()];
        for (int i=0; i < mTrackList.size(); i++) {
            // Labels count audio tracks from 1, while the id is the absolute index. For tracks
            // [video, audio, audio], this gives ids 1 and 2 labelled Track 1 and Track 2.
            audioTracks[i] = new AudioTrack(mTrackList.get(i), "Track " + (i + 1));
        }
        return audioTracks;
    }

    @Override
    public boolean setAudioTrack(int index) {
        // The index is passed straight through, so it must be an absolute index such as an
        // AudioTrack id. The result is true whatever happens.
        mMediaPlayer.selectTrack(index);
        return true;
    }

    @Override
    public void setSubtitlesView(SurfaceView subtitlesView) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared: success");
        // Prepared lasts only until the start below, so playback begins as soon as preparation
        // ends.
        mState = STATE_PREPARED;
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            mState = STATE_PLAYING;
            Log.d(TAG, "onPrepared: start success");
            if (mEventListener != null) {
                MediaEvent event = new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.Playing);
                mEventListener.onEvent(event);
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo: what = " + what + " --- extra = " + extra);
        // 804 / 805: audio or video is not playing
        if (what == 804 || what == 805) {
            mState = STATE_ERROR;
            if (mEventListener != null) {
                MediaEvent event = new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.EncounteredError, MediaEvent.PARAM_SWITCH);
                mEventListener.onEvent(event);
            }
        }
        // Returning false marks the info as not handled.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion: success");
        // The state check sends EndReached once per completion. With no listener, mState is left
        // unchanged.
        if (mEventListener != null && mState != STATE_COMPLETED) {
            mState = STATE_COMPLETED;
            MediaEvent event = new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.EndReached);
            mEventListener.onEvent(event);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError: what = " + what + " ---- extra = " + extra);
        mState = STATE_ERROR;
        if (mEventListener != null) {
            MediaEvent event = new MediaEvent(org.videolan.libvlc.MediaPlayer.Event.EncounteredError, MediaEvent.PARAM_SWITCH);
            mEventListener.onEvent(event);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "onSeekComplete: success");
        // Allows the next seek call to go through.
        mIsSeeking = false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int widthPixels, int heightPixels) {
        // Size changes go to the player callback, not the event listener.
        if (mPlayerCallBack != null) {
            mPlayerCallBack.onVideoSizeChange(widthPixels, heightPixels);
        }
    }

    /**************************************************invalid functions****************************************************/
    @Override
    public void updateVideoSize(int widthPixels, int heightPixels) {

    }
}
