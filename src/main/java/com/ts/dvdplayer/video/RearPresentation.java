/*
 * Shows the media service's video and subtitles on a secondary display and sizes their surfaces to
 * fit that display. When the video surface is created, startPlayback registers the update handler
 * and the init listener with the bound service and asks it to play. onPlayerInited then hands both
 * surface views and this callback to the service. Video size callbacks store the full and visible
 * dimensions and pick one of two layout routines, both of which end in updateSurfaceParams.
 * bindService must run before the surface exists, because startPlayback returns early without a
 * service, and stopPlayback unregisters and drops both the service and the handler.
 */
package com.ts.dvdplayer.video;

import android.app.Presentation;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.MediaPlayerService;
import com.ts.dvdplayer.OnPlayerInitedListener;
import com.ts.dvdplayer.media.IPlayerCallBack;
import com.ts.dvdplayer.utils.ResourceUtils;

public class RearPresentation extends Presentation implements SurfaceHolder.Callback, IPlayerCallBack, OnPlayerInitedListener {
    private static final String TAG = "HOOCCHI/VideoRear";

    private MediaPlayerService mService;
    private SurfaceView mVideoSurfaceView = null;
    private SurfaceView mSubtitlesSurfaceView = null;
    private FrameLayout mSurfaceFrame;

    /** Overall video size */
    private int mVideoWidth;
    private int mVideoHeight;
    /** Visible video size */
    private int mVideoVisibleWidth;
    /**
     * The visible size can be smaller than the overall size; updateSurfaceParams scales the
     * surface by overall/visible so that the frame crops the extra area.
     */
    private int mVideoVisibleHeight;

    public RearPresentation(Context context, Display display) {
        super(context, display);
    }

    /**
     * Must be called before surfaceCreated; if mService is null, startPlayback and stopPlayback do
     * nothing.
     */
    public void bindService(MediaPlayerService service) {
        mService = service;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        setContentView(ResourceUtils.getLayoutId("video_rear_presentation_layout"));
        initVideoViews();
    }

    /**
     * Initialize video and subtitles surfaceviews
     */
    private void initVideoViews() {
        mSurfaceFrame = (FrameLayout) findViewById(ResourceUtils.getId("player_surface_root"));
        mVideoSurfaceView = (SurfaceView) findViewById(ResourceUtils.getId("player_video_surface"));
        SurfaceHolder videoHolder = mVideoSurfaceView.getHolder();
        // Registering here makes surfaceCreated, and so startPlayback, run once the video surface
        // exists.
        videoHolder.addCallback(this);

        mSubtitlesSurfaceView = (SurfaceView) findViewById(ResourceUtils.getId("player_subtitles_surface"));
        // The media overlay Z order puts the subtitles surface above the video surface, and the
        // translucent format lets the video show through where no subtitle is drawn.
        mSubtitlesSurfaceView.setZOrderMediaOverlay(true);
        final SurfaceHolder subtitlesHolder = mSubtitlesSurfaceView.getHolder();
        subtitlesHolder.setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * attach video views
     */
    private void startPlayback() {
        if (mService == null)
            return;

        mService.addUpdateHandler(mUpdateHandler);
        mService.setOnPlayerInitedListener(this);
        // Playback is requested only when the service has no views attached; onPlayerInited
        // attaches them later.
        if (!mService.areViewsAttached()) {
            Log.d(TAG, "attachViews");
            mService.playCurrentMedia();
        }
    }

    @Override
    public void onPlayerInited() {
        // Zeroing the sizes means the first size report is never skipped as a duplicate, and on
        // the hardware path the layout returns early until a real size arrives.
        mVideoWidth = 0;
        mVideoHeight = 0;
        mVideoVisibleWidth = 0;
        mVideoVisibleHeight = 0;
        if (!mService.areViewsAttached()) {
            // media player
            mService.setVideoView(mVideoSurfaceView);
            mService.setSubtitlesView(mSubtitlesSurfaceView);
            mService.setPlayerCallBack(this);
            changeSurfaceLayout();
        }
    }

    @Override
    public void onReleaseViews() {
        // The callback is cleared only while the service still reports the views as attached.
        if (mService != null && mService.areViewsAttached()) {
            Log.d(TAG, "onReleaseViews: ");
            mService.setPlayerCallBack(null);
        }
    }

    /**
     * detach video views
     */
    public void stopPlayback() {
        if (mService == null) {
            return;
        }

        // Only playing video is paused; other media types keep playing after the views are
        // detached.
        if (mService.getMediaType() == Constants.Value.TYPE_VIDEO && mService.isPlaying())
            mService.pause();

        Log.d(TAG, "detachViews");

        mService.setPlayerCallBack(null);
        mService.removePostPlay();
        mService.setOnPlayerInitedListener(null);

        mService.removeUpdateHandler(mUpdateHandler);
        mUpdateHandler.removeCallbacksAndMessages(null);
        // After this, bindService has to be called again before startPlayback can register
        // anything.
        mService = null;
        mUpdateHandler = null;
    }

    /**
     * Reports hidden when the decor view is null or its visibility is anything other than VISIBLE.
     */
    public boolean isHiden() {
        boolean isHide = true;
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            isHide = decorView.getVisibility() != View.VISIBLE;
        }
        return isHide;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }

    @Override
    public void onVideoSizeChange(final int width, final int height) {
        // A repeated report with the same size is ignored, so the surfaces are not laid out again
        // for no change.
        if (mVideoWidth == width && mVideoHeight == height) {
            return;
        }

        Log.d(TAG, "onVideoSizeChange: width = " + width + " , height = " + height);

        mVideoWidth = width;
        mVideoHeight = height;
        // This callback carries no crop, so the visible size is set equal to the full size and
        // updateSurfaceParams scales by 1.
        mVideoVisibleWidth  = width;
        mVideoVisibleHeight = height;
        changeVideoSurfaceLayout();
    }

    @Override
    public void onNewVideoLayout(final int width, final int height, final int visibleWidth, final int visibleHeight) {
        if (mVideoWidth == width && mVideoHeight == height && mVideoVisibleWidth == visibleWidth && mVideoVisibleHeight == visibleHeight) {
            return;
        }
        Log.d(TAG, "onNewVideoLayout: width = " + width + " , height = " + height);

        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth  = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        // This path always uses the visible-size layout, whatever the hardware acceleration
        // setting.
        changeVlcSurfaceLayout();
    }

    /**
     * change video surfaceview layout
     */
    private void changeSurfaceLayout() {
        // Chooses the layout routine by decoding mode: with hardware acceleration the full size
        // drives the aspect ratio, otherwise the visible size does.
        if (mService.isHardwareAccelerate()) {
            changeVideoSurfaceLayout();
        } else {
            changeVlcSurfaceLayout();
        }
    }

    private void changeVideoSurfaceLayout() {
        // Any zero dimension would make the divisions below and in updateSurfaceParams by zero, so
        // layout is skipped.
        if (mVideoWidth * mVideoHeight == 0  ||  mVideoVisibleWidth * mVideoVisibleHeight == 0) {
            Log.d(TAG, "changeVideoSurfaceLayout: width * height = 0");
            return;
        }

        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        double dw = sw, dh = sh;

        // video aspect ratio
        final double ar = (double) mVideoWidth / mVideoHeight;

        //surface aspect ratio
        double asp = dw / dh;

        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                // Shrinks by the larger ratio so both sides fit. For example, a 1920x1080 video on
                // a 1280x800 display gives vzoom = max(1.5, 1.35) = 1.5, so the surface is
                // 1280x720.
                double vzoom = Math.max(mVideoWidth / dw, mVideoHeight / dh);
                dw = mVideoWidth / vzoom;
                dh = mVideoHeight / vzoom;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * ar;
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / ar;
                break;
            case SURFACE_FILL:
                // -1 equals MATCH_PARENT; when the visible size equals the full size,
                // updateSurfaceParams passes -1 through unchanged.
                dw = -1;
                dh = -1;
                break;
            case SURFACE_16_9:
                // A display narrower than 16:9 keeps its width and shrinks its height, e.g.
                // 1280x800 (1.6) becomes 1280x720; otherwise the width is cut instead.
                if (asp < 16.0 / 9.0) {
                    dh = dw / (16.0 / 9.0);
                } else {
                    dw = dh * (16.0 / 9.0);
                }
                break;
            case SURFACE_4_3:
                if (asp < 4.0 / 3.0) {
                    dh = dw / (4.0 / 3.0);
                } else {
                    dw = dh * (4.0 / 3.0);
                }
                break;
            case SURFACE_ORIGINAL:
                // Each axis uses the visible video size only if it fits the display; an axis that
                // is too large keeps the display size.
                if (mVideoVisibleHeight <= sh)
                    dh = mVideoVisibleHeight;
                if (mVideoVisibleWidth <= sw)
                    dw = mVideoVisibleWidth;
                break;
        }

        updateSurfaceParams(dw, dh);
    }

    private void changeVlcSurfaceLayout() {
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        if (mService != null) {
            // The service is given the current decor size before the layout is computed.
            mService.updateVideoSize(sw, sh);
        }

        double dw = sw, dh = sh;

        // compute the aspect ratio
        double ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;

        // compute the display aspect ratio
        double dar = dw / dh;

        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                // Example: visible 720x576 (ar 1.25) on a 1280x800 display (dar 1.6) keeps the
                // height and gives 1000x800. This switch has no fill case, so fill leaves the full
                // decor size.
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * ar;
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / ar;
                break;
            case SURFACE_16_9:
                if (dar < 16.0 / 9.0)
                    dh = dw / (16.0 / 9.0);
                else
                    dw = dh * (16.0 / 9.0);
                break;
            case SURFACE_4_3:
                if (dar < 4.0 / 3.0)
                    dh = dw / (4.0 / 3.0);
                else
                    dw = dh * (4.0 / 3.0);
                break;
            case SURFACE_ORIGINAL:
                if (mVideoVisibleHeight <= sh)
                    dh = mVideoVisibleHeight;
                if (mVideoVisibleWidth <= sw)
                    dw = mVideoVisibleWidth;
                break;
        }
        updateSurfaceParams(dw, dh);
    }

    /**
     * Update surface parameter
     * @param width frame width
     * @param height frame height
     */
    private void updateSurfaceParams(double width, double height) {
        // set display size
        int w = (int) Math.ceil(mVideoWidth * width / mVideoVisibleWidth);
        // Example: full 1920x1088, visible 1920x1080, frame height 720 gives h =
        // ceil(1088*720/1080) = 726, so the 720-high frame crops the 6 extra rows.
        int h = (int) Math.ceil(mVideoHeight * height / mVideoVisibleHeight);

        final ViewGroup.LayoutParams layoutParams = mVideoSurfaceView.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        mVideoSurfaceView.setLayoutParams(layoutParams);
        // The subtitles surface gets the same params object, so it always matches the video
        // surface size.
        mSubtitlesSurfaceView.setLayoutParams(layoutParams);

        // set frame size (crop if necessary)
        ViewGroup.LayoutParams prms = mSurfaceFrame.getLayoutParams();
        // The frame is floored while the surface is ceiled, so the surface is never smaller than
        // the frame.
        prms.width = (int) Math.floor(width);
        prms.height = (int) Math.floor(height);
        mSurfaceFrame.setLayoutParams(prms);

        mVideoSurfaceView.invalidate();
        mSubtitlesSurfaceView.invalidate();
    }

    // =========================== Surface View =============================

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated: ");
        // The surface exists only from this point, so playback starts here rather than in
        // onCreate.
        startPlayback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed: ");
    }

    // =========================== Handler =============================

    /**
     * Surfaceview's size mode
     */
    private static final int SURFACE_BEST_FIT       = 0;
    /**
     * These are the modes switched on by both layout routines; mCurrentSize selects one and starts
     * at best fit.
     */
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL   = 2;
    private static final int SURFACE_FILL           = 3;
    private static final int SURFACE_16_9           = 4;
    private static final int SURFACE_4_3            = 5;
    private static final int SURFACE_ORIGINAL       = 6;

    /**
     * Current surfaceview's size mode
     */
    private int mCurrentSize = SURFACE_BEST_FIT;

    /**
     * Built without a Looper, this handler is bound to the thread that creates the presentation,
     * so messages are handled on that thread.
     */
    private Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Constants.Message.RESET_VIDEO_SURFACE) {
                // The reset is skipped while the presentation is not showing.
                if (isShowing()) {
                    Log.d(TAG, "Reset Video Surface");

                    // Replace video surface
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mVideoSurfaceView.getLayoutParams();
                    // Removing the SurfaceView and adding it back with its old params makes
                    // Android destroy and recreate its surface, which runs surfaceCreated and
                    // startPlayback again.
                    mSurfaceFrame.removeView(mVideoSurfaceView);
                    mSurfaceFrame.addView(mVideoSurfaceView,layoutParams);
                }
            }
        }
    };

}
