/*
 * Drives video playback through a libVLC MediaPlayer and acts as its video-output callback.
 * Playback control follows the same inherited state machine as the audio player: setMedia sets
 * PREPARED, play and pause move between PLAYING and PAUSED, and stop, reset or release return to
 * IDLE. Video and subtitle surfaces must be set before attachViews, which keeps the video track
 * off until libVLC reports the surfaces created; layout changes and hardware errors are then
 * forwarded to the player callback and event listener. Audio tracks are read from the native
 * player, leaving out entries whose id is -1.
 */
package com.ts.dvdplayer.media;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceView;

import com.ts.dvdplayer.bean.AudioTrack;
import com.ts.dvdplayer.bean.MediaEvent;
import com.ts.dvdplayer.utils.VLCInstance;
import com.ts.dvdplayer.utils.VLCOptions;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcPlayer extends BasePlayer implements IVLCVout.Callback {

    private MediaPlayer mMediaPlayer;

    public VlcPlayer(Context context) {
        super(context);
        mMediaPlayer = new MediaPlayer(VLCInstance.get());
        mMediaPlayer.setAudioOutput(VLCOptions.getAout(PreferenceManager.getDefaultSharedPreferences(mContext)));
    }

    @Override
    public boolean isPlaying() {
        // Both the tracked state and the native player must report playing.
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
        // Play is refused unless setMedia has run or the player is paused, and the state becomes
        // PLAYING without waiting for a native event.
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
        if(mState == STATE_PLAYING) {
            // A PLAYING state with an already stopped native player is left unchanged and
            // unlogged.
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
            // Only the media is cleared; the native player stays usable for another setMedia.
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
        // Returns 0 outside PLAYING and PAUSED, and the native long is narrowed to int.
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
                // With length 60000, position 15001 becomes target 15000 and a relative seek to
                // 0.25; with length 0 the target goes to setTime as an absolute time.
                seek(position - 1, getLength());
                Log.d(TAG, "seek: success" );
            }
        } else {
            Log.d(TAG, "seek: failure state = " + mState);
        }
    }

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
        Log.d(TAG, "setMedia: areViewsAttached = " + areViewsAttached());
        // Flag 1 is added before getFlags is read, so the options set below include it.
        mMedia.addFlags(1);
        int flags = 0;
        Media vlcMedia = new Media(VLCInstance.get(), mMedia.getUri());
        VLCOptions.setMediaOptions(vlcMedia, getContext(), flags | mMedia.getFlags());
        mMediaPlayer.setMedia(vlcMedia);
        // The player holds the media it was given, so the local reference is released immediately.
        vlcMedia.release();
        mMediaPlayer.setEqualizer(null);
        // -1 disables the title display
        mMediaPlayer.setVideoTitleDisplay(-1, 0);
        mState = STATE_PREPARED ;
        Log.d(TAG, "setMedia: success" );
    }

    @Override
    public void setEventListener(MediaPlayer.EventListener listener){
        if(mMediaPlayer != null)
            mMediaPlayer.setEventListener(listener);
    }

    @Override
    public void setVideoView(SurfaceView svVideo) {
        // Views can only be replaced while none are attached; once attached, a new surface is
        // ignored until detachViews runs.
        if(!areViewsAttached()){
            mMediaPlayer.getVLCVout().setVideoView(svVideo);
        }
    }

    @Override
    public void setSubtitlesView(SurfaceView svSubtitle) {
        if(!areViewsAttached()){
            mMediaPlayer.getVLCVout().setSubtitlesView(svSubtitle);
        }
    }

    @Override
    public boolean areViewsAttached() {
        if(mMediaPlayer != null && mMediaPlayer.getVLCVout().areViewsAttached()) {
            Log.d(TAG, "areViewsAttached: true");
            return true ;
        }
        return false;
    }

    @Override
    protected void attachViews(){
        if(!areViewsAttached()){
            // The video track is disabled here and enabled again only in onSurfacesCreated, which
            // runs through the callback registered next.
            mMediaPlayer.setVideoTrackEnabled(false);
            mMediaPlayer.getVLCVout().addCallback(this);
            mMediaPlayer.getVLCVout().attachViews();
            Log.d(TAG, "attachViews: success");
        } else {
            Log.d(TAG, "attachViews: failure views aleady attached");
        }
    }

    @Override
    protected void detachViews(){
        if(areViewsAttached()) {
            // Video is disabled again and the callback removed, so a later surfaces-created
            // notification no longer re-enables video.
            mMediaPlayer.setVideoTrackEnabled(false);
            mMediaPlayer.getVLCVout().removeCallback(this);
            mMediaPlayer.getVLCVout().detachViews();
            Log.d(TAG, "detachViews: success");
        } else {
            Log.d(TAG, "detachViews: failure views not attached");
        }
    }

    @Override
    public void updateVideoSize(int width, int height){
        // Window size changes only reach libVLC while views are attached; otherwise they are
        // dropped.
        if(areViewsAttached()) {
            mMediaPlayer.getVLCVout().setWindowSize(width, height);
            Log.d(TAG, "upateVideoSize: success");
        } else {
            Log.d(TAG, "upateVideoSize: failuire views not attached");
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        if(mMediaPlayer != null)
            mMediaPlayer.setVideoTrackEnabled(true);
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Only the frame and visible sizes are forwarded; the sarNum and sarDen values are not
        // passed on.
        if(mPlayerCallBack != null)
            mPlayerCallBack.onNewVideoLayout(width, height, visibleWidth, visibleHeight);
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vlcVout) {
        Log.d(TAG, "onHardwareAccelerationError: ");
        // The error is reported as an EncounteredError event with the hardware-error parameter,
        // through the inherited mEventListener rather than the listener set on the native player.
        if(mEventListener != null) {
            MediaEvent event = new MediaEvent(MediaPlayer.Event.EncounteredError, MediaEvent.PARAM_HW_ERROR);
            mEventListener.onEvent(event);
        }
    }

    @Override
    public int getAudioTracksCount() {
        int trackCount = 0;
        // The native count is reduced by one and floored at 1: 3 becomes 2, while 1 or 0 both
        // become 1.
        trackCount = mMediaPlayer.getAudioTracksCount() - 1;
        return trackCount <= 0 ? 1 : trackCount;
    }

    @Override
    public int getAudioTrack() {
        return mMediaPlayer.getAudioTrack();
    }

    @Override
    public AudioTrack[] getAudioTracks() {
        MediaPlayer.TrackDescription[] vlcTracks = mMediaPlayer.getAudioTracks();
        // Null is returned both when the native player has no track list and when every entry has
        // id -1.
        if(vlcTracks == null){
            return null;
        }
        List<MediaPlayer.TrackDescription> vlcTrackList = new ArrayList<MediaPlayer.TrackDescription>();
        for (MediaPlayer.TrackDescription track : vlcTracks) {
            if(track.id != -1)
                vlcTrackList.add(track);
        }
        if(vlcTrackList.size() == 0)
            return null;
        // The remaining entries keep their native order, id and name.
        AudioTrack[] tracks = new AudioTrack[vlcTrackList.size()];
        for (int i = 0; i < vlcTrackList.size(); i++) {
            MediaPlayer.TrackDescription track = vlcTrackList.get(i);
            tracks[i] = new AudioTrack(track.id, track.name);
        }
        return tracks;
    }

    @Override
    public boolean setAudioTrack(int index) {
        // The value is passed to the native player unchanged, and its success result is returned.
        return mMediaPlayer.setAudioTrack(index);
    }
}
