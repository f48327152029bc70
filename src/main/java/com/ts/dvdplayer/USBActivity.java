/*
 * Full-screen video playback screen that drives the player service (mService, held by the base
 * activity) through a video surface, a subtitle surface, an action bar and a fading control
 * overlay. Lifecycle callbacks attach the surfaces once both the surface and the service exist.
 * They detach them on pause, optionally handing playback to a rear presentation display or a
 * floating window. Timed work runs as mUpdateHandler messages handled in handleUpdateMsg: a
 * once-per-second progress loop, overlay fade-outs, storage polling, and a self-restart watchdog
 * that surfaceCreated cancels. Touch gestures map horizontal drags to seeks and steep vertical
 * drags to volume steps, and the surface size follows one of seven resize modes.
 */
package com.ts.dvdplayer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ts.dvdplayer.base.BaseActivity;
import com.ts.dvdplayer.bean.AudioTrack;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.IPlayerCallBack;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.Strings;
import com.ts.dvdplayer.video.RearPresentation;
import com.ts.dvdplayer.video.VideoListActivity;

import java.io.File;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

public class USBActivity extends BaseActivity implements IPlayerCallBack, OnPlayerInitedListener {

    /**
     * Controls and action bar fade out this many milliseconds (4 s) after the last interaction.
     * Every input handler re-posts FADE_OUT_OVERLAY with this delay.
     */
    private static final long OVERLAY_TIMEOUT = 4000L;
    /**
     * Uptime window of 30 s after boot. Within it, a missing last storage path is polled instead
     * of falling back to the internal path, both in onConnected and in CHECK_LAST_PATH.
     */
    private static final long DELAY_TIME = 30000L;
    /**
     * Resize modes 0 to 6. resizeVideo cycles through them in this order and they index
     * mSizeInfos, so the values must stay consecutive from zero.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;

    private View mPlayerControlRoot;
    private SeekBar mSeekBar;
    private TextView mTvTime;
    private TextView mTvLength;
    private ImageView mBtnResize;
    private ImageView mBtnLoop;
    private ImageView mBtnPlayPre;
    private ImageView mBtnPlayPause;
    private ImageView mBtnPlayNext;
    private ImageView mBtnCollection;
    private ImageView mBtnExitDvd;
    private ImageView mBtnPlayList;
    private FrameLayout mSurfaceFrame;
    private ActionBar mActionBar;
    private TextView mTvTitle;

    private View mOverlayRoot;
    private TextView mOverlayInfo;

    private TextView mTvDecodeTip;
    private TextView mTvAudioTrack;
    private ImageView mBtnPower;
    private ImageView mBtnOpenPip;
    private AlertDialog mDecodeDialog;

    protected boolean isEnterListUI;

    private SurfaceView mVideoSurfaceView = null;
    private SurfaceView mSubtitlesSurfaceView = null;

    /**
     * Set by the picture-in-picture button or a long press just before finish(). onPause then
     * opens the service's floating window once and clears the flag.
     */
    private boolean isFloatingShowing;
    /**
     * Mirrors the video surface's lifetime as reported to mCallback. Playback and view attachment
     * are refused while it is false.
     */
    private boolean isSurfaceCreated;
    private boolean isCollected;
    /**
     * True when Home was pressed in multi-window mode or the screen started in multi-window mode.
     * onPause then keeps the service attached and onResume skips the restart watchdog. onPause and
     * onStop clear it.
     */
    private boolean isMultiAndHome;
    /**
     * Set while the seek bar thumb is held, so the progress loop neither reschedules itself nor
     * fights the thumb.
     */
    private boolean isDragging;
    /**
     * Whether the control overlay is up. Single taps toggle it, and key focus handling only runs
     * while it is true.
     */
    private boolean isShowing;
    /**
     * Full decoded frame size and its visible part, as reported by the player callbacks. They are
     * zero until the first report, which makes changeVideoSurfaceLayout return without resizing.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoVisibleWidth;
    private int mVideoVisibleHeight;

    private RearPresentation mRearPresentation;
    /**
     * Smaller screen dimension in pixels, filled lazily on the first touch. Vertical steps below 5
     * % of it are ignored.
     */
    private int mSurfaceYDisplayRange;
    /**
     * Raw position of the current touch reference point. -1 means no gesture is in progress, so
     * deltas are taken as zero.
     */
    private float mTouchX = -1f, mTouchY = -1f;
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SEEK = 1;
    private static final int TOUCH_VOLUME = 2;
    /**
     * Gesture kind locked in for the current touch. Once a drag becomes a seek or a volume change
     * it stays so until the next ACTION_DOWN.
     */
    private int mTouchAction = TOUCH_NONE;
    /**
     * Raw Y at ACTION_DOWN. Vertical drift from it slows seek gestures through the speed divisor.
     */
    private float mInitTouchY;
    private int mCurrentSize = SURFACE_BEST_FIT;
    /**
     * Resize mode labels indexed by mCurrentSize, in the same order as the SURFACE_ constants.
     */
    private int[] mSizeInfos = {R.string.surface_best_fit, R.string.surface_fit_horizontal, R.string.surface_fit_vertical,
            R.string.surface_fill, R.string.surface_16_9, R.string.surface_4_3, R.string.surface_center};
    /**
     * Decode option labels indexed by the stored DECODE_OPTIONS value, so that value must stay
     * within 0 to 2.
     */
    private int[] mDeocdeArrays = {R.string.decode_auto, R.string.decode_software, R.string.decode_hardware};
    private View mControlBtnLayout;
    /**
     * Last seek bar value the user sent to the service. RESET_PROGRESS sets it to -1 so the first
     * drag on new media is never skipped as a repeat.
     */
    private int mLastProgress = -1;
    private int mOptionIndex = 0;
    private DisplayManager mDisplayManager;
    private GestureDetectorCompat mGestureDetector;

    /**
     * Builds the views before registering the receiver and the gesture detector, and starts with
     * isShowing true. The display listener and the receiver registered here are both released in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTranslucentBar();
        setContentView(R.layout.activity_video_player);

        initVideoViews();
        initControlViews();
        initActionBar();
        registerExitBroadcast();

        mGestureDetector = new GestureDetectorCompat(this, mGestureListener);

        isShowing = true;
        // Kept so updateConfiguration reacts only to real orientation changes.
        mOrientation = getResources().getConfiguration().orientation;
        Log.d(TAG, "onCreate: orientation = " + mOrientation);
        // Starting in multi-window mode applies the compact control layout at once and sets
        // isMultiAndHome, so onResume skips the restart watchdog.
        if (isUIInMultiWindowMode()) {
            isMultiAndHome = true;
            updateLayoutParamsViaMode(true);
        }

        mDisplayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        mDisplayManager.registerDisplayListener(mDisplayListener, null);
    }

    /**
     * Listens for the rear presentation exit action and for system dialog closes. mExitReceiver
     * uses the second to detect the Home key.
     */
    private void registerExitBroadcast() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.Action.ACTION_EXIT_REAR_PRESENTATION);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mExitReceiver, intentFilter);
    }

    /**
     * Clears the translucent status flag and lets the window paint a transparent status bar
     * itself, so the root can draw beneath it.
     */
    private void setTranslucentBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Subtitles go on a second surface layered over the video surface with a translucent format,
     * so only subtitle pixels cover the picture. Only the video surface's callback drives
     * playback.
     */
    private void initVideoViews() {
        mRoot = findViewById(R.id.root);
        mRoot.setFitsSystemWindows(isNeedTranslucentBar());
        mSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_root);
        mVideoSurfaceView = (SurfaceView) findViewById(R.id.player_video_surface);
        mVideoSurfaceView.getHolder().addCallback(mCallback);
        mSubtitlesSurfaceView = (SurfaceView) findViewById(R.id.player_subtitles_surface);
        mSubtitlesSurfaceView.setZOrderMediaOverlay(true);
        mSubtitlesSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * Every button routes to onClick on this activity. The collection button starts shown and the
     * exit-DVD button starts hidden.
     */
    private void initControlViews() {
        mPlayerControlRoot = findViewById(R.id.player_control_root);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        mTvLength = (TextView) findViewById(R.id.tv_length);

        mBtnResize = (ImageView) findViewById(R.id.btn_resize);
        mBtnLoop = (ImageView) findViewById(R.id.btn_loop);
        mBtnPlayPre = (ImageView) findViewById(R.id.btn_play_pre);
        mBtnPlayPause = (ImageView) findViewById(R.id.btn_play_pause);
        mBtnPlayNext = (ImageView) findViewById(R.id.btn_play_next);
        mBtnCollection = (ImageView) findViewById(R.id.btn_collection);
        mBtnExitDvd = (ImageView) findViewById(R.id.btn_exit_dvd);
        mBtnPlayList = (ImageView) findViewById(R.id.btn_playlist);

        mOverlayRoot = findViewById(R.id.player_overlay_container);
        mOverlayInfo = (TextView) findViewById(R.id.player_overlay_info);

        mControlBtnLayout = findViewById(R.id.control_button_layout);

        mBtnResize.setOnClickListener(this);
        mBtnLoop.setOnClickListener(this);
        mBtnPlayPre.setOnClickListener(this);
        mBtnPlayPause.setOnClickListener(this);
        mBtnPlayNext.setOnClickListener(this);
        mBtnCollection.setOnClickListener(this);
        mBtnExitDvd.setOnClickListener(this);
        mBtnPlayList.setOnClickListener(this);

        mSeekBar.setOnSeekBarChangeListener(mSeekListener);

        showExitDvdButton(false);
        if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT) {
            initFocusDirection();
        }
    }

    /**
     * Arranges the bottom buttons into a left/right focus ring for key navigation. The slot after
     * "next" is the exit-DVD or the collection button depending on isDvdMode, matching whichever
     * of the two is visible, and the ring closes from playlist back to resize.
     */
    private void initFocusDirection() {
        initFocusViewList(mControlBtnLayout);
        int btnId = isDvdMode ? R.id.btn_exit_dvd : R.id.btn_collection;
        setNextFocusLeftRightId(mBtnResize, R.id.btn_playlist, R.id.btn_loop);
        setNextFocusLeftRightId(mBtnLoop, R.id.btn_resize, R.id.btn_play_pre);
        setNextFocusLeftRightId(mBtnPlayPre, R.id.btn_loop, R.id.btn_play_pause);
        setNextFocusLeftRightId(mBtnPlayPause, R.id.btn_play_pre, R.id.btn_play_next);
        setNextFocusLeftRightId(mBtnPlayNext, R.id.btn_play_pause, btnId);

        setNextFocusLeftRightId(mBtnCollection, R.id.btn_play_next, R.id.btn_playlist);
        setNextFocusLeftRightId(mBtnExitDvd, R.id.btn_play_next, R.id.btn_playlist);
        setNextFocusLeftRightId(mBtnPlayList, btnId, R.id.btn_resize);
        updateFocusView(mBtnResize);
    }

    /**
     * Exactly one of the collection and exit-DVD buttons is visible at a time. True shows
     * exit-DVD.
     */
    protected void showExitDvdButton(boolean b) {
        if (b) {
            mBtnCollection.setVisibility(View.GONE);
            mBtnExitDvd.setVisibility(View.VISIBLE);
        } else {
            mBtnCollection.setVisibility(View.VISIBLE);
            mBtnExitDvd.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the stock title with a custom action bar view that holds the title, decode tip,
     * power, picture-in-picture and audio track controls. The decode tip starts with the saved
     * option's label, and in automatic mode onPlayerInited later appends the decoder kind.
     */
    private void initActionBar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setBackgroundDrawable(null);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.video_player_action_bar);
        ViewGroup actionView = (ViewGroup) mActionBar.getCustomView();
        mTvTitle = (TextView) actionView.findViewById(R.id.player_overlay_title);

        mOptionIndex = mSettings.getInt(Constants.Key.DECODE_OPTIONS, Constants.Options.DEFAULT_DECODE_OPTION);
        mTvDecodeTip = (TextView) actionView.findViewById(R.id.tv_decode_tip);
        mTvDecodeTip.setText(mDeocdeArrays[mOptionIndex]);
        mTvDecodeTip.setVisibility(Constants.Options.IS_SHOW_DECODE_TIP ? View.VISIBLE : View.GONE);
        mTvDecodeTip.setOnClickListener(this);

        mBtnPower = (ImageView) actionView.findViewById(R.id.btn_power);
        mBtnPower.setVisibility(View.VISIBLE);
        mBtnPower.setOnClickListener(this);
        mBtnOpenPip = (ImageView) actionView.findViewById(R.id.btn_open_pip);
        mBtnOpenPip.setOnClickListener(this);
        mBtnOpenPip.setVisibility(Constants.Options.IS_OPEN_FLOATING_WINDOW ? View.VISIBLE : View.GONE);

        actionView.findViewById(R.id.btn_audio_track).setOnClickListener(this);
        mTvAudioTrack = (TextView) actionView.findViewById(R.id.tv_audio_track);
    }

    /**
     * True hides the bar and enters immersive full screen with hidden navigation. False shows it
     * and restores normal system UI. The layout-stable and layout-behind-bars flags are added in
     * both cases, so content does not shift when the bars come and go.
     */
    private void hideActionBar(boolean status) {
        if (status) {
            mActionBar.hide();
        } else {
            mActionBar.show();
        }
        int systemUiVisibility;
        if (status) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            mActionBar.show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE;
        }
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Acts only on a real orientation change: the surface is resized for the new shape, and
     * portrait gets the compact control layout. Any configuration change also stops and hides the
     * rear presentation.
     */
    private void updateConfiguration(Configuration newConfig) {
        int newOrientation = newConfig.orientation;
        if (mOrientation != newOrientation) {
            mOrientation = newOrientation;
            Log.d(TAG, "updateConfiguration");
            changeSurfaceLayout();
            updateLayoutParamsViaMode(newOrientation == Configuration.ORIENTATION_PORTRAIT);
        }
        hideRearPresentation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateConfiguration(newConfig);
    }

    /**
     * Multi-window changes go through the same path as configuration changes.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        updateConfiguration(newConfig);
    }

    /**
     * True gives the compact layout: secondary buttons are hidden, and the transport buttons and
     * seek bar get fixed pixel margins and width. False restores the dimension resource values. Of
     * collection and exit-DVD, only the one matching isDvdMode is touched.
     */
    private void updateLayoutParamsViaMode(boolean status) {
        int visibility = status ? View.GONE : View.VISIBLE;
        mBtnResize.setVisibility(visibility);
        mBtnLoop.setVisibility(visibility);
        mBtnPlayList.setVisibility(visibility);
        mBtnPower.setVisibility(visibility);
        if (Constants.Options.IS_OPEN_FLOATING_WINDOW) {
            mBtnOpenPip.setVisibility(visibility);
        }
        if (!isDvdMode) {
            mBtnCollection.setVisibility(visibility);
        } else {
            mBtnExitDvd.setVisibility(visibility);
        }

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mBtnPlayPre.getLayoutParams();
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mBtnPlayPause.getLayoutParams();
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) mBtnPlayNext.getLayoutParams();
        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();
        if (status) {
            params1.leftMargin = 28;
            params2.leftMargin = 200;
            params3.leftMargin = 371;
            params4.width = 360;
        } else {
            Resources resources = getResources();
            params1.leftMargin = resources.getDimensionPixelOffset(R.dimen.video_play_pre_marginLeft);
            params2.leftMargin = resources.getDimensionPixelOffset(R.dimen.video_play_pause_marginLeft);
            params3.leftMargin = resources.getDimensionPixelOffset(R.dimen.video_play_next_marginLeft);
            params4.width = resources.getDimensionPixelOffset(R.dimen.video_seekbar_width);
        }
        mBtnPlayPre.setLayoutParams(params1);
        mBtnPlayPause.setLayoutParams(params2);
        mBtnPlayNext.setLayoutParams(params3);
        mSeekBar.setLayoutParams(params4);
    }

    /**
     * Stops and hides the rear presentation only while it is showing. The object itself is kept
     * for a later pause.
     */
    private void hideRearPresentation() {
        if (mRearPresentation != null && mRearPresentation.isShowing()) {
            Log.d(TAG, "stopPlayback RearDisplay");
            mRearPresentation.stopPlayback();
            mRearPresentation.hide();
        }
    }

    /**
     * Takes playback back from the rear display and starts with the controls hidden. If the
     * surface already exists, playback restarts here, and onPlayerInited is called directly so the
     * views are reattached.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideRearPresentation();
        mPlayerControlRoot.setVisibility(View.INVISIBLE);
        hideActionBar(true);
        isShowing = false;
        if (!isMultiAndHome) {
            Log.d(TAG, "onResume: Send RESTART_USB_ACTIVITY Msg");
            // Removing first keeps a single pending restart. surfaceCreated cancels it, so a
            // surface that does not appear within 2 s leads to a relaunch.
            mUpdateHandler.removeMessages(Constants.Message.RESTART_USB_ACTIVITY);
            mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.RESTART_USB_ACTIVITY, 2000L);
        }
        Log.d(TAG, "onResume: isSurfaceCreated = " + isSurfaceCreated);
        // onPause hid the surface view; making it visible again recreates the surface, and its
        // callback then starts playback.
        mVideoSurfaceView.setVisibility(View.VISIBLE);
        if (mService != null && isSurfaceCreated) {
            Log.d(TAG, "onResume: startPlayback");
            startPlayback();
            onPlayerInited();
        }
    }

    /**
     * In multi-window mode while not finishing, playback keeps running. The service only saves its
     * time, isMultiAndHome is set, and the method returns before any view is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (isUIInMultiWindowMode() && !isFinishing()) {
            Log.d(TAG, "onPause: isUIInMultiWindowMode");
            if (mService != null && getCurrentMediaType() == mService.getMediaType()) {
                mService.updateTime();
                isMultiAndHome = true;
            }
            return;
        }

        // Outside that case the screen detaches: its media is paused, the service callbacks are
        // cleared, and the surfaces and overlays are hidden.
        mUpdateHandler.removeMessages(Constants.Message.RESTART_USB_ACTIVITY);
        if (mService != null) {
            Log.d(TAG, "onPause: detachViews");
            if (mService.isPlaying() && getCurrentMediaType() == mService.getMediaType()) {
                mService.pause();
            }
            mService.setPlayerCallBack(null);
            mService.removePostPlay();
            mService.setOnPlayerInitedListener(null);

            // On API level 27 with the rear display allowed, leaving for anything but the media
            // list hands playback to a presentation display. The isEnterListUI flag set by
            // displayMediaList is consumed here.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
                    && Constants.Options.IS_ALLOW_REAR_DISPLAY && !isFinishing()) {
                if (isEnterListUI) {
                    isEnterListUI = false;
                } else {
                    showRearDisplay();
                    if (mRearPresentation != null) {
                        Log.d(TAG, "onPause: show RearDisplay");
                        mRearPresentation.bindService(mService);
                        mRearPresentation.show();
                    }
                }
            }

            // The floating window opens only when finishing after the picture-in-picture button or
            // a long press set isFloatingShowing.
            if (isFloatingShowing && isFinishing()) {
                Log.d(TAG, "showFloatingWindow");
                mService.showFloatingWindow();
                isFloatingShowing = false;
            }
        }
        isMultiAndHome = false;
        isShowing = false;
        hideActionBar(true);
        mPlayerControlRoot.setVisibility(View.GONE);
        // Hiding the video surface view destroys its surface, and surfaceDestroyed then clears
        // isSurfaceCreated.
        mVideoSurfaceView.setVisibility(View.GONE);
        mOverlayRoot.setVisibility(View.GONE);
        overridePendingTransition(0, 0);
        Log.d(TAG, "onPause: isSurfaceCreated = " + isSurfaceCreated);
    }

    private void showRearDisplay() {
        Display[] presentationDisplays = mDisplayManager.
                getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // The first presentation-category display is used. With none, mRearPresentation becomes
        // null. The one shown at an earlier pause gives way to the new one.
        if (mRearPresentation != null) mRearPresentation.dismiss();
        if (presentationDisplays.length > 0) {
            Display display = presentationDisplays[0];
            Log.d(TAG, "showRearDisplay: display = " + display);
            mRearPresentation = new RearPresentation(this, display);
        } else {
            Log.d(TAG, "showRearDisplay: display not found");
            mRearPresentation = null;
        }
    }

    /**
     * A Home press in multi-window mode kept the service attached during onPause. If the rear
     * presentation reports hidden here, the same detach steps run now. removePostPlay runs
     * whenever a service exists.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isMultiAndHome && mService != null && mRearPresentation != null && mRearPresentation.isHiden()) {
            Log.d(TAG, "onStop: detachViews");
            if (mService.isPlaying() && getCurrentMediaType() == mService.getMediaType()) {
                mService.pause();
            }
            mService.setPlayerCallBack(null);
            mService.removePostPlay();
            mService.setOnPlayerInitedListener(null);
        }
        isMultiAndHome = false;
        if (mService != null) {
            mService.removePostPlay();
        }
    }

    /**
     * Releases the rear presentation, then unregisters the display listener and the exit receiver
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isSurfaceCreated) {
            Log.d(TAG, "onDestroy: isSurfaceCreated  " + isSurfaceCreated);
            mVideoSurfaceView.setVisibility(View.GONE);
            mVideoSurfaceView = null;
        }
        if (mRearPresentation != null) {
            mRearPresentation.stopPlayback();
            mRearPresentation.dismiss();
            mRearPresentation = null;
        }
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
        unregisterReceiver(mExitReceiver);
    }

    /**
     * Runs once the service is available. DVD mode plays straight away. File mode uses the storage
     * of the last played path, or the internal path when none is saved. A finished scan with media
     * plays from that storage's list, and an empty list triggers a rescan. An unfinished scan
     * either rescans now or, within 30 s of boot, starts the CHECK_LAST_PATH poll.
     */
    @Override
    protected void onConnected() {
        Log.d(TAG, "onConnected: ");
        if (mUpdateHandler != null) {
            mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, OVERLAY_TIMEOUT);
        }
        updateRepeatModeIcon(mService.getRepeatMode());

        if (mService.isDvdMode()) {
            Log.d(TAG, "onConnected: startPlayback");
            startPlayback();
        } else {
            String lastPath = mSettings.getString(Constants.Key.CURRENT_VIDEO_PATH, "");
            String storage;
            if (TextUtils.isEmpty(lastPath)) {
                storage = Constants.INTERNAL_PATH;
            } else {
                storage = MediaRetriever.getStorage(lastPath);
            }
            if (mService.isScanFinished(storage)) {
                List<MediaWrapper> mediaList = mService.getMediaList().getPlayList(storage);
                if (mediaList == null || mediaList.isEmpty()) {
                    mService.scanCurrentPath(storage);
                    Log.d(TAG, "onConnected: scanCurrentPath = " + storage);
                } else {
                    Log.d(TAG, "onConnected: path = " + storage);
                    mService.updatePlayList(storage);
                    startPlayback();
                }
            } else {
                boolean isEarlyInit = SystemClock.uptimeMillis() < DELAY_TIME;
                Log.d(TAG, "onConnected: uptime = " + SystemClock.uptimeMillis());
                Log.d(TAG, "onConnected: sinceBoot = " + isEarlyInit);
                if (isEarlyInit) {
                    // storage may not be mounted yet shortly after boot, wait for the last path
                    Message message = Message.obtain();
                    message.what = Constants.Message.CHECK_LAST_PATH;
                    message.obj = storage;
                    mUpdateHandler.sendMessage(message);
                } else {
                    mService.scanCurrentPath(storage);
                }
            }
        }
    }

    /**
     * Playback needs the video surface, the service, and a passing isOnlyRefresh check on the
     * service. startPlayback does nothing otherwise.
     */
    private boolean isEnablePlay() {
        return isSurfaceCreated && mService != null && mService.isOnlyRefresh();
    }

    /**
     * Registers for onPlayerInited before playCurrentMedia, so the views can be attached once the
     * player is ready. With no media, the no-media notice is shown instead. The icons are
     * refreshed before playing because they read the current media.
     */
    @Override
    protected void startPlayback() {
        if (!isEnablePlay()) {
            return;
        }
        if (checkIfNoMedia()) {
            hideActionBar(true);
            return;
        }
        showContentView(true);
        mService.setOnPlayerInitedListener(this);
        MediaWrapper currentMedia = mService.getCurrentMedia();
        if (currentMedia != null) {
            Log.d(TAG, "playCurrentMedia");
            updateCollectionIcon();
            updateRepeatModeIcon(mService.getRepeatMode());

            initBeforePlay();
            mService.playCurrentMedia();
        }
    }

    /**
     * Hook run just before playCurrentMedia; it does nothing here.
     */
    protected void initBeforePlay() {
        // child class override this method to do something
    }

    /**
     * In automatic decode mode (index 0), the tip gets an H or R suffix taken from
     * isHardwareAccelerate. Views are attached only if not yet attached and only with a live
     * surface.
     */
    @Override
    public void onPlayerInited() {
        Log.d(TAG, "onPlayerInited: ");
        if (mOptionIndex == 0) {
            String result = getString(R.string.decode_auto) +
                    (mService.isHardwareAccelerate() ? "-H" : "-R");
            mTvDecodeTip.setText(result);
        }
        // Stored sizes are zeroed first, so the next size report is not dropped as unchanged and
        // no stale size drives the layout.
        if (!mService.areViewsAttached() && isSurfaceCreated) {
            mVideoWidth = 0;
            mVideoHeight = 0;
            mVideoVisibleWidth = 0;
            mVideoVisibleHeight = 0;
            mService.setVideoView(mVideoSurfaceView);
            mService.setSubtitlesView(mSubtitlesSurfaceView);
            mService.setPlayerCallBack(this);
            changeSurfaceLayout();
        }
    }

    /**
     * Clears only the player callback, and only while the service reports its views attached.
     */
    @Override
    public void onReleaseViews() {
        if (mService != null && mService.areViewsAttached()) {
            Log.d(TAG, "onReleaseViews: ");
            mService.setPlayerCallBack(null);
        }
    }

    private boolean checkIfNoMedia() {
        // Only file mode can be empty. DVD mode always counts as having media. In multi-window the
        // service broadcasts NO_MEDIA_NOTICE instead of showing a dialog here.
        if (mService != null && !mService.isDvdMode() &&
                mService.getMediaList().isEmpty()) {
            Log.d(TAG, "checkIfNoMedia: no video media");
            if (isUIInMultiWindowMode()) {
                mService.notifyUpdateHandlers(Constants.Message.NO_MEDIA_NOTICE);
            } else {
                showNoMediaDialog();
            }
            // True makes startPlayback stop and hide the action bar.
            return true;
        }
        return false;
    }

    /**
     * Messages that compare getCurrentMediaType with the service's media type are dropped or cut
     * short when the service holds another type.
     */
    @Override
    protected void handleUpdateMsg(Message msg) {
        switch (msg.what) {
            case Constants.Message.SHOW_PROGRESS: // update progress
                // With no service, or with another media type playing, the loop ends and shows the
                // play icon.
                if (mService == null ||
                        mService.getMediaType() != getCurrentMediaType()) {
                    mBtnPlayPause.setImageResource(R.drawable.btn_play_background_video);
                    return;
                }
                dismissLoading();
                int curTime = updateProgress();
                if (!isDragging && mService.isPlaying()) {
                    // update it every seconds
                    Message nextMsg = mUpdateHandler.obtainMessage(Constants.Message.SHOW_PROGRESS);
                    // The delay lands the next update on the next whole second of playback. At
                    // 12345 ms it waits 1000 - 345 = 655 ms.
                    mUpdateHandler.sendMessageDelayed(nextMsg, 1000 - curTime % 1000);
                }
                if (mService.getCurrentMedia() != null) {
                    mTvTitle.setText(mService.getCurrentMedia().getPlayName());
                    // update play/pause button status
                    mBtnPlayPause.setImageResource(mService.isPlaying() ?
                            R.drawable.btn_pause_background_video :
                            R.drawable.btn_play_background_video);
                }
                break;
            case Constants.Message.FADE_OUT_OVERLAY: // hide controls
                showOverlay(false);
                break;
            case Constants.Message.FADE_OUT_OVERLAY_INFOS: // hide overlay info
                hideOverlayInfos();
                break;
            // In multi-window mode, a no-media or loading notice for another media type is
            // ignored.
            case Constants.Message.NO_MEDIA_NOTICE: // no media
                if (isUIInMultiWindowMode() && mService != null &&
                        mService.getMediaType() != getCurrentMediaType()) {
                    return;
                }
                showNoMediaDialog();
                hideActionBar(true);
                mPlayerControlRoot.setVisibility(View.INVISIBLE);
                isShowing = false;
                break;
            case Constants.Message.SHOW_LOADING: // scan in progress
                if (isUIInMultiWindowMode() && mService != null &&
                        mService.getMediaType() != getCurrentMediaType()) {
                    return;
                }
                showLoading();
                hideActionBar(true);
                break;
            // For new media, the seek bar max changes only when the length is known (above zero).
            // Progress and time always reset to zero.
            case Constants.Message.RESET_PROGRESS: // refresh media views
                if (mService != null && mService.getCurrentMedia() != null &&
                        mService.getMediaType() == getCurrentMediaType()) {
                    mLastProgress = -1;
                    MediaWrapper media = mService.getCurrentMedia();
                    mTvTitle.setText(MediaRetriever.getPlayName(media));
                    updateCollectionIcon();
                    int length = (int) media.getLength();
                    if (length > 0) {
                        mSeekBar.setMax(length);
                        mTvLength.setText(Strings.millisToString(length));
                    }
                    mSeekBar.setProgress(0);
                    mTvTime.setText(Strings.millisToString(0L));
                }
                break;
            // Removing and re-adding the view with its own layout params recreates its surface.
            // Outside multi-window the restart watchdog is armed again, and surfaceCreated cancels
            // it. In multi-window mode playback is started directly.
            case Constants.Message.RESET_VIDEO_SURFACE: // reset video surface
                Log.d(TAG, "Reset Video Surface");
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoSurfaceView.getLayoutParams();
                mSurfaceFrame.removeView(mVideoSurfaceView);
                mSurfaceFrame.addView(mVideoSurfaceView, lp);
                if (mUpdateHandler != null && !isUIInMultiWindowMode()) {
                    Log.d(TAG, "Send RESTART_USB_ACTIVITY Msg");
                    mUpdateHandler.removeMessages(Constants.Message.RESTART_USB_ACTIVITY);
                    mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.RESTART_USB_ACTIVITY, 2000L);
                }
                if (isUIInMultiWindowMode()) {
                    startPlayback();
                }
                break;
            // finish() runs, then a new instance of the same runtime class starts, so subclasses
            // restart as themselves. In DVD mode the intent carries the DVD flag and turns the
            // loading screen off.
            case Constants.Message.RESTART_USB_ACTIVITY: // restart activity
                Log.d(TAG, "RESTART_USB_ACTIVITY class = " + getClass().getSimpleName());
                finish();
                Intent intent = new Intent(this, getClass());
                if (mService != null && mService.isDvdMode()) {
                    intent.putExtra(Constants.Key.IS_DVD_MODE, true);
                    intent.putExtra(Constants.Key.NEED_SHOW_LOADING, false);
                }
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            case Constants.Message.UPDATE_REPEAT_RANDOM_ICON: // repeat mode changed
                updateRepeatModeIcon(mService.getRepeatMode());
                break;
            // Polls every 500 ms for the last storage path to exist while uptime is under 30 s,
            // then falls back to scanning the internal path.
            case Constants.Message.CHECK_LAST_PATH: // check last path
                String currentPath = (String) msg.obj;
                if (new File(currentPath).exists()) {
                    Log.d(TAG, "CHECK_LAST_PATH: scan path = " + currentPath);
                    mService.scanCurrentPath(currentPath);
                } else {
                    boolean isEarlyInit = SystemClock.uptimeMillis() < DELAY_TIME;
                    Log.d(TAG, "CHECK_LAST_PATH: uptime = " + SystemClock.uptimeMillis());
                    Log.d(TAG, "CHECK_LAST_PATH: sinceBoot = " + isEarlyInit);
                    if (isEarlyInit) {
                        // A copy is sent because the message being handled is recycled after
                        // dispatch.
                        mUpdateHandler.sendMessageDelayed(Message.obtain(msg), 500L);
                    } else {
                        mService.scanCurrentPath(Constants.INTERNAL_PATH);
                    }
                }
                break;
        }
    }

    /**
     * Returns the clamped playback time in milliseconds for the progress loop's delay. It returns
     * 0 without touching the views when there is no service or the length is 0. A time beyond the
     * length is clamped to the length.
     */
    private int updateProgress() {
        if (mService == null) {
            return 0;
        }
        int curTime = mService.getTime();
        int length = mService.getLength();
        if (length == 0) {
            return 0;
        }
        if (curTime > length) {
            curTime = length;
        }
        mSeekBar.setMax(length);
        mSeekBar.setProgress(curTime);
        if (curTime >= 0) {
            mTvTime.setText(Strings.millisToString(curTime));
        }
        if (length >= 0) {
            mTvLength.setText(Strings.millisToString(length));
        }
        return curTime;
    }

    /**
     * Only arg1 equal to 0 shows the unmounted dialog; other values are just logged.
     */
    @Override
    protected void showUnmountedNotice(Message msg) {
        Log.d(TAG, "showUnmountedNotice: arg1 = " + msg.arg1);
        if (msg.arg1 == 0) {
            hideActionBar(true);
            showUnmountedDialog();
        }
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Deltas are measured from the last reference point. The gesture detector gets first chance,
     * and a tap or double tap it consumes ends handling here. Returns false while no seek or
     * volume action has started.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x_changed = 0f, y_changed = 0f;
        if (mTouchX != -1f && mTouchY != -1f) {
            x_changed = event.getRawX() - mTouchX;
            y_changed = event.getRawY() - mTouchY;
        }
        boolean result = true;
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        DisplayMetrics dm = getDisplayMetrics();
        if (mSurfaceYDisplayRange == 0)
            mSurfaceYDisplayRange = Math.min(dm.widthPixels, dm.heightPixels);

        // Steepness of the drag; above 2 counts as vertical. With no horizontal motion the float
        // division gives infinity (vertical), and 0 / 0 gives NaN, which fails every comparison.
        float yChangedScreen = Math.abs(y_changed / x_changed);
        // horizontal movement in centimeters
        float xAfterChanged = x_changed / dm.xdpi * 2.54f;
        // Speed divisor: vertical drift from the starting point in inches, plus 0.5, doubled, at
        // least 1. No drift gives 1, and one inch gives 3, so the same horizontal drag then seeks
        // a third as far.
        float scaleFactor = Math.abs(mInitTouchY - event.getRawY()) / dm.xdpi + 0.5f;
        scaleFactor = Math.max(1, scaleFactor * 2);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = event.getRawX();
                mTouchY = event.getRawY();
                mInitTouchY = event.getRawY();
                mTouchAction = TOUCH_NONE;
                break;
            case MotionEvent.ACTION_UP:
                // Seek
                if (mTouchAction == TOUCH_SEEK) {
                    // The jump is applied only on release; moves during the drag only preview it.
                    int speed = Math.round(scaleFactor);
                    doSeekTouch(speed, xAfterChanged, true);
                }
                mTouchX = -1f;
                mTouchY = -1f;
                mInitTouchY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchAction != TOUCH_SEEK && yChangedScreen > 2) { // Volume
                    // ignore tiny change
                    if (Math.abs(y_changed / mSurfaceYDisplayRange) < 0.05)
                        return false;
                    // The reference point moves after each step, so every further volume step
                    // needs another 5 % of travel, for example 30 px on a 600 px range.
                    mTouchX = event.getRawX();
                    mTouchY = event.getRawY();

                    doVolumeTouch(y_changed);
                } else { // Seek
                    // Seek moves keep the ACTION_DOWN reference point, so the gesture size is the
                    // total horizontal travel.
                    int speed = Math.round(scaleFactor);
                    doSeekTouch(speed, xAfterChanged, false);
                }
                break;
        }
        return (mTouchAction == TOUCH_NONE) ? false : result;
    }

    /**
     * Refused once the gesture is locked as a seek. Hides the controls and makes one volume step
     * per call.
     */
    private void doVolumeTouch(float y_changed) {
        if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_VOLUME)
            return;

        mTouchAction = TOUCH_VOLUME;
        showOverlay(false);
        // An upward swipe (y decreasing) raises the volume.
        mService.updateVolume(y_changed < 0);
    }

    /**
     * A coef of 0 becomes 1 so the jump is never divided by zero. Drags under 1 cm, or gestures
     * already locked as volume, do nothing.
     */
    private void doSeekTouch(int coef, float gesturesize, boolean seek) {
        if (coef == 0)
            coef = 1;
        // No seek action if gesturesize < 1cm
        if (Math.abs(gesturesize) < 1 || mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_SEEK)
            return;

        // Example: a 4 cm drag with coef 1 gives 600000 × (4/8)^4 + 3000 = 40500 ms, and 8 cm
        // gives 603000 ms. The sign follows the drag direction.
        mTouchAction = TOUCH_SEEK;
        long length = mService.getLength();
        long time = mService.getTime();

        // Jump grows with the fourth power of the gesture size
        int jump = (int) (Math.signum(gesturesize) * ((
                /* 10 min */
                600000
                * (Math.pow((gesturesize / 8), 4))
                + 3000)
                / coef));

        // Forward
        if (jump > 0 && length - time < jump)
            jump = (int) (length - time);
        // Backward
        if (jump < 0 && time + jump < 0)
            jump = (int) -time;

        // By this point the jump is clamped inside 0..length: with length 100000 and time 90000, a
        // 40500 ms jump becomes 10000. Only the release (seek true) moves playback, and only when
        // the length is known.
        if (seek && length > 0) {
            /* Jump */
            mService.seek(time + jump);
            mSeekBar.setProgress((int) (time + jump));
            if (time >= 0) {
                mTvTime.setText(Strings.millisToString(time + jump));
            }
        }

        /* Show the jump's size */
        if (length > 0) {
            // Shows the signed jump and the target time. The 100 ms timeout makes it vanish
            // shortly after the drag stops refreshing it.
            showOverlayInfos(String.format("%s%s (%s)",
                            jump >= 0 ? "+" : "",
                            Strings.millisToString(jump),
                            Strings.millisToString((time + jump))),
                    100);
        }
    }

    /**
     * Re-posting the fade message replaces any pending one, so repeated calls keep the text up
     * until duration ms after the last call.
     */
    private void showOverlayInfos(String text, int duration) {
        mOverlayRoot.setVisibility(View.VISIBLE);
        mOverlayInfo.setText(text);
        mUpdateHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY_INFOS);
        mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY_INFOS, duration);
    }

    /**
     * Fades only when visible, so a second fade message does nothing.
     */
    private void hideOverlayInfos() {
        if (mOverlayRoot.getVisibility() == View.VISIBLE) {
            mOverlayRoot.startAnimation(AnimationUtils.loadAnimation(USBActivity.this,
                    android.R.anim.fade_out));
            mOverlayRoot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows or hides the controls and the action bar together. Showing starts the progress loop
     * and a fade timer, and hiding cancels both.
     */
    private void showOverlay(boolean status) {
        showPlayerControl(status);
        hideActionBar(!status);
        isShowing = status;
        if (status) {
            mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
            mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, OVERLAY_TIMEOUT);
        } else {
            mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
            mUpdateHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
        }
    }

    /**
     * Animates only on a real visibility change, so repeated calls do not replay the fade.
     */
    private void showPlayerControl(boolean status) {
        if (status) {
            if (mPlayerControlRoot.getVisibility() != View.VISIBLE) {
                mPlayerControlRoot.startAnimation(AnimationUtils.loadAnimation(USBActivity.this,
                        android.R.anim.fade_in));
                mPlayerControlRoot.setVisibility(View.VISIBLE);
            }
        } else {
            if (mPlayerControlRoot.getVisibility() == View.VISIBLE) {
                mPlayerControlRoot.startAnimation(AnimationUtils.loadAnimation(USBActivity.this,
                        android.R.anim.fade_out));
                mPlayerControlRoot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Keys reach dealFocusEvent only while the controls are shown. A consumed key restarts the
     * fade timer, and any other key falls through to the base activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (isShowing && dealFocusEvent(keyCode)) {
            result = true;
            if (mUpdateHandler != null) {
                mUpdateHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
                mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, OVERLAY_TIMEOUT);
            }
        }
        if (result) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_resize:
                resizeVideo();
                break;
            case R.id.btn_loop:
                mService.toggleRepeatMode();
                updateRepeatModeIcon(mService.getRepeatMode());
                break;
            case R.id.btn_play_pre:
                mService.playPre();
                updateCollectionIcon();
                updateRepeatModeIcon(mService.getRepeatMode());
                break;
            case R.id.btn_play_pause:
                // ignore clicks within 500 milliseconds
                long time = SystemClock.uptimeMillis() - mClickDelayTime;
                // A value other than -1 in mClickDelayTime arms the guard. A click within 500 ms
                // of it is dropped and the guard disarmed, so the next click goes through.
                if (mClickDelayTime != -1 && time <= 500L) {
                    mClickDelayTime = -1;
                    Log.d(TAG, "time = " + time);
                    return;
                }
                mService.playPause();
                break;
            case R.id.btn_play_next:
                mService.playNext();
                updateCollectionIcon();
                updateRepeatModeIcon(mService.getRepeatMode());
                break;
            case R.id.btn_collection:
                collectMedia();
                break;
            case R.id.btn_exit_dvd:
                mService.pause();
                mService.sendMcuKey(71);
                finish();
                break;
            case R.id.btn_playlist:
                displayMediaList();
                break;
            // Finishing with isFloatingShowing set makes onPause open the floating window.
            case R.id.btn_open_pip:
                if (mService != null) {
                    isFloatingShowing = true;
                    finish();
                    overridePendingTransition(0, 0);
                }
                break;
            case R.id.btn_power:
                mService.exitWorkMode();
                finish();
                break;
            case R.id.btn_audio_track:
                selectAudioTrack();
                break;
            case R.id.tv_decode_tip:
                showDecodeDialog();
                break;
        }
        // Focus follows the clicked button when it is in the focus list. The fade timer restarts
        // unless the decode dialog is open, because that dialog cancels the timer while it is up.
        View focusView = getFocusViewById(id);
        if (focusView != null) {
            updateFocusView(focusView);
        }
        if (mDecodeDialog == null || !mDecodeDialog.isShowing()) {
            mUpdateHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
            mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, OVERLAY_TIMEOUT);
        }
    }

    /**
     * Moves to the track after the current one, wrapping to the first. With 3 tracks and the
     * current one at index 2, it picks index 0 and shows 1/3. If the current id is not found,
     * index stays 0, so the second track is chosen. One track or fewer does nothing.
     */
    private void selectAudioTrack() {
        int tracksCount = mService.getAudioTracksCount();
        Log.d(TAG, "AudioTracksCount = " + tracksCount);
        if (tracksCount <= 1) {
            return;
        }
        AudioTrack[] audioTracks = mService.getAudioTracks();
        if (audioTracks != null && audioTracks.length > 0) {
            int audioTrack = mService.getAudioTrack();
            int index = 0;
            for (int i = 0; i < audioTracks.length; i++) {
                if (audioTracks[i].getId() == audioTrack) {
                    index = i;
                    break;
                }
            }
            int id;
            if (index + 1 >= audioTracks.length) {
                id = audioTracks[0].getId();
                index = 0;
            } else {
                id = audioTracks[index + 1].getId();
                index++;
            }
            mService.setAudioTrack(id);
            mTvAudioTrack.setText((index + 1) + "/" + audioTracks.length);
        }
    }

    /**
     * Pauses playback and keeps the controls up while the dialog is open. The dialog is built once
     * and reused. Picking an option saves it and replays the current media so it takes effect;
     * cancelling resumes playback. Both paths re-arm the fade timer.
     */
    private void showDecodeDialog() {
        mUpdateHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
        mService.pause();
        mOptionIndex = mSettings.getInt(Constants.Key.DECODE_OPTIONS, Constants.Options.DEFAULT_DECODE_OPTION);
        if (mDecodeDialog == null) {
            final String[] items = new String[mDeocdeArrays.length];
            for (int i = 0, length = mDeocdeArrays.length; i < length; i++) {
                items[i] = getString(mDeocdeArrays[i]);
            }
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mOptionIndex = which;
                    mTvDecodeTip.setText(items[which]);
                    mSettings.edit().putInt(Constants.Key.DECODE_OPTIONS, which).apply();
                    mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, OVERLAY_TIMEOUT);
                    dialog.dismiss();
                    mService.playCurrentMedia();
                }
            };
            mDecodeDialog = new AlertDialog.Builder(this,
                    android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(R.string.decode_select)
                    .setCancelable(true)
                    .setSingleChoiceItems(items, mOptionIndex, listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mService.play();
                            mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, OVERLAY_TIMEOUT);
                        }
                    }).create();
        }
        mDecodeDialog.show();
    }

    /**
     * Every value other than REPEAT_ALL and REPEAT_FOLDER shows repeat-one.
     */
    private void updateRepeatModeIcon(int loopMode) {
        switch (loopMode) {
            case Constants.Value.REPEAT_ALL:
                mBtnLoop.setImageResource(R.drawable.btn_repeat_all_background_video);
                break;
            case Constants.Value.REPEAT_FOLDER:
                mBtnLoop.setImageResource(R.drawable.btn_repeat_folder_background_video);
                break;
            default:
                mBtnLoop.setImageResource(R.drawable.btn_repeat_one_background_video);
                break;
        }

    }

    /**
     * setCollected must come before updateCollectionIcon, which re-reads the flag from the media
     * and would otherwise undo the toggle. The new flag is then written to the media database.
     * Requires a current media.
     */
    private void collectMedia() {
        isCollected = !isCollected;
        MediaWrapper media = mService.getCurrentMedia();
        media.setCollected(isCollected);
        updateCollectionIcon();
        MediaDatabase.getInstance().updateMedia(media.getUri(), 14, isCollected);
    }

    /**
     * Syncs isCollected from the current media, so the next collectMedia toggles from the media's
     * actual state. Requires a non-null current media.
     */
    private void updateCollectionIcon() {
        MediaWrapper media = mService.getCurrentMedia();
        isCollected = media.isCollected();
        if (isCollected) {
            mBtnCollection.setImageResource(R.drawable.btn_collected_background_video);
        } else {
            mBtnCollection.setImageResource(R.drawable.btn_uncollect_background_video);
        }
    }

    /**
     * isEnterListUI tells the coming onPause not to move playback to the rear display. The list's
     * result arrives in onActivityResult.
     */
    @Override
    protected void displayMediaList() {
        if (mService.isPlaying()) {
            mService.pause();
        }
        isEnterListUI = true;
        startActivityForResult(new Intent(this, VideoListActivity.class), 0);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes NO_MEDIA_NOTICE and SHOW_LOADING share their handling with the update
        // messages of the same name (no media and scan in progress).
        if (resultCode == Constants.Message.NO_MEDIA_NOTICE) {
            Log.d(TAG, "onActivityResult: isScanEnd() = " + (mService == null || mService.isScanEnd()));
            // A missing service counts as a finished scan.
            if (mService == null || mService.isScanEnd()) {
                showNoMediaDialog();
            } else {
                showLoading();
            }
            hideActionBar(true);
        } else if (resultCode == Constants.Message.SHOW_LOADING) {
            Log.d(TAG, "onActivityResult: showLoading");
            showLoading();
            hideActionBar(true);
        }
    }

    /**
     * Advances the mode, wrapping from SURFACE_ORIGINAL (6) back to SURFACE_BEST_FIT (0), applies
     * it, and shows the mode's label for 1 s.
     */
    private void resizeVideo() {
        if (mCurrentSize < SURFACE_ORIGINAL) {
            mCurrentSize++;
        } else {
            mCurrentSize = SURFACE_BEST_FIT;
        }
        changeSurfaceLayout();
        showOverlayInfos(getString(mSizeInfos[mCurrentSize]), 1000);
    }

    /**
     * Repeated sizes are ignored. The whole frame counts as visible, and the hardware layout path
     * is used directly.
     */
    @Override
    public void onVideoSizeChange(int width, int height) {
        if (mVideoWidth == width && mVideoHeight == height) {
            return;
        }
        Log.d(TAG, "onVideoSizeChange: width = " + width + " , height = " + height);
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = width;
        mVideoVisibleHeight = height;
        changeVideoSurfaceLayout();
    }

    /**
     * Takes the full and visible sizes separately. An unchanged report is dropped; otherwise the
     * software layout path runs.
     */
    @Override
    public void onNewVideoLayout(int width, int height, int visibleWidth, int visibleHeight) {
        if (mVideoWidth == width && mVideoHeight == height &&
                mVideoVisibleWidth == visibleWidth && mVideoVisibleHeight == visibleHeight) {
            return;
        }
        Log.d(TAG, "onNewVideoLayout: width = " + width + " , height = " + height);
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        changeVlcSurfaceLayout();
    }

    /**
     * Picks the layout path by decoder: hardware uses changeVideoSurfaceLayout and software uses
     * changeVlcSurfaceLayout. Without a service nothing changes.
     */
    private void changeSurfaceLayout() {
        if (mService == null) {
            Log.d(TAG, "changeSurfaceLayout: service is null");
        } else if (mService.isHardwareAccelerate()) {
            changeVideoSurfaceLayout();
        } else {
            changeVlcSurfaceLayout();
        }
    }

    /**
     * Fits the frame into a fixed 1024 × 600 area (505 × 600 in multi-window mode) and returns
     * while any size is still zero. Best fit scales by the larger ratio: 1920 × 1080 gives scale
     * max(1.875, 1.8) = 1.875, so 1024 × 576. Fill passes -1, which updateSurfaceParams keeps at
     * -1 (MATCH_PARENT) when the visible size equals the full size, as onVideoSizeChange sets it.
     * Original keeps the visible size, capped by the area.
     */
    private void changeVideoSurfaceLayout() {
        if (mVideoWidth * mVideoHeight == 0 || mVideoVisibleWidth * mVideoVisibleHeight == 0) {
            Log.d(TAG, "changeVideoSurfaceLayout: width * height = 0");
            return;
        }
        double dstWidth = isUIInMultiWindowMode() ? 505 : 1024;
        double dstHeight = 600;

        double video_AR, screen_AR, display_AR;
        video_AR = (double) mVideoWidth / (double) mVideoHeight;
        screen_AR = dstWidth / dstHeight;

        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                double scale = Math.max(mVideoWidth / dstWidth, mVideoHeight / dstHeight);
                dstWidth = mVideoWidth / scale;
                dstHeight = mVideoHeight / scale;
                break;
            case SURFACE_FILL:
                dstWidth = -1;
                dstHeight = -1;
                break;
            case SURFACE_16_9:
                display_AR = 16.0 / 9.0;
                if (screen_AR < display_AR)
                    dstHeight = dstWidth / display_AR;
                else
                    dstWidth = dstHeight * display_AR;
                break;
            case SURFACE_4_3:
                display_AR = 4.0 / 3.0;
                if (screen_AR < display_AR)
                    dstHeight = dstWidth / display_AR;
                else
                    dstWidth = dstHeight * display_AR;
                break;
            case SURFACE_ORIGINAL:
                dstHeight = mVideoVisibleHeight > dstHeight ? dstHeight : mVideoVisibleHeight;
                dstWidth = mVideoVisibleWidth > dstWidth ? dstWidth : mVideoVisibleWidth;
                break;
            case SURFACE_FIT_HORIZONTAL:
                display_AR = video_AR;
                dstHeight = dstWidth / display_AR;
                break;
            case SURFACE_FIT_VERTICAL:
                display_AR = video_AR;
                dstWidth = dstHeight * display_AR;
                break;
            default:
                break;
        }

        updateSurfaceParams(dstWidth, dstHeight);
    }

    /**
     * Reports the area size to the service first, then sizes the frame from the visible aspect
     * ratio. Best fit letterboxes: a 1920 × 800 picture (2.4) in 1024 × 600 (1.71) keeps width
     * 1024 and gets height 426.67. SURFACE_FILL has no case, so the frame stays the whole area.
     */
    private void changeVlcSurfaceLayout() {
        int screenWidth = isUIInMultiWindowMode() ? 505 : 1024;
        int screenHeight = 600;
        if (mService != null) {
            mService.updateVideoSize(screenWidth, screenHeight);
        }
        double dstWidth = screenWidth;
        double dstHeight = screenHeight;

        double video_AR, screen_AR, display_AR;
        video_AR = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        screen_AR = dstWidth / dstHeight;
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (screen_AR < video_AR)
                    dstHeight = dstWidth / video_AR;
                else
                    dstWidth = dstHeight * video_AR;
                break;
            case SURFACE_16_9:
                video_AR = 16.0 / 9.0;
                if (screen_AR < video_AR)
                    dstHeight = dstWidth / video_AR;
                else
                    dstWidth = dstHeight * video_AR;
                break;
            case SURFACE_4_3:
                video_AR = 4.0 / 3.0;
                if (screen_AR < video_AR)
                    dstHeight = dstWidth / video_AR;
                else
                    dstWidth = dstHeight * video_AR;
                break;
            case SURFACE_ORIGINAL:
                dstHeight = mVideoVisibleHeight > dstHeight ? dstHeight : mVideoVisibleHeight;
                dstWidth = mVideoVisibleWidth > dstWidth ? dstWidth : mVideoVisibleWidth;
                break;
            case SURFACE_FIT_HORIZONTAL:
                dstHeight = dstWidth / video_AR;
                break;
            case SURFACE_FIT_VERTICAL:
                display_AR = video_AR;
                dstWidth = dstHeight * display_AR;
                break;
            default:
                break;
        }
        updateSurfaceParams(dstWidth, dstHeight);
    }

    /**
     * The frame gets the target size, and both surfaces are scaled by full over visible size so
     * the visible region fills the frame. Full 1920 × 1088, visible 1920 × 1080 and target 1024 ×
     * 576 give surfaces of 1024 × ceil(580.27) = 1024 × 581. Both surfaces get the same params
     * object, so the subtitles line up with the video.
     */
    private void updateSurfaceParams(double dstWidth, double dstHeight) {
        ViewGroup.LayoutParams lps = mVideoSurfaceView.getLayoutParams();
        lps.width = (int) Math.ceil(mVideoWidth * dstWidth / mVideoVisibleWidth);
        lps.height = (int) Math.ceil(mVideoHeight * dstHeight / mVideoVisibleHeight);
        mVideoSurfaceView.setLayoutParams(lps);
        mSubtitlesSurfaceView.setLayoutParams(lps);

        lps = mSurfaceFrame.getLayoutParams();
        lps.width = (int) Math.floor(dstWidth);
        lps.height = (int) Math.floor(dstHeight);
        mSurfaceFrame.setLayoutParams(lps);

        mVideoSurfaceView.invalidate();
        mSubtitlesSurfaceView.invalidate();
    }

    @Override
    public void onMediaPlayerEvent(MediaPlayer.Event event) {
        switch (event.type) {
            // Playing refreshes the track label and restarts the progress loop with the pause icon.
            // Paused stops it with the play icon. Stopped only stops it.
            case MediaPlayer.Event.Playing:
                updateAudioTrackInfos();
                showContentView(true);
                mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
                mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
                mBtnPlayPause.setImageResource(R.drawable.btn_pause_background_video);
                break;
            case MediaPlayer.Event.Paused:
                mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
                mBtnPlayPause.setImageResource(R.drawable.btn_play_background_video);
                break;
            case MediaPlayer.Event.Stopped:
                mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
                break;
            // End of media refreshes the collection icon from whatever the service now reports as
            // current.
            case MediaPlayer.Event.EndReached:
                updateCollectionIcon();
                break;
        }
    }

    /**
     * Shows the current track's 1-based position over the count, or "1/1" when there is at most
     * one track or the list is empty. An unmatched id shows position 1.
     */
    private void updateAudioTrackInfos() {
        if (mService.getAudioTracksCount() <= 1) {
            mTvAudioTrack.setText("1/1");
            return;
        }
        int index = 0;
        int audioTrack = mService.getAudioTrack();
        AudioTrack[] audioTracks = mService.getAudioTracks();
        if (audioTracks == null || audioTracks.length == 0) {
            mTvAudioTrack.setText("1/1");
            return;
        }
        for (int i = 0; i < audioTracks.length; i++) {
            if (audioTracks[i].getId() == audioTrack) {
                index = i;
                break;
            }
        }
        mTvAudioTrack.setText((index + 1) + "/" + audioTracks.length);
    }

    /**
     * Surface lifetime drives playback. Creation cancels the restart watchdog and tries
     * startPlayback. Destruction blocks further attachment and detaches the player callback.
     */
    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "videoSurfaceCreated");
            isSurfaceCreated = true;
            mUpdateHandler.removeMessages(Constants.Message.RESTART_USB_ACTIVITY);
            startPlayback();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "videoSurfaceDestroyed");
            isSurfaceCreated = false;
            if (mService != null) {
                mService.setPlayerCallBack(null);
                mService.removePostPlay();
            }
        }
    };

    /**
     * A rear exit request acts only when the presentation is not hidden: it stops and dismisses
     * the presentation and, outside multi-window mode, closes this screen. A Home press records
     * whether it happened in multi-window mode, which onPause, onResume and onStop read.
     */
    private BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constants.Action.ACTION_EXIT_REAR_PRESENTATION)) {
                if (mRearPresentation != null && !mRearPresentation.isHiden()) {
                    Log.d(TAG, "onReceive: EXIT_REAR_PRESENTATION");
                    mRearPresentation.stopPlayback();
                    mRearPresentation.dismiss();
                    if (!isUIInMultiWindowMode()) {
                        USBActivity.this.finish();
                        overridePendingTransition(0, 0);
                    }
                }
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(Constants.REASON);
                if (Constants.HOME_KEY.equals(reason)) {
                    Log.d(TAG, "onReceive: press HomeKey");
                    isMultiAndHome = isUIInMultiWindowMode();
                    Log.d(TAG, "onReceive: isMultiAndHome = " + isMultiAndHome);
                }
            }
        }
    };

    /**
     * Only user drags seek, and a value equal to the last one sent is skipped. Each seek refreshes
     * the time text, shows the target for 1 s and restarts the fade timer.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && mLastProgress != progress &&
                    getCurrentMediaType() == mService.getMediaType()) {
                mService.seek(progress);
                mLastProgress = progress;
                updateProgress();
                mTvTime.setText(Strings.millisToString(progress));
                mUpdateHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
                mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, OVERLAY_TIMEOUT);
                showOverlayInfos(Strings.millisToString(progress), 1000);
            }
        }

        // Stops the progress loop and the fade timer during the drag, so neither moves the thumb
        // nor hides the controls under the finger.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isDragging = true;
            mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
            mUpdateHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
        }

        // Restarts the loop and the fade timer, and resumes playback if it was paused.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isDragging = false;
            mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
            mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, OVERLAY_TIMEOUT);
            if (mService != null && getCurrentMediaType() == mService.getMediaType() &&
                    !mService.isPlaying()) {
                mService.play();
            }
        }
    };

    /**
     * A double tap toggles play and pause. A single tap confirmed as not part of a double tap
     * toggles the overlay. A long press closes the screen to open the floating window when that
     * option is on.
     */
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (mService != null) {
                mService.playPause();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (!isShowing) {
                showOverlay(true);
            } else {
                showOverlay(false);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (mService != null && Constants.Options.IS_OPEN_FLOATING_WINDOW) {
                isFloatingShowing = true;
                finish();
                overridePendingTransition(0, 0);
            }
        }
    };

    /**
     * Removal of any display, not only the one in use, stops and drops the rear presentation. The
     * next eligible pause creates a new one.
     */
    private DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Log.d(TAG, "onDisplayAdded displayId = " + displayId);
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Log.d(TAG, "onDisplayRemoved displayId = " + displayId);
            if (mRearPresentation != null) {
                if (mRearPresentation.isShowing()) {
                    mRearPresentation.stopPlayback();
                }
                mRearPresentation.dismiss();
                mRearPresentation = null;
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Log.d(TAG, "onDisplayChanged displayId = " + displayId);
        }
    };

    /**
     * Video type. It is compared with the service's media type throughout, so events and controls
     * are ignored while the service plays another type.
     */
    @Override
    protected int getCurrentMediaType() {
        return Constants.Value.TYPE_VIDEO;
    }

}
