package com.ts.dvdplayer.video;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.BasePlayer;
import com.ts.dvdplayer.media.IPlayerCallBack;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.media.VlcPlayer;
import com.ts.dvdplayer.utils.ResourceUtils;
import com.ts.dvdplayer.utils.Strings;
import com.ts.dvdplayer.utils.VLCInstance;
import com.ts.dvdplayer.widget.LoadingDialog;
import com.ts.main.common.ITsCommon;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VideoPreviewActivity extends AppCompatActivity implements View.OnClickListener, IPlayerCallBack {
	/**
	 * Delay in milliseconds before a shown overlay is hidden again by FADE_OUT_OVERLAY.
	 */
	public static final long OVERLAY_TIMEOUT = 4000L;
	private static final String TAG = "HOOCCHI/Start";
	private SurfaceView mVideoSurfaceView = null;
	private SurfaceView mSubtitlesSurfaceView = null;
	private FrameLayout mSurfaceFrame;

	private ITsCommon mCommonService;
	private View mOverlayRoot;
	private ImageView mBtnPlayPause;
	private SeekBar mSeekBar;
	private TextView mTvTitle;
	private TextView mTvTime;
	private TextView mTvLength;
	/**
	 * True while the user holds the seek bar, so SHOW_PROGRESS stops rescheduling itself and
	 * cannot overwrite the dragged position.
	 */
	private boolean isDragging;
	private String mPath;

	private LoadingDialog mLoading;
	private BasePlayer mTsPlayer;

	private View mRoot;
	/**
	 * Set only when the intent type starts with "video". It gates touch handling and the cleanup
	 * in onPause, since without it the service was never bound.
	 */
	private boolean isVideo;
	private boolean isSurfaceCreated;

	/**
	 * Full and visible frame sizes reported by onNewVideoLayout. They stay zero until the first
	 * such callback.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private int mVideoVisibleWidth;
	private int mVideoVisibleHeight;

	// what: SHOW_PROGRESS, FADE_OUT_OVERLAY, PLAY_FAILURE (loading timeout)
	private Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Constants.Message.SHOW_PROGRESS:
					if (mTsPlayer == null) {
						return;
					}

					int progress = setProgress();
					String title = MediaRetriever.getPlayName(mPath);
					mTvTitle.setText(title);
					if (!isDragging && isPlaying()) {
						Message message = mUpdateHandler.obtainMessage(Constants.Message.SHOW_PROGRESS);
						// The delay lines the next refresh up with the next whole second of
						// playback. For example, time 2300 gives 1000 - 300 = 700 ms. When the
						// length is 0, setProgress returns 0 and the delay is a full 1000 ms.
						mUpdateHandler.sendMessageDelayed(message, 1000 - (progress % 1000));
					}
					break;
				case Constants.Message.FADE_OUT_OVERLAY:
					fadeAnim(false);
					break;
				case Constants.Message.PLAY_FAILURE:
					// The timeout acts only if the loading dialog is still up. Any player event
					// dismisses it first, so a started playback suppresses this error.
					if (mLoading.isShowing()) {
						mLoading.dismiss();
						showErrorDialog(ResourceUtils.getStringId("can_not_play"));
					}
					break;
			}
		}
	};

	private boolean isPlaying() {
		return mTsPlayer != null && mTsPlayer.isPlaying();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Only a VIEW intent is accepted. The file path is taken from the data URI and may stay
		// null.
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			String type = intent.getType();
			if (intent.getData() != null) {
				mPath = intent.getData().getPath();
			}

			if (type != null && type.startsWith("video")) {
				isVideo = true;
				startPlayVideo();
				return;
			} else {
				showErrorDialog(ResourceUtils.getStringId("can_not_play"));
			}
		} else {
			showErrorDialog(ResourceUtils.getStringId("can_not_play"));
		}
	}

	private void startPlayVideo() {
		// Binding happens before the layout is built. The connection callback arrives later on the
		// main thread, so the views exist when playVideo reads them.
		bindCommService();
		setContentView(ResourceUtils.getLayoutId("activity_start_video"));

		initVideoViews();
		initControlViews();

		mLoading = new LoadingDialog(this);
		mLoading.setMessage(getString(ResourceUtils.getStringId("loading")));
		mLoading.show();
	}

	private void bindCommService() {
		Intent startIntent = new Intent("android.intent.action.MAIN_UI");
		startIntent.setPackage("com.ts.MainUI");
		// Flags 0 means this bind does not create the service. onServiceConnected fires only if
		// that service is already running.
		bindService(startIntent, mConn, 0);
	}

	private void initVideoViews() {
		mRoot = findViewById(ResourceUtils.getId("root"));
		mSurfaceFrame = (FrameLayout) findViewById(ResourceUtils.getId("player_surface_root"));
		mVideoSurfaceView = (SurfaceView) findViewById(ResourceUtils.getId("player_video_surface"));
		mVideoSurfaceView.getHolder().addCallback(mCallback);

		mSubtitlesSurfaceView = (SurfaceView) findViewById(ResourceUtils.getId("player_subtitles_surface"));
		// The subtitles surface is placed above the video surface and made translucent so the
		// video shows through it.
		mSubtitlesSurfaceView.setZOrderMediaOverlay(true);
		mSubtitlesSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	private void initControlViews() {
		mOverlayRoot = findViewById(ResourceUtils.getId("player_pause_root"));
		mBtnPlayPause = (ImageView) findViewById(ResourceUtils.getId("btn_player_pause"));
		mBtnPlayPause.setOnClickListener(this);
		mTvTitle = (TextView) findViewById(ResourceUtils.getId("tv_title"));

		mSeekBar = (SeekBar) findViewById(ResourceUtils.getId("seekbar"));
		mTvTime = (TextView) findViewById(ResourceUtils.getId("tv_time"));
		mTvLength = (TextView) findViewById(ResourceUtils.getId("tv_length"));

		mSeekBar.setOnSeekBarChangeListener(mSeekListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mTsPlayer != null && isVideo) {
			// The callback is cleared before stopping so that no callbacks from the stopping
			// player reach this activity.
			mTsPlayer.setPlayerCallBack(null);
			mTsPlayer.stop();
			mTsPlayer.release();
		}
		// Nothing queued may reach the player or show a dialog after this.
		mUpdateHandler.removeCallbacksAndMessages(null);
		if (mLoading != null) mLoading.dismiss();

		// the service is only bound when a video is being played
		if (mConn != null && isVideo) {
			unbindService(mConn);
			mConn = null;
		}

		// Finishing here means the preview never resumes; leaving the foreground always ends it.
		finish();
	}

	private void playVideo() {
		if (mCommonService == null || !isSurfaceCreated) {
			return;
		}

		// A new player is created on every call that passes the guard.
		mTsPlayer = new VlcPlayer(this);

		mTsPlayer.setVideoView(mVideoSurfaceView);
		mTsPlayer.setSubtitlesView(mSubtitlesSurfaceView);
		mTsPlayer.setPlayerCallBack(this);
		changeSurfaceLayout();

		if (TextUtils.isEmpty(mPath)) {
			return;
		}

		MediaWrapper mw = new MediaWrapper(new Media(VLCInstance.get(), mPath));
		// Media is set and played only for a video-type file whose views are attached. The failure
		// timeout below is posted regardless, and the loading dialog decides whether it shows an
		// error.
		if (mw.getType() == MediaWrapper.TYPE_VIDEO && mTsPlayer.areViewsAttached()) {
			mTsPlayer.setEventListener(mMediaPlayerListener);
			mTsPlayer.setMedia(mw);
			mTsPlayer.play();
		}
		mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.PLAY_FAILURE, 5000);
	}

	/**
	 * Pushes the player's time and length into the seek bar and labels, clamping time to length.
	 * For example, time 65000 with length 60000 shows 60000. A length of 0 returns 0 without
	 * touching any view. The return value feeds the refresh delay.
	 */
	private int setProgress() {
		int time = mTsPlayer.getTime();
		int length = mTsPlayer.getLength();
		if (length == 0) {
			return 0;
		}

		if (time > length) {
			time = length;
		}

		mSeekBar.setMax(length);
		mSeekBar.setProgress(time);

		// Negative values leave the matching label unchanged.
		if (time >= 0) {
			mTvTime.setText(Strings.millisToString(time));
		}

		if (length >= 0) {
			mTvLength.setText(Strings.millisToString(length));
		}

		return time;
	}

	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCommonService = ITsCommon.Stub.asInterface(service);
			try {
				// EnterMode(0) must succeed before playVideo runs; if it throws RemoteException,
				// playback is never attempted from this callback.
				mCommonService.EnterMode(0);
				playVideo();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the service makes any later playVideo call, such as from a recreated
			// surface, return early.
			mCommonService = null;
		}
	};

	@Override
	public void onNewVideoLayout(int width, int height, int visibleWidth, int visibleHeight) {
		// A zero width or height is ignored so the stored sizes never reach zero from this path.
		if (width * height == 0) {
			return;
		}

		mVideoWidth = width;
		mVideoHeight = height;
		mVideoVisibleWidth = visibleWidth;
		mVideoVisibleHeight = visibleHeight;
		changeSurfaceLayout();
	}

	/**
	 * Fits the video inside the preview dimensions while keeping the visible aspect ratio. The
	 * surfaces are sized for the full frame and the surrounding frame for the visible part, so any
	 * extra rows or columns are cropped.
	 */
	private void changeSurfaceLayout() {
		int videoW = getResources().getDimensionPixelOffset(ResourceUtils.getDimenId("preview_video_layout_width"));
		int videoH = getResources().getDimensionPixelOffset(ResourceUtils.getDimenId("preview_video_layout_height"));
		if (mTsPlayer != null) {
			mTsPlayer.updateVideoSize(videoW, videoH);
		}

		// get preview area size
		double dw = videoW, dh = videoH;
		// calculate aspect ratio
		double ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
		// calculate display aspect ratio
		double dar = dw / dh;

		// If the preview is relatively wider than the video, width is kept and height reduced;
		// otherwise height is kept. For example, an 800x480 preview (1.667) with a 1920x1080
		// visible frame (1.778) gives dh = 800 / 1.778 = 450.
		if (dar < ar) {
			dh = dw / ar;
		} else {
			dw = dh * ar;
		}

		// set display size
		ViewGroup.LayoutParams lp = mVideoSurfaceView.getLayoutParams();

		// The surface is scaled by the full/visible ratio. For example, a height of 1088 with
		// visible 1080 gives ceil(450 * 1088 / 1080) = 454. The frame below floors to 450 and
		// clips the difference.
		lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
		lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);

		mVideoSurfaceView.setLayoutParams(lp);
		if (mSubtitlesSurfaceView != null) {
			mSubtitlesSurfaceView.setLayoutParams(lp);
		}

		// set frame size (crop if necessary)
		lp = mSurfaceFrame.getLayoutParams();
		lp.width = (int) Math.floor(dw);
		lp.height = (int) Math.floor(dh);
		mSurfaceFrame.setLayoutParams(lp);

		mVideoSurfaceView.invalidate();
		if (mSubtitlesSurfaceView != null) {
			mSubtitlesSurfaceView.invalidate();
		}
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!fromUser) {
				return;
			}

			// Seeks only for user drags. The time label is then set to the dragged value, since
			// the player's reported time may not yet reflect the seek.
			mTsPlayer.seek(progress);

			setProgress();

			mTvTime.setText(Strings.millisToString(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Dragging cancels both the auto-hide and the progress loop; onStopTrackingTouch
			// schedules them again.
			isDragging = true;
			sendOrRemoveMsg(false);

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			isDragging = false;
			sendOrRemoveMsg(true);
		}
	};

	// toggles the control overlay on touch
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed entirely when no video was started.
		if (!isVideo) {
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mOverlayRoot.getVisibility() == View.VISIBLE) {
				fadeAnim(false);
			} else {
				fadeAnim(true);
			}
			return true;
		}
		return false;
	}

	private void fadeAnim(boolean isIn) {
		if (isIn) {
			mOverlayRoot.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mOverlayRoot.setVisibility(View.VISIBLE);
		} else {
			mOverlayRoot.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			mOverlayRoot.setVisibility(View.GONE);
		}
		// Showing the overlay schedules its hide and restarts progress updates; hiding cancels
		// both.
		sendOrRemoveMsg(isIn);
	}

	private void sendOrRemoveMsg(boolean add) {
		if (add) {
			mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, OVERLAY_TIMEOUT);
			// Progress is refreshed at once, and the handler reschedules itself while playing.
			mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
		} else {
			mUpdateHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
			mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
		}
	}

	@Override
	public void onClick(View v) {
		int id = ResourceUtils.getId("btn_player_pause");
		if (v.getId() == id) {
			// Removing before sending restarts the auto-hide timer instead of queuing a second
			// FADE_OUT_OVERLAY.
			sendOrRemoveMsg(false);
			sendOrRemoveMsg(true);
			doPlayPause();
		}
	}

	private void doPlayPause() {
		if (isPlaying()) {
			mTsPlayer.pause();
		} else {
			mTsPlayer.play();
		}
	}

	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			isSurfaceCreated = true;
			// The surface may come after the service connection, so this is the other point where
			// playback can start.
			playVideo();
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			// Only the flag is cleared here; the player itself is stopped in onPause.
			isSurfaceCreated =  false;
		}
	};

	private MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener() {
		@Override
		public void onEvent(MediaPlayer.Event event) {
			// Every event, including PositionChanged, dismisses the loading dialog, which is what
			// stops the PLAY_FAILURE timeout from showing an error.
			mLoading.dismiss();
			switch (event.type) {
				case MediaPlayer.Event.PositionChanged:
					break;
				case MediaPlayer.Event.Playing:
					// On Playing, the root view is made visible and the overlay timer and progress
					// loop are restarted with a remove-then-send pair.
					mRoot.setVisibility(View.VISIBLE);
					sendOrRemoveMsg(false);
					sendOrRemoveMsg(true);
					mBtnPlayPause.setImageResource(ResourceUtils.getDrawableId("ic_preview_pause"));
					break;
				case MediaPlayer.Event.Paused:
					mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
					mBtnPlayPause.setImageResource(ResourceUtils.getDrawableId("ic_preview_play"));
					break;
				case MediaPlayer.Event.Stopped:
					mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
					break;
				case MediaPlayer.Event.EndReached:
					// Reaching the end closes the preview.
					finish();
					break;
				case MediaPlayer.Event.EncounteredError:
					showErrorDialog(ResourceUtils.getStringId("play_error"));
					break;
				default:
					break;
			}

		}
	};

	/**
	 * The dialog cannot be cancelled, so its exit button, which finishes the activity, is the only
	 * way out.
	 */
	private void showErrorDialog(int message) {
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(message)
				.setNegativeButton(ResourceUtils.getStringId("exit"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				})
				.show();
	}

	@Override
	public void onVideoSizeChange(int width, int height) {

	}
}
