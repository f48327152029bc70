package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libvlc's MediaPlayer. libvlc is a native media engine that cannot load on the JVM;
 * this stand-in plays through Android's own android.media.MediaPlayer and reports to its listener
 * with libvlc's event codes.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int PositionChanged = 0x10c;

        public final int type;
        private final float mPositionChanged;

        public Event(int type) {
            this(type, 0f);
        }

        /**
         * libvlc's time argument; nothing here reads it back.
         */
        protected Event(int type, long arg1) {
            this(type, 0f);
        }

        protected Event(int type, float positionChanged) {
            this.type = type;
            mPositionChanged = positionChanged;
        }

        public float getPositionChanged() {
            return mPositionChanged;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Equalizer {
    }

    private final android.media.MediaPlayer mPlayer = new android.media.MediaPlayer();
    private final Vout mVout = new Vout();
    private EventListener mListener;
    private boolean mPrepared, mStartWhenPrepared;

    public MediaPlayer(LibVLC libVLC) {
        mPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mStartWhenPrepared) play();
        });
        mPlayer.setOnCompletionListener(mp -> send(Event.EndReached));
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            mPrepared = false;
            send(Event.EncounteredError);
            return true;
        });
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            for (IVLCVout.Callback callback : new ArrayList<>(mVout.mCallbacks))
                callback.onNewLayout(mVout, width, height, width, height, 1, 1);
        });
    }

    private void send(int type) {
        if (mListener != null) mListener.onEvent(new Event(type));
    }

    /**
     * Always true and the name is ignored; libvlc passes the chosen output to its native engine.
     */
    public boolean setAudioOutput(String aout) {
        return true;
    }

    public void setMedia(Media media) {
        mPlayer.reset();
        mPrepared = false;
        mStartWhenPrepared = false;
        if (media == null) return;
        try {
            mPlayer.setDataSource(media.getUri().getPath());
            mPlayer.prepareAsync();
        } catch (Exception e) {
            send(Event.EncounteredError);
        }
    }

    /**
     * Like libvlc, a play asked for before the media is opened starts once it is.
     */
    public void play() {
        if (!mPrepared) {
            mStartWhenPrepared = true;
            return;
        }
        mPlayer.start();
        send(Event.Playing);
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
            send(Event.Paused);
        }
    }

    public void stop() {
        mStartWhenPrepared = false;
        if (mPrepared) mPlayer.stop();
        mPrepared = false;
        send(Event.Stopped);
    }

    public void release() {
        mPlayer.release();
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    public long getTime() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public long getLength() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    public void setTime(long time) {
        if (mPrepared) mPlayer.seekTo((int) time);
    }

    public void setPosition(float position) {
        setTime((long) (position * getLength()));
    }

    /**
     * The equalizer is ignored here, while libvlc applies it to playback.
     */
    public boolean setEqualizer(Equalizer equalizer) {
        return true;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Empty, so no title is drawn; libvlc overlays the media title for the given time.
     */
    public void setVideoTitleDisplay(int position, int timeout) {
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    /**
     * Always true and changes nothing, where libvlc turns the video track on or off.
     */
    public boolean setVideoTrackEnabled(boolean enabled) {
        return true;
    }

    /**
     * libvlc lists a "Disable" track with id -1 first, then each audio track.
     */
    public TrackDescription[] getAudioTracks() {
        List<TrackDescription> tracks = new ArrayList<>();
        tracks.add(new TrackDescription(-1, "Disable"));
        android.media.MediaPlayer.TrackInfo[] infos = mPrepared ? mPlayer.getTrackInfo() : null;
        for (int i = 0; infos != null && i < infos.length; i++) {
            if (infos[i].getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                tracks.add(new TrackDescription(i, "Track " + tracks.size()));
        }
        return tracks.toArray(new TrackDescription[0]);
    }

    public int getAudioTracksCount() {
        return getAudioTracks().length;
    }

    public int getAudioTrack() {
        return mPrepared ? mPlayer.getSelectedTrack(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) : -1;
    }

    public boolean setAudioTrack(int index) {
        if (!mPrepared) return false;
        mPlayer.selectTrack(index);
        return true;
    }

    private class Vout implements IVLCVout {
        private final List<Callback> mCallbacks = new ArrayList<>();
        private SurfaceView mVideoView;
        private boolean mAttached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            mVideoView = videoSurfaceView;
        }

        /**
         * The view is dropped, so subtitles never render, unlike libvlc.
         */
        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
        }

        @Override
        public void attachViews() {
            if (mVideoView != null) mPlayer.setDisplay(mVideoView.getHolder());
            mAttached = true;
            for (Callback callback : new ArrayList<>(mCallbacks)) callback.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            mPlayer.setDisplay(null);
            mAttached = false;
            for (Callback callback : new ArrayList<>(mCallbacks)) callback.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return mAttached;
        }

        @Override
        public void addCallback(Callback callback) {
            mCallbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        /**
         * Empty; libvlc hands this size to its native video output.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
