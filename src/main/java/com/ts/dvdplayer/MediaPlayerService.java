/*
 * Runs media playback for storage and disc audio and video, keeps the scan results and play
 * position, and serves it all to in-process UI handlers and to other processes through an AIDL
 * binder. Scan results from MediaLibrary arrive on mHandler as UPDATE_LIST and are merged into
 * mMediaList; setMediaType and initData then pick mPlayList from it, and playCurrentMedia builds
 * one BasePlayer for mPlayList at mCurrentIndex. Player events come back through
 * mMediaPlayerListener, which advances, recovers from errors and then passes each event to
 * registered ICallBack listeners. Index, time and path are shared by nearly every method and
 * persisted through ConfigHelper. The common service must be bound before enterWorkMode can switch
 * modes, and a media type must be set before anything plays.
 */
package com.ts.dvdplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.ts90xhw.KeyDef;
import com.ts.dvdplayer.bean.AudioInfo;
import com.ts.dvdplayer.bean.AudioTrack;
import com.ts.dvdplayer.bean.MediaEvent;
import com.ts.dvdplayer.helper.BitmapCache;
import com.ts.dvdplayer.helper.ConfigHelper;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.AudioPlayer;
import com.ts.dvdplayer.media.BasePlayer;
import com.ts.dvdplayer.media.IPlayerCallBack;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaLibrary;
import com.ts.dvdplayer.media.MediaList;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.media.ReleaseTask;
import com.ts.dvdplayer.media.VideoPlayer;
import com.ts.dvdplayer.media.VlcAudioPlayer;
import com.ts.dvdplayer.media.VlcPlayer;
import com.ts.dvdplayer.utils.Extensions;
import com.ts.dvdplayer.utils.FileUtils;
import com.ts.dvdplayer.utils.ResourceUtils;
import com.ts.dvdplayer.utils.VLCInstance;
import com.ts.main.common.ITsCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Besides the player logic, the service draws a floating video window and a digit-entry tips
 * window itself. It is the SurfaceHolder callback for that window's video surface, the
 * IPlayerCallBack that receives video size changes, the OnPlayerInitedListener that attaches its
 * own surfaces while the window is shown, and the click listener for the window's buttons.
 */
public class MediaPlayerService extends Service implements SurfaceHolder.Callback, IPlayerCallBack, OnPlayerInitedListener, View.OnClickListener {

    /**
     * mCurrentSize starts at 0, which equals this value, so both surface layout methods take their
     * best-fit branch and keep the video's aspect ratio inside the window.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final String TAG = "MEDIAVENDOR/Service";
    /**
     * Set only by setMediaType and updateWorkMode after initData has compared the old value with
     * the new one; TYPE_UNKNOWN makes playCurrentMedia return and makes scan results only refresh
     * the lists.
     */
    private int mMediaType = Constants.Value.TYPE_UNKNOWN;
    private int mPlayStatus = Constants.Status.PLAYER_STOP;
    /**
     * Decode option the current video player was built with. playCurrentMedia maps 1 to VlcPlayer,
     * 2 to VideoPlayer and 0 to a choice by file extension; a change against this value forces a
     * surface reset. On API M it is pinned to 1 here and in playCurrentMedia, so a change is never
     * seen there.
     */
    private int mDecodeOptions = (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) ? 1 : Constants.Options.DEFAULT_DECODE_OPTION;

    /**
     * isStartPlay makes the next scan result build the play list and start playback; isNeedSeek
     * asks the next Playing event to seek to mCurrentTime; isIndexAddOne records that
     * getCurrentTime already advanced past a finished video; isNeedUseVlcPlayer is a one-shot
     * request to build the next player on VLC; isWaitSetPlayStop turns the next Paused event into
     * PLAYER_STOP.
     */
    private boolean isPlayCompleted = false, isStartPlay = false, isAccClosed = false,
            isSeekFinished = false, isNeedSeek = false, isDvdMode = false,
            isModeChanged = false, isDvdBoxSendScan = false, isIndexAddOne = false,
            isScanningPathEjected = false, isNextRepeatOne = false, isNeedUseVlcPlayer = false,
            isPlayFromStart = false, isNeedResetSurface = false, isAllowStartPlay = true,
            isNeedChangeWorkMode = false, isWaitSetPlayStop = false;

    private AIDLBinder mBinder;
    private ITsCommon mCommonService;

    /**
     * The only live player. It is null before the first play and after a surface reset; replaced
     * players are reset and handed to mReleaseTask rather than released on the calling thread.
     */
    private BasePlayer mTsPlayer;
    /**
     * Started in onCreate and stopped in onDestroy; playCurrentMedia queues each replaced player
     * on it with addJob.
     */
    private ReleaseTask mReleaseTask;

    private ConfigHelper mConfigHelper;
    private MediaLibrary mMediaLibrary;
    /**
     * Holds every scanned item across storages; mPlayList is a slice of it (one storage, the disc
     * list or the shuffled list) and can be swapped for another slice at any time.
     */
    private MediaList mMediaList = new MediaList();

    /**
     * May be replaced by null from MediaList.getPlayList, which is why callers test for null
     * before using it. mCurrentIndex always indexes this list, never mMediaList.
     */
    private List<MediaWrapper> mPlayList = new ArrayList<>();
    /**
     * UI handlers that receive Constants.Message codes. When it is empty no screen is attached,
     * and several paths then skip notices or skip starting playback.
     */
    private List<Handler> mUpdateHandlers = new ArrayList<>();
    private List<ICallBack> mCallbacks = new ArrayList<>();
    /**
     * Roots whose scan finished. isScanFinished reads it, addRestPaths skips them, and eject
     * handling removes the ejected root so a later mount scans it again.
     */
    private List<String> mScanFinishPaths = new ArrayList<>();
    /**
     * Ejected roots, kept only to drop the second eject broadcast that API M delivers for the same
     * path.
     */
    private List<String> mUnmountedPaths = new ArrayList<>();

    /**
     * mLastMode is the last work mode passed to EnterMode; mSaveState tracks the background save
     * of the shuffled list polled by mediaTask.
     */
    private int mCurrentIndex, mVideoWidth, mVideoHeight, mRepeatMode, mRandomMode, mLastMode, mSaveState;
    private long mCurrentTime;
    private String mCurrentPath, mRepeatFolder;
    private AudioInfo mAudioInfo;
    private OnPlayerInitedListener mOnPlayerInitedListener;
    /**
     * Created on the thread that builds the service, so every case runs there. It gets scan
     * updates because onCreate registers it with MediaLibrary, and it also runs its own delayed
     * timers for the floating and tips windows.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.Message.RESET_VIDEO_SURFACE:
                    // Removing and re-adding the SurfaceView destroys and re-creates its surface;
                    // surfaceCreated then calls startPlayback, which builds the player that
                    // playCurrentMedia left null.
                    if (isFloatingShowing()) {
                        Log.d(TAG, "Reset Video Surface");
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoSurfaceView.getLayoutParams();
                        mSurfaceFrame.removeView(mVideoSurfaceView);
                        mSurfaceFrame.addView(mVideoSurfaceView, params);
                        // Fallback: if neither surface callback arrives within 500 ms of the
                        // re-add, RESHOW_FLOATING_PIP rebuilds the whole floating window.
                        // surfaceCreated and surfaceDestroyed both cancel it.
                        mHandler.removeMessages(Constants.Message.RESHOW_FLOATING_PIP);
                        mHandler.sendEmptyMessageDelayed(Constants.Message.RESHOW_FLOATING_PIP, 500);
                    }
                    break;

                case Constants.Message.RESHOW_FLOATING_PIP:
                    Log.d(TAG, "RESHOW_FLOATING_PIP");
                    // hideFloatingWindow also stops playback, and clearing mContentView makes
                    // showFloatingWindow inflate new views and new layout params instead of
                    // re-adding the old ones.
                    hideFloatingWindow();
                    mContentView = null;
                    showFloatingWindow();
                    break;

                case Constants.Message.FADE_OUT_OVERLAY:
                    if (mFloatingControlView != null)
                        mFloatingControlView.setVisibility(View.INVISIBLE);
                    break;

                case Constants.Message.SHOW_TIPS_FLOATING:
                    // The window is shown first so that mTvTips exists before dealTipsKey appends
                    // the digit carried in msg.obj.
                    showTipsFloating();
                    dealTipsKey((int) msg.obj);
                    break;

                case Constants.Message.HIDE_TIPS_FLOATING:
                    hideTipsFloating();
                    break;

                case Constants.Message.TIPS_LINE_ANIMATION:
                    // Blinks the cursor line every 500 ms for as long as the tips view exists;
                    // hideTipsFloating and the fifth digit stop it by removing this message.
                    if (mTvLine != null) {
                        if (mTvLine.getVisibility() != View.VISIBLE)
                            mTvLine.setVisibility(View.VISIBLE);
                        else
                            mTvLine.setVisibility(View.INVISIBLE);
                        mHandler.sendEmptyMessageDelayed(Constants.Message.TIPS_LINE_ANIMATION, 500);
                    }
                    break;

                case Constants.Message.CHECK_FORBID_DRIVING:
                    // Polls every 500 ms while the floating window is shown and closes the window
                    // when the common service reports brake state 1. Without a bound service
                    // getBrakeState returns 0, so polling just goes on.
                    if (getBrakeState() == 1)
                        hideFloatingWindow();
                    else
                        mHandler.sendEmptyMessageDelayed(Constants.Message.CHECK_FORBID_DRIVING, 500);

                    break;

                case Constants.Message.UPDATE_LIST:
                    Log.d(TAG, "UPDATE_LIST");
                    // Without storage write permission the scan result is dropped, the UI is asked
                    // for permission (REQUEST_PERMISSION), and the pending auto-start is cancelled.
                    if (!canWriteStorage()) {
                        Log.d(TAG, "UPDATE_LIST: REQUEST_PERMISSION");
                        notifyUpdateHandlers(Constants.Message.REQUEST_PERMISSION);
                        setStartPlay(false);
                        return;
                    }
                    // The bundle carries SCAN_TYPE (true for a scan of every root) and SCAN_PATH
                    // for a single-root scan.
                    Bundle b = (Bundle) msg.obj;
                    boolean scanAll = b.getBoolean(Constants.Key.SCAN_TYPE);
                    Log.d(TAG, "UPDATE_LIST: getMediaItems size = " + mMediaLibrary.getMediaItems().size());
                    // A full scan merges everything, marks each existing root finished and drops
                    // items of roots that have gone. It only hides loading and returns, so it
                    // never starts playback; the current item is removed if its file no longer
                    // exists.
                    if (scanAll) {
                        Log.d(TAG, "UPDATE_LIST: scanAll");
                        mMediaList.addAll(mMediaLibrary.getMediaItems());
                        for (String path : DVDApplication.getPathList()) {
                            if (new File(path).exists()) {
                                if (!mScanFinishPaths.contains(path))
                                    mScanFinishPaths.add(path);
                            } else {
                                mMediaList.removeMedias(path);
                            }
                        }
                        notifyUpdateHandlers(Constants.Message.HIDE_LOADING);
                        MediaWrapper currentMedia = getCurrentMedia();
                        if (currentMedia != null && !FileUtils.isMediaFileExist(currentMedia)) {
                            removeMedia(currentMedia);
                        }
                        return;
                    } else {
                        // A single root is marked finished only if it still exists; its items are
                        // merged with addList rather than addAll.
                        String path = b.getString(Constants.Key.SCAN_PATH, "");
                        if (new File(path).exists()) {
                            mMediaList.addList(mMediaLibrary.getMediaItems());
                            if (!mScanFinishPaths.contains(path))
                                mScanFinishPaths.add(path);
                        } else {
                            Log.d(TAG, "UPDATE_LIST: path not exist : path = " + path);
                        }
                        // isScanningPathEjected was set by the eject receiver while this root was
                        // being scanned, so its items are removed again and the root is not kept
                        // as finished.
                        if (isScanningPathEjected) {
                            Log.d(TAG, "UPDATE_LIST: isScanningPathEjected");
                            mScanFinishPaths.remove(path);
                            mMediaList.removeMedias(path);
                            isScanningPathEjected = false;
                        }
                        // A disc scan never starts local playback here. If scanDvdPath(true)
                        // requested it, the end of scan is broadcast; otherwise the external disc
                        // player is told to enter its box.
                        if (Constants.DVD_PATH.equals(path)) {
                            if (isDvdBoxSendScan) {
                                Log.d(TAG, "UPDATE_LIST: send ACTION_SCAN_DVD_END");
                                sendBroadcast(new Intent(Constants.Action.ACTION_SCAN_DVD_END));
                            } else {
                                Log.d(TAG, "UPDATE_LIST: send ACTION_ENTER_DVD_BOX");
                                sendBroadcastToSDVDPlayer(Constants.Action.ACTION_ENTER_DVD_BOX);
                            }
                            setStartPlay(false);
                            return;
                        }
                    }
                    if (mMediaType == Constants.Value.TYPE_UNKNOWN) {
                        setStartPlay(false);
                        return;
                    }

                    // isStartPlay was set by initData, sendUnmountedMsg or the mount receiver; the
                    // scan result then builds the list and asks the UI to start.
                    if (isStartPlay) {
                        // An empty list means waiting while other paths are still queued. The
                        // empty notices (HIDE_LOADING, NO_MEDIA_NOTICE) go out only after the last
                        // queued path is scanned.
                        if (mMediaList.isEmpty()) {
                            Log.d(TAG, "UPDATE_LIST: rest paths size = " + mMediaLibrary.getScanPaths().size());
                            if (mMediaLibrary.getScanPaths().isEmpty()) {
                                notifyUpdateHandlers(Constants.Message.HIDE_LOADING);
                                notifyUpdateHandlers(Constants.Message.NO_MEDIA_NOTICE);
                            }
                        } else {
                            Log.d(TAG, "UPDATE_LIST: initPlayList");
                            initPlayList(mMediaType);
                            // Without any UI handler isStartPlay stays true, so a later scan
                            // result can still start playback once a screen has registered.
                            if (mUpdateHandlers.size() != 0) {
                                Log.d(TAG, "UPDATE_LIST: startplayback");
                                String path = getCurrentMedia().getUri().getPath();
                                // The chosen index, time and path are saved and the status is set
                                // to stop before the UI is told to start playback.
                                mConfigHelper.setCurrentInfos(mCurrentIndex, mCurrentTime, path);
                                mPlayStatus = Constants.Status.PLAYER_STOP;
                                notifyUpdateHandlers(Constants.Message.START_PLAY_BACK);
                                setStartPlay(false);
                            }

                        }
                    }
                    break;

                case Constants.Message.PLAY_COMPLETED:
                    // Synthetic end raised by the PositionChanged check; it goes through the same
                    // listener as a real EndReached so advancing happens in one place.
                    Log.d(TAG, "Play End Msg");
                    mMediaPlayerListener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EndReached));
                    break;
            }
        }
    };

    /**
     * setPackage limits delivery to that one package.
     */
    private void sendBroadcastToSDVDPlayer(String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.android.sdvdplayer");
        sendBroadcast(intent);
    }

    /**
     * Receives each player event after the service has handled it, except the events whose
     * handling returns early in mMediaPlayerListener.
     */
    public interface ICallBack {
        void onMediaPlayerEvent(MediaPlayer.Event event);
    }

    /**
     * Null is ignored; the same listener added twice is called twice, since there is no duplicate
     * check.
     */
    public void addCallback(ICallBack ICallBack) {
        if (ICallBack != null) mCallbacks.add(ICallBack);
    }

    public void removeCallback(ICallBack ICallBack) {
        if (ICallBack != null) mCallbacks.remove(ICallBack);
    }

    public void setOnPlayerInitedListener(OnPlayerInitedListener listener) {
        this.mOnPlayerInitedListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (mBinder == null)
            mBinder = new AIDLBinder();
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mReleaseTask.stop();
        mMediaLibrary.stop();
        mMediaLibrary.removeUpdateHandler(mHandler);
        hideFloatingWindow();
        if (isTipsFloatingShowing()) mTipsWinManager.removeView(mTipsView);
        mHandler.removeCallbacksAndMessages(null);
        if (mTsPlayer != null) mTsPlayer.release();
        unbindService(mConn);
        unregisterReceiver(mMountedReceiver);
        unregisterReceiver(mDvdCheckReceiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mReleaseTask = new ReleaseTask();
        mReleaseTask.start();
        mConfigHelper = new ConfigHelper(this);
        mMediaLibrary = MediaLibrary.getInstance();
        mMediaLibrary.addUpdateHandler(mHandler);

        // The saved shuffled list is loaded off the main thread, so mMediaList's random list may
        // still be empty when the first play list is built.
        DVDApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                List<MediaWrapper> list = MediaDatabase.getInstance().getRandomList();
                mMediaList.setRandomList(list);
            }
        });
        bindCommService();
        registerMountedReceiver();
        registerDvdCheckReceiver();
    }

    private void bindCommService() {
        // Flag 0 means the target is not started by this bind; mConn learns of the connection, and
        // every remote call rebinds through here on DeadObjectException.
        Intent intent = new Intent("android.intent.action.MAIN_UI");
        intent.setPackage("com.ts.MainUI");
        bindService(intent, mConn, 0);
    }

    private void registerMountedReceiver() {
        IntentFilter filter = new IntentFilter();
        // Storage broadcasts carry a file: data URI, and a filter without this scheme would not
        // match them.
        filter.addDataScheme("file");
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        registerReceiver(mMountedReceiver, filter);
    }

    private void registerDvdCheckReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Action.ACTION_DVD_SCAN_STATUS);
        filter.addAction(Constants.Action.ACTION_GET_MEDIA_AUTHOR);
        filter.addAction(Constants.Action.TS_GET_AUTHOR_INFO);
        filter.addAction(Constants.Action.TS_AUTHOR_INFO);
        filter.addAction(Constants.Action.ACTION_EXIT_MEDIA);
        registerReceiver(mDvdCheckReceiver, filter);
    }

    public void notifyUpdateHandlers(int msgWhat) {
        for (Handler handler : mUpdateHandlers) {
            handler.sendEmptyMessage(msgWhat);
        }
    }

    /**
     * A Message can be queued only once, so each handler gets its own copy made with
     * Message.obtain; the caller's original is never sent.
     */
    private void notifyUpdateHandlers(Message msg) {
        for (Handler handler : mUpdateHandlers) {
            msg = Message.obtain(msg);
            handler.sendMessage(msg);
        }
    }

    /**
     * postPlay uses this with what 0 to clear that code from each UI handler.
     */
    private void notifyRemoveMessages(int msgWhat) {
        for (Handler handler : mUpdateHandlers) {
            handler.removeMessages(msgWhat);
        }
    }

    public void addUpdateHandler(Handler handler) {
        if (!mUpdateHandlers.contains(handler))
            mUpdateHandlers.add(handler);
    }

    public void removeUpdateHandler(Handler handler) {
        mUpdateHandlers.remove(handler);
    }


    /**
     * On connect the UI is told the common service is ready; on disconnect the field is cleared,
     * so isServicePrepared turns false and enterWorkMode rebinds on its next call.
     */
    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCommonService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCommonService = ITsCommon.Stub.asInterface(service);
            notifyUpdateHandlers(Constants.Message.COMMON_SERVICE_PREPARED);
        }
    };

    public boolean isServicePrepared() {
        return mCommonService != null;
    }

    private void setStartPlay(boolean isStart) {
        this.isStartPlay = isStart;
    }

    public void setAllowStartPlay(boolean isAllowStartPlay) {
        this.isAllowStartPlay = isAllowStartPlay;
    }

    /**
     * True when the scanner is idle or no auto-start is pending, meaning a scan result will only
     * refresh lists.
     */
    public boolean isOnlyRefresh() {
        return !isScanWorking() || !isStartPlay;
    }

    public boolean isDvdMode() {
        return isDvdMode;
    }

    public void setDvdMode(boolean isDvd) {
        // The toggle is remembered in isModeChanged; initData clears it, and enterWorkMode reads
        // it first, so setDvdMode has to be called before setMediaType.
        if (isDvdMode != isDvd) isModeChanged = true;
        isDvdMode = isDvd;
    }

    /**
     * Order matters: enterWorkMode and initData both compare the new type with the old mMediaType,
     * so the field is assigned last. Assigning it first would hide the change and skip stopping
     * the player and reloading the list.
     */
    public void setMediaType(int type) {
        Log.d(TAG, "-------- setMediaType start -----------");
        enterWorkMode(type);
        initData(type);
        mMediaType = type;
        Log.d(TAG, "init isDvdMode = " + isDvdMode + " ----- mediaType = " + mMediaType + " ----- index = " + mCurrentIndex
                + " ----- time = " + mCurrentTime + " ----- path = " + mCurrentPath + " ----- playList = " + (mPlayList == null));
        Log.d(TAG, "-------- setMediaType end -----------");
    }

    private void initData(int type) {
        // Saved state and lists are reloaded only when the type changes or DVD mode was toggled;
        // calling again with the same type keeps the live index and time.
        if (mMediaType != type || isModeChanged) {
            mMediaList.setDvdMode(isDvdMode);
            mMediaList.setMediaType(type);
            mConfigHelper.setDvdMode(isDvdMode);
            mConfigHelper.setMediaType(type);
            Log.d(TAG, "initData: mediaType = " + type + " , isDvdMode = " + isDvdMode);
            initPlayInfos();
            Log.d(TAG, "initData: dvdScanFinish = " + isScanFinished(Constants.DVD_PATH));
            // The disc list is used only once the disc root has finished scanning; the shuffled
            // list is chosen for audio when random mode was saved on.
            if (isDvdMode && isScanFinished(Constants.DVD_PATH)) {
                if (type == Constants.Value.TYPE_AUDIO && mRandomMode == Constants.Value.RANDOM_ALL) {
                    mPlayList = mMediaList.getRandomList();
                    Log.d(TAG, "initData: getDvdRandomLost size= " + ((mPlayList == null) ? 0 : mPlayList.size()));
                } else {
                    mPlayList = mMediaList.getDVDList(type);
                    Log.d(TAG, "initData: getDvdList1 size= " + ((mPlayList == null) ? 0 : mPlayList.size()));
                }
            }

            // Root of the saved item, or the internal root when nothing was saved; it decides
            // whether to wait for a scan or build the list now.
            String path = TextUtils.isEmpty(mCurrentPath) ? Constants.INTERNAL_PATH :
                    MediaRetriever.getStorage(mCurrentPath);
            if (!isDvdMode) {
                // The saved storage is mounted but not yet scanned: the UI shows loading
                // (SHOW_LOADING) and isStartPlay makes the scan result build the play list and
                // start.
                if (new File(path).exists() && !isScanFinished(path)) {
                    Log.d(TAG, "initData: Send SHOW_LOADING Msg");
                    setStartPlay(true);
                    notifyUpdateHandlers(Constants.Message.SHOW_LOADING);
                } else {
                    initPlayList(type);
                    Log.d(TAG, "initData: path = " + path);
                }
            }
        }

        // Switching between audio and video on the disc without toggling DVD mode starts over at
        // time 0 with no saved path and repeat-all, and saves the new type for the disc.
        if (isDvdMode && !isModeChanged) {
            if (mMediaType != type && mMediaType != Constants.Value.TYPE_UNKNOWN) {
                mCurrentPath = "";
                mCurrentTime = 0;
                mRepeatMode = Constants.Value.REPEAT_ALL;
                mConfigHelper.saveDvdMediaType(type);
                Log.d(TAG, "initData: mediaType = " + type);
            }
            if (mPlayList == null || mPlayList.isEmpty()) {
                mPlayList = mMediaList.getDVDList(type);
                Log.d(TAG, "initData: getDvdList2 size= " + ((mPlayList == null) ? 0 : mPlayList.size()));
            }
        } else {
            if (isDvdMode && (mPlayList == null || mPlayList.isEmpty())) {
                mPlayList = mMediaList.getDVDList(type);
                Log.d(TAG, "initData: getDvdList3 size= " + ((mPlayList == null) ? 0 : mPlayList.size()));
            }
        }
        isModeChanged = false;
    }

    /**
     * Loads the saved position and modes; mMediaType is not touched here.
     */
    private void initPlayInfos() {
        mCurrentIndex = mConfigHelper.getCurrentIndex();
        mCurrentTime = mConfigHelper.getCurrentTime();
        mCurrentPath = mConfigHelper.getCurrentPath();
        mRepeatMode = mConfigHelper.getRepeatMode();
        mRandomMode = mConfigHelper.getRandomMode();
    }

    /**
     * Builds mPlayList for the saved storage. For shuffled audio it keeps the saved random list
     * only if it still matches the storage list and the saved item; otherwise it turns random off.
     * An empty result falls back to the default storage from its first item, and a stale index is
     * found again by path.
     */
    private void initPlayList(int type) {
        if (type == Constants.Value.TYPE_AUDIO && mRandomMode == Constants.Value.RANDOM_ALL) {
            // The database copy of the shuffled list is cleared in the background; the in-memory
            // copy read below is what gets used.
            DVDApplication.runBackground(new Runnable() {
                @Override
                public void run() {
                    MediaDatabase.getInstance().clearRandomList();
                    Log.d(TAG, "DB clearAllRandomList");
                }
            });
            List<MediaWrapper> randomlist = mMediaList.getRandomList();
            mPlayList = new ArrayList<>();
            if (!randomlist.isEmpty()) {
                mPlayList = randomlist;
                MediaWrapper media = getCurrentMedia();
                if (media != null) {
                    String path = media.getUri().getPath();
                    List<MediaWrapper> list = mMediaList.getPlayList(MediaRetriever.getStorage(mCurrentPath));
                    // Example: a saved random list of 20 items against a storage list of 21 means
                    // files changed, so the random list is dropped and the plain list is used.
                    if (list == null || list.size() != randomlist.size() || !path.equals(mCurrentPath)) {
                        mPlayList.clear();
                    }
                } else {
                    mPlayList.clear();
                }
            }
            if (mPlayList.isEmpty()) {
                mPlayList = mMediaList.getPlayList(MediaRetriever.getStorage(mCurrentPath));
                if (mPlayList != null) clearAllMode();
            }

        } else {
            mPlayList = mMediaList.getPlayList(MediaRetriever.getStorage(mCurrentPath));
        }

        // Nothing for the saved storage: play the default storage from the first item at time 0,
        // with random off.
        if (mPlayList == null || mPlayList.isEmpty()) {
            Log.d(TAG, "initPlayList: mMediaList.getDefaultStorage() =  " + mMediaList.getDefaultStorage());
            mPlayList = mMediaList.getPlayList(mMediaList.getDefaultStorage());
            mCurrentIndex = 0;
            mCurrentTime = 0;
            clearAllMode();
        } else {
            MediaWrapper media = getCurrentMedia();
            if (media == null || !media.getUri().getPath().equals(mCurrentPath)) {
                // Example: the saved index now points at another file; indexOf finds the saved
                // path at 7 and keeps the time, but a path that is gone restarts at index 0 and
                // time 0.
                int index = mMediaList.indexOf(mCurrentPath);
                if (index == -1) {
                    mCurrentIndex = 0;
                    mCurrentTime = 0;
                } else {
                    mCurrentIndex = index;
                }
                clearAllMode();
            }
        }
        Log.d(TAG, "initPlayList: mPlayList = " + (mPlayList == null));
    }

    /**
     * Fills the play list from a root only when there is none, so a list being played is never
     * replaced here.
     */
    public void updatePlayList(String path) {
        if (mPlayList == null || mPlayList.isEmpty()) {
            Log.d(TAG, "updatePlayList storage = " + path);
            mPlayList = mMediaList.getPlayList(path);
        }
    }

    public int getMediaType() {
        return mMediaType;
    }

    private void clearAllMode() {
        // Random mode exists only for audio; turning it off goes through toggleRandomMode so the
        // list is rebuilt and the index follows the current item.
        if (getRandomMode() == Constants.Value.RANDOM_ALL && mMediaType == Constants.Value.TYPE_AUDIO) {
            toggleRandomMode();
        }
    }

    public void toggleRepeatMode() {
        // With folder repeat enabled the cycle is FOLDER, ONE, ALL and back; without it ONE and
        // ALL alternate. Any other stored value moves to FOLDER or ONE respectively. The new mode
        // is saved at once.
        if (Constants.Options.IS_NEED_FOLDER_REPEAT) {
            if (mRepeatMode == Constants.Value.REPEAT_FOLDER) {
                mRepeatMode = Constants.Value.REPEAT_ONE;
            } else if (mRepeatMode == Constants.Value.REPEAT_ONE) {
                mRepeatMode = Constants.Value.REPEAT_ALL;
            } else {
                mRepeatMode = Constants.Value.REPEAT_FOLDER;
            }
        } else {
            if (mRepeatMode == Constants.Value.REPEAT_ONE) {
                mRepeatMode = Constants.Value.REPEAT_ALL;
            } else {
                mRepeatMode = Constants.Value.REPEAT_ONE;
            }
        }
        mConfigHelper.setRepeatMode(mRepeatMode);
    }

    public int getRepeatMode() {
        return mRepeatMode;
    }

    public void toggleRandomMode() {
        if (mRandomMode == Constants.Value.RANDOM_NONE)
            mRandomMode = Constants.Value.RANDOM_ALL;
        else
            mRandomMode = Constants.Value.RANDOM_NONE;
        // The list and config are set to audio before shuffling, since random mode is only kept
        // for audio.
        mMediaList.setMediaType(Constants.Value.TYPE_AUDIO);
        mConfigHelper.setMediaType(Constants.Value.TYPE_AUDIO);
        shufflePlayList();
        mConfigHelper.setRandomMode(mRandomMode);
    }

    public int getRandomMode() {
        return mRandomMode;
    }

    /**
     * Expects a current item, whose root decides which items get shuffled. With random on,
     * mPlayList becomes the shuffled list; in split mode playback restarts after postPlay's delay
     * at the folder-repeat position, otherwise the index follows the same item in its new place.
     * With random off the root's plain list returns and the shuffled list is cleared.
     */
    private void shufflePlayList() {
        MediaWrapper media = getCurrentMedia();
        String storage = MediaRetriever.getStorage(media);
        Log.d(TAG, "shufflePlayList: media = " + media.getUri().getPath());
        if (mRandomMode == Constants.Value.RANDOM_ALL) {
            mMediaList.shuffle(storage);
            mPlayList = mMediaList.getRandomList();
            if (Constants.Options.IS_MODE_SPLIT) {
                pause();
                mCurrentTime = 0;
                checkRepeatFolder(media);
                postPlay();
            } else {
                mCurrentIndex = mPlayList.indexOf(media);
                notifyUpdateHandlers(Constants.Message.SCROLL_TO_CURRENT_MEDIA);
            }
        } else {
            mPlayList = mMediaList.getPlayList(storage);
            if (mPlayList != null) {
                mCurrentIndex = mPlayList.indexOf(media);
            }
            mMediaList.clearRandomList();
        }
    }

    /**
     * Used only for folder repeat: from the item after the current one, wrapping, it finds the
     * first item in the current item's folder. Example: [a/1, b/2, a/3] with a/1 current lands on
     * index 2; if no other item shares the folder it comes back to the current one.
     */
    private void checkRepeatFolder(MediaWrapper currentMedia) {
        if (mRepeatMode == Constants.Value.REPEAT_FOLDER) {
            mRepeatFolder = FileUtils.getMediaDirPath(currentMedia);
            int index = mPlayList.indexOf(currentMedia);
            int size = mPlayList.size() - 1;
            String repeatFolder = "";
            while (!repeatFolder.equals(mRepeatFolder)) {
                index++;
                if (index > size) index = 0;
                repeatFolder = FileUtils.getMediaDirPath(mPlayList.get(index));
            }
            mCurrentIndex = index;
        }
    }

    /**
     * mSaveState goes from SAVE_RUNNING to SAVE_SUCCESS on the background thread; mediaTask polls
     * it before allowing exit.
     */
    private void saveRandomList() {
        DVDApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                mSaveState = Constants.Value.SAVE_RUNNING;
                List<MediaWrapper> allRandomList = mMediaList.getAllRandomList();
                MediaDatabase.getInstance().addRandomList(allRandomList);
                mSaveState = Constants.Value.SAVE_SUCCESS;
                Log.d(TAG, "saveRandomList: size = " + allRandomList.size());
            }
        });

    }

    /**
     * The flag decides, when UPDATE_LIST arrives for the disc root, whether to broadcast scan end
     * or tell the external player to enter its box.
     */
    public void scanDvdPath(boolean sendScanEndBroadCast) {
        this.isDvdBoxSendScan = sendScanEndBroadCast;
        scanCurrentPath(Constants.DVD_PATH);
    }

    public void scanCurrentPath(String path) {
        scanCurrentPath(path, true);
    }

    /**
     * Other unscanned roots are queued before the requested one, so a single scan also catches
     * roots mounted earlier.
     */
    public void scanCurrentPath(String path, boolean isStartPlay) {
        this.isStartPlay = isStartPlay;
        addRestPaths();
        mMediaLibrary.scanPath(path);
        Log.d(TAG, "scanPaths size = " + mMediaLibrary.getScanPaths().size());
    }

    public void scanAllPaths() {
        this.isStartPlay = false;
        mMediaLibrary.scanAllPaths();
    }

    /**
     * The internal root is always treated as scanned afterwards, and the disc root stays marked if
     * it already was.
     */
    public void clearScanFinishPaths() {
        boolean containDvdPath = mScanFinishPaths.contains(Constants.DVD_PATH);
        mScanFinishPaths.clear();
        mScanFinishPaths.add(Constants.INTERNAL_PATH);
        if (containDvdPath) mScanFinishPaths.add(Constants.DVD_PATH);
    }

    /**
     * Skips the disc root and any root that is finished or already queued, so a root is never
     * queued twice.
     */
    private void addRestPaths() {
        for (String path : DVDApplication.getPathList()) {
            if (path.equals(Constants.DVD_PATH)) continue;
            if (mScanFinishPaths.contains(path)) continue;
            if (mMediaLibrary.getScanPaths().contains(path)) continue;
            Log.d(TAG, "addRestPaths: path = " + path);
            mMediaLibrary.getScanPaths().add(path);
        }
    }

    public boolean isScanFinished(String path) {
        return mScanFinishPaths.contains(path);
    }

    public boolean isScanningPath(String path) {
        return mMediaLibrary.getScanPaths().contains(path);
    }

    public boolean isScanWorking() {
        return mMediaLibrary.isWorking();
    }

    public boolean isScanEnd() {
        return mMediaLibrary.isScanEnd();
    }

    public List<MediaWrapper> getAllList() {
        return mMediaList.getAllList();
    }

    public MediaList getMediaList() {
        return mMediaList;
    }

    public int getPlayStatus() {
        return mPlayStatus;
    }

    /**
     * Removes an item from both lists. If no media is left at all, modes are reset, the player is
     * reset and false is returned. It returns true only when the item shared the current item's
     * root and the current item is no longer in the play list; then the position resets and audio
     * restarts from the first item.
     */
    public boolean removeMedia(MediaWrapper media) {
        MediaWrapper currentMedia = getCurrentMedia();
        // Roots are taken before removal, because afterwards the removed item is no longer found
        // in the lists.
        String path = MediaRetriever.getStorage(media);
        String currentPath = MediaRetriever.getStorage(currentMedia);
        boolean isSameDevice = path.equals(currentPath);

        mMediaList.remove(media);
        mPlayList.remove(media);
        if (mMediaList.isEmpty()) {
            notifyUpdateHandlers(Constants.Message.NO_MEDIA_NOTICE);
            mRepeatMode = Constants.Value.REPEAT_ALL;
            mRandomMode = Constants.Value.RANDOM_NONE;
            mMediaList.clearRandomList();
            resetTsPlayer();
            return false;
        }

        if (isSameDevice) {
            if (mPlayList.isEmpty()) {
                mPlayList = mMediaList.getPlayList(mMediaList.getDefaultStorage());
            }
            int index = mPlayList.indexOf(currentMedia);
            if (index == -1) {
                resetCurrentInfos();
                if (mMediaType == Constants.Value.TYPE_AUDIO) playCurrentMedia();
                return true;
            }
        }
        return false;
    }

    public void setCurrentIndex(int index) {
        // Time is zeroed so the next play of this index starts from the beginning instead of
        // resuming.
        this.mCurrentIndex = index;
        mCurrentTime = 0;
    }

    public void setCurrentMedia(MediaWrapper media) {
        // An item outside the current list switches to its root's list, with random turned off
        // first; an item not found anywhere leaves the index unchanged.
        int index = mPlayList.indexOf(media);
        if (index == -1) {
            clearAllMode();
            mPlayList = mMediaList.getPlayList(MediaRetriever.getStorage(media));
            index = mPlayList.indexOf(media);
        }
        if (isValidIndex(index)) setCurrentIndex(index);
    }

    public MediaWrapper getCurrentMedia() {
        if (isValidIndex(mCurrentIndex))
            return mPlayList.get(mCurrentIndex);
        else return null;
    }

    public boolean isValidIndex(int index) {
        // A null play list makes every index invalid, so getCurrentMedia returns null rather than
        // throwing.
        if (mPlayList == null) {
            return false;
        } else {
            return index >= 0 && index < mPlayList.size();
        }
    }

    public void resetAudioInfo() {
        mAudioInfo = null;
    }

    public void setPlayFromStart(boolean reset) {
        this.isPlayFromStart = reset;
    }

    public boolean isHardwareAccelerate() {
        return mTsPlayer != null && mTsPlayer instanceof VideoPlayer;
    }

    /**
     * Plays mPlayList at mCurrentIndex. Video resumes on the same player when nothing changed;
     * otherwise the old player is reset and queued for release, a new player is chosen by type,
     * decode option and extension, and a missing file is dropped before moving on. Audio also
     * refreshes its tag info before playMedia hands the item to the player.
     */
    public void playCurrentMedia() {
        MediaWrapper media = getCurrentMedia();
        if (media == null) {
            Log.d(TAG, "playCurrentMedia: media is null");
            return;
        }

        mCurrentPath = media.getUri().getPath();
        mRepeatFolder = FileUtils.getMediaDirPath(media);
        int currentDecodeOptions = mConfigHelper.getDecodeOptions(Constants.Options.DEFAULT_DECODE_OPTION);
        // Same pinning as the field: on API M the stored option is ignored and VLC is used, so the
        // comparison with mDecodeOptions never sees a change.
        currentDecodeOptions = (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) ? 1 : currentDecodeOptions;
        Log.d(TAG, "playCurrentMedia: currentIndex = " + mCurrentIndex);
        Log.d(TAG, "playCurrentMedia: path = " + mCurrentPath);
        Log.d(TAG, "playCurrentMedia: mediaType = " + mMediaType);
        Log.d(TAG, "playCurrentMedia: decodeOptions = " + currentDecodeOptions);
        Log.d(TAG, "playCurrentMedia: lastdecodeOptions = " + mDecodeOptions);

        if (mMediaType == Constants.Value.TYPE_UNKNOWN) {
            Log.d(TAG, "playCurrentMedia: mediaType is unknown");
            return;
        }


        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            // Resume instead of rebuild: same decode option, no request to start over, the same
            // item loaded, and the player paused or playing. The listener is told the player is
            // ready so views stay attached, and pending auto-advance timers are cancelled.
            if (currentDecodeOptions == mDecodeOptions && !isPlayFromStart && mTsPlayer != null && media.equals(mTsPlayer.getMedia())
                    && (mTsPlayer.getState() == BasePlayer.STATE_PAUSED || mTsPlayer.getState() == BasePlayer.STATE_PLAYING)) {
                Log.d(TAG, "playCurrentMedia: continue play success");
                if (mOnPlayerInitedListener != null) mOnPlayerInitedListener.onPlayerInited();
                mHandler.removeMessages(Constants.Message.PLAY_COMPLETED);
                mHandler.removeCallbacks(mPlayRunnable);
                resetBoolParams(false);
                mTsPlayer.play();
                return;
            }

            // The view owner detaches from the player before it is replaced.
            if (mOnPlayerInitedListener != null) mOnPlayerInitedListener.onReleaseViews();
        }
        // A restart request is consumed once a rebuild has been decided.
        isPlayFromStart = false;
        if (mTsPlayer != null) {
            mTsPlayer.setState(BasePlayer.STATE_IDLE);
            mTsPlayer.reset();
            mReleaseTask.addJob(mTsPlayer);
            // The old player is already queued for release, but for type 1 it is not replaced
            // here: when the decode option changed, the old player was a VlcPlayer, a VLC fallback
            // is pending or a surface reset was requested, the method posts RESET_VIDEO_SURFACE to the
            // UI handlers and to mHandler and returns with mTsPlayer null. Playback resumes only
            // when playCurrentMedia is called again, for example from surfaceCreated through
            // startPlayback once the surface has been re-created.
            if (mMediaType == Constants.Value.TYPE_VIDEO && (currentDecodeOptions != mDecodeOptions || mTsPlayer instanceof VlcPlayer || isNeedUseVlcPlayer || isNeedResetSurface)) {
                Log.d(TAG, "playCurrentMedia: Send RESET_VIDEO_SURFACE Msg");
                notifyUpdateHandlers(Constants.Message.RESET_VIDEO_SURFACE);
                mHandler.sendEmptyMessage(Constants.Message.RESET_VIDEO_SURFACE);
                mTsPlayer = null;
                isNeedResetSurface = false;
                return;
            }
        }

        if (mMediaType == Constants.Value.TYPE_AUDIO) {
            String suffix = FileUtils.getFileSuffix(media);
            // The VLC audio player is used for extensions listed in AUDIO_VLC or once after a
            // PARAM_SWITCH error requested it; the request flag is cleared here.
            if (isNeedUseVlcPlayer || Extensions.AUDIO_VLC.contains(suffix)) {
                isNeedUseVlcPlayer = false;
                mTsPlayer = new VlcAudioPlayer(this);
                Log.d(TAG, "playCurrentMedia: use vlcAudioPlayer");
            } else {
                mTsPlayer = new AudioPlayer(this);
                Log.d(TAG, "playCurrentMedia: use audioPlayer");
            }
        } else {
            // Option 1 always uses VlcPlayer and 2 always VideoPlayer. Option 0 uses VLC after a
            // switch request, otherwise picks by extension and defaults to VideoPlayer for an
            // unknown suffix. Any other value logs and returns before a player is built.
            if (currentDecodeOptions == 1) {
                mTsPlayer = new VlcPlayer(this);
                Log.d(TAG, "playCurrentMedia: use vlcPlayer");
            } else if (currentDecodeOptions == 2) {
                mTsPlayer = new VideoPlayer(this);
                Log.d(TAG, "playCurrentMedia: use videoPlayer");
            } else if (currentDecodeOptions == 0) {
                if (isNeedUseVlcPlayer) {
                    isNeedUseVlcPlayer = false;
                    mTsPlayer = new VlcPlayer(this);
                    Log.d(TAG, "playCurrentMedia: use vlcPlayer");
                } else {
                    String suffix = FileUtils.getFileSuffix(media);
                    if (Extensions.LOCAL.contains(suffix)) {
                        mTsPlayer = new VideoPlayer(this);
                        Log.d(TAG, "playCurrentMedia: use videoPlayer");
                    } else if (Extensions.VLC.contains(suffix)) {
                        mTsPlayer = new VlcPlayer(this);
                        Log.d(TAG, "playCurrentMedia: use vlcPlayer");
                    } else {
                        mTsPlayer = new VideoPlayer(this);
                        Log.d(TAG, "playCurrentMedia: use videoPlayer");
                    }
                }

            } else {
                Log.d(TAG, "playCurrentMedia: option is error");
                return;
            }
            // Tells the view owner (the floating window or a screen) to attach its surfaces to the
            // new video player.
            if (mOnPlayerInitedListener != null) mOnPlayerInitedListener.onPlayerInited();
        }
        // Recorded so the next call can tell whether the decode option changed.
        mDecodeOptions = currentDecodeOptions;
        mHandler.removeMessages(Constants.Message.PLAY_COMPLETED);
        mHandler.removeCallbacks(mPlayRunnable);

        // A vanished file is removed from both lists and the index is stepped back so advancing
        // lands on the item that slid into its slot. Example in repeat-all: removing index 3 sets
        // the index to 2, and playNext moves to 3, which now holds the former fourth item.
        if (!FileUtils.isMediaFileExist(media)) {
            Log.d(TAG, "playCurrentMedia: media not exist");
            mMediaList.remove(media);
            mPlayList.remove(media);
            mCurrentIndex--;
            // With nothing left: in DVD mode the position resets, the UI is told there is no media
            // and the player is reset; otherwise the default storage's list is played from the
            // start, or no-media is shown if it is empty too.
            if (mPlayList.isEmpty()) {
                if (isDvdMode) {
                    resetCurrentInfos();
                    notifyUpdateHandlers(Constants.Message.NO_MEDIA_NOTICE);
                    resetTsPlayer();
                } else {
                    mPlayList = mMediaList.getPlayList(mMediaList.getDefaultStorage());
                    resetCurrentInfos();
                    if (mPlayList == null || mPlayList.isEmpty()) {
                        notifyUpdateHandlers(Constants.Message.NO_MEDIA_NOTICE);
                        mPlayStatus = Constants.Status.PLAYER_STOP;
                    } else {
                        playCurrentMedia();
                    }
                }
            } else {
                playNext();
            }
            return;
        }

        if (media.getType() == MediaWrapper.TYPE_AUDIO) {
            // Audio gets immediate info from the database or the file name, which is broadcast at
            // once; the slower tag decode runs in the background except on the disc, where it runs
            // on the Playing event.
            initAudioInfo(media);
            sendUpdateBroadcast();
            if (!isDvdMode) decodeAudioInfos(media);
        }
        playMedia(media);
    }

    /**
     * Clears per-item state before each new item; needSeek true asks the next Playing event to
     * resume at mCurrentTime.
     */
    private void resetBoolParams(boolean needSeek) {
        this.isSeekFinished = false;
        this.isPlayCompleted = false;
        this.isIndexAddOne = false;
        this.isAllowStartPlay = true;
        this.isNeedSeek = needSeek;
    }

    private void playMedia(final MediaWrapper media) {
        // The listener is attached before setMedia, and the start permission is passed only for
        // audio; mCurrentTime is not zeroed here, so a saved time is resumed by the Playing event.
        mTsPlayer.setEventListener(mMediaPlayerListener);
        if (media.getType() == MediaWrapper.TYPE_AUDIO && mMediaType == Constants.Value.TYPE_AUDIO) {
            mTsPlayer.setAllowStartPlay(isAllowStartPlay);
        }
        mTsPlayer.setMedia(media);
        resetBoolParams(true);

        // Video is started here only if the player reports PREPARED immediately after setMedia,
        // and the status then becomes PREPARING.
        if (media.getType() == MediaWrapper.TYPE_VIDEO && mMediaType == Constants.Value.TYPE_VIDEO
                && mTsPlayer != null && mTsPlayer.getState() == BasePlayer.STATE_PREPARED) {
            mTsPlayer.play();
            mPlayStatus = Constants.Status.PLAYER_PREPARING;
        }

        // Audio starts only if the player still allows it; sendUnmountedMsg turns that off to
        // prepare without playing.
        if (media.getType() == MediaWrapper.TYPE_AUDIO && mMediaType == Constants.Value.TYPE_AUDIO && mTsPlayer.isAllowStartPlay()) {
            mTsPlayer.play();
        }
        // History is written in the background and skips items on the disc root.
        DVDApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                if (!MediaRetriever.getStorage(media).equals(Constants.DVD_PATH))
                    MediaDatabase.getInstance().addHistoryItem(media);
            }
        });
    }

    private void decodeAudioInfos(final MediaWrapper wrapper) {
        // Decoding is skipped when mAudioInfo already holds decoded tags for this path, so
        // repeated plays of one file do not read its tags again.
        if (mAudioInfo == null || !mAudioInfo.isDecoded() || !wrapper.getUri().getPath().equals(mAudioInfo.getPath())) {
            DVDApplication.runBackground(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread: reads name, artist, album and title, stores them
                    // on the wrapper, loads its thumbnail, broadcasts the new info and writes it
                    // to the database.
                    String path = wrapper.getUri().getPath();
                    String name = MediaRetriever.getPlayName(wrapper);
                    String artist = MediaRetriever.getId3Info(2, wrapper);
                    String album = MediaRetriever.getId3Info(1, wrapper);
                    String title = MediaRetriever.getId3Info(7, wrapper);
                    mAudioInfo = new AudioInfo(path, name, artist, album, title);
                    wrapper.setMediaInfo(name, artist, album, title);
                    MediaRetriever.getMediaThumb(wrapper);
                    sendUpdateBroadcast();
                    MediaDatabase.getInstance().updateMedia(wrapper);
                }
            });
        }
    }

    public void sendUpdateBroadcast() {
        // Sends whatever mAudioInfo holds now, which may be the quick name-only info before tags
        // are decoded.
        Intent intent = new Intent(Constants.Action.ACTION_UPDATE_BMP);
        intent.putExtra(Constants.Key.AUDIO_INFO, mAudioInfo);
        sendBroadcast(intent);
    }

    private void initAudioInfo(MediaWrapper wrapper) {
        // A database record is preferred because it may already hold decoded tags; otherwise only
        // path and display name are known.
        String name = "";
        String path = "";
        if (wrapper != null) {
            name = MediaRetriever.getPlayName(wrapper);
            path = wrapper.getUri().getPath();
        }
        MediaWrapper media = MediaDatabase.getInstance().getMedia(wrapper.getUri());
        if (media == null) {
            mAudioInfo = new AudioInfo(path, name);
        } else {
            mAudioInfo = new AudioInfo(media);
        }
    }

    public void removePostPlay() {
        mHandler.removeCallbacks(mPlayRunnable);
    }

    /**
     * Schedules the current item after one second. Each new request removes the previous one, so
     * quick next or previous presses only play the last choice. The UI resets its progress and
     * scrolls to the item right away, and audio info is broadcast before playback starts.
     */
    private void postPlay() {
        MediaWrapper currentMedia = getCurrentMedia();
        if (currentMedia == null) return;
        mCurrentPath = currentMedia.getUri().getPath();
        if (currentMedia.getType() == MediaWrapper.TYPE_AUDIO) {
            initAudioInfo(currentMedia);
            sendUpdateBroadcast();
        }
        mHandler.removeCallbacks(mPlayRunnable);
        mHandler.postDelayed(mPlayRunnable, 1000);
        notifyRemoveMessages(0);
        notifyUpdateHandlers(Constants.Message.RESET_PROGRESS);
        notifyUpdateHandlers(Constants.Message.SCROLL_TO_CURRENT_MEDIA);
    }

    private Runnable mPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // The time is zeroed again because pause during a track change may have stored the old
            // item's position.
            mCurrentTime = 0;
            playCurrentMedia();
        }
    };

    public void playNext() {
        // A null list means nothing to step through, so the call is ignored.
        if (mPlayList == null) return;

        resetValue();
        fixCurrentIndex(true);
        postPlay();
    }

    public void playPre() {
        if (mPlayList == null) return;

        resetValue();
        fixCurrentIndex(false);
        postPlay();
    }

    private void resetValue() {
        // Pauses the old item and marks a restart so a video player is not reused. In repeat-one,
        // a manual skip before the item finished sets isNextRepeatOne so the index really moves;
        // after a natural end the index stays and the item repeats.
        if (isPlaying()) pause();
        mCurrentTime = 0;
        isPlayFromStart = true;
        if (mRepeatMode == Constants.Value.REPEAT_ONE) {
            if (!isPlayCompleted && mPlayStatus != Constants.Status.PLAYER_STOP)
                isNextRepeatOne = true;
        }
    }

    private void fixCurrentIndex(boolean isNext) {
        // Repeat-all, or a manual skip in repeat-one, steps with wraparound. Example with 5 items:
        // next from index 4 gives 0, previous from 0 gives 4. Repeat-one after a natural end
        // leaves the index alone.
        if (isNextRepeatOne || mRepeatMode == Constants.Value.REPEAT_ALL) {
            if (isNext) {
                mCurrentIndex++;
                mCurrentIndex = mCurrentIndex > mPlayList.size() - 1 ? 0 : mCurrentIndex;
            } else {
                mCurrentIndex--;
                mCurrentIndex = mCurrentIndex < 0 ? mPlayList.size() - 1 : mCurrentIndex;
            }
            isNextRepeatOne = false;
        } else if (mRepeatMode == Constants.Value.REPEAT_FOLDER) {
            int size = mPlayList.size() - 1;
            String repeatFolder = "";
            int steps = 0;
            // Folder repeat walks in the chosen direction, wrapping, until it reaches an item
            // whose directory equals mRepeatFolder; it can land back on the current item. When no
            // item is left in that folder, the walk stops one step on, as mode 0 does.
            while (!repeatFolder.equals(mRepeatFolder)) {
                if (isNext) {
                    mCurrentIndex++;
                    mCurrentIndex = mCurrentIndex > size ? 0 : mCurrentIndex;
                } else {
                    mCurrentIndex--;
                    mCurrentIndex = mCurrentIndex < 0 ? size : mCurrentIndex;
                }
                repeatFolder = FileUtils.getMediaDirPath(getCurrentMedia());
                // Example with 4 items: the walk stops after 5 steps, which is one full cycle plus
                // one, so the index ends one place on from where it began.
                if (++steps > size + 1) break;
            }
        }
    }

    private void updateMediaLength() {
        // A length of 0 means the database did not know it; the player's length is stored in
        // memory and written to the database in the background.
        final MediaWrapper media = getCurrentMedia();
        if (media == null) return;
        if (media.getLength() == 0) {
            media.setLength(getLength());
            mMediaList.update(media);
            DVDApplication.runBackground(new Runnable() {
                @Override
                public void run() {
                    MediaDatabase.getInstance().updateMedia(media.getUri(), 3, media.getLength());
                }
            });
        }
    }

    /**
     * Returns the player time while it is within the length, or when the length is unknown. A
     * video reporting time beyond its length is treated as finished: the index is advanced once,
     * the item is marked complete, and isIndexAddOne stops EndReached from advancing again. The
     * result is then 0.
     */
    private long getCurrentTime() {
        long time = 0;
        if (getTime() <= getLength() || getLength() <= 0) {
            time = getTime();
        } else {
            if (mMediaType == Constants.Value.TYPE_VIDEO && !isIndexAddOne) {
                Log.d(TAG, "getCurrentTime: currentIndex手动加1");
                fixCurrentIndex(true);
                isIndexAddOne = true;
                isPlayCompleted = true;
            }
            Log.d(TAG, "getCurrentTime: 0");
        }
        return time;
    }

    private void saveData() {
        if (hasMedia()) {
            Log.d(TAG, "saveData: mCurrentTime = " + mCurrentTime);
        }
        // A video that was asked to start over is saved at time 0, so it does not resume.
        if (isPlayFromStart && mMediaType == Constants.Value.TYPE_VIDEO) {
            mCurrentTime = 0;
        }
        mConfigHelper.setCurrentInfos(mCurrentIndex, mCurrentTime, mCurrentPath);
    }

    public void playPause() {
        if (isPlaying())
            pause();
        else
            play();
    }

    public void pause() {
        // The time is saved only while status is PLAYING. Audio, and video after its resume seek
        // finished, use getCurrentTime with its end check; other cases read the raw player time,
        // and only when a player exists.
        boolean needToSave = mPlayStatus == Constants.Status.PLAYER_PLAYING;
        boolean needSetTime = mMediaType != Constants.Value.TYPE_AUDIO && !(isSeekFinished && mMediaType == Constants.Value.TYPE_VIDEO);

        if (!needSetTime) {
            if (needToSave) mCurrentTime = getCurrentTime();
            Log.d(TAG, "pause: getCurrentTime = " + mCurrentTime);
        }
        if (mTsPlayer != null) {
            if (needSetTime && needToSave) mCurrentTime = getTime();
            Log.d(TAG, "pause: mCurrentTime = " + mCurrentTime + " --- getTime = " + getTime());
            mTsPlayer.pause();
        }
    }

    public void updateTime() {
        int time = getTime();
        Log.d(TAG, "updateTime: mCurrentTime = " + mCurrentTime + " --- getTime = " + time);
        mCurrentTime = time;
    }

    public void seek(long time) {
        // The target is stored as well, so a pause before the player catches up still saves the
        // requested time.
        if (mTsPlayer != null) {
            mCurrentTime = time;
            mTsPlayer.seek(time);
        }
    }

    public int getTime() {
        return mTsPlayer != null ? mTsPlayer.getTime() : 0;
    }

    public int getLength() {
        return mTsPlayer != null ? mTsPlayer.getLength() : 0;
    }

    public boolean isPlaying() {
        return mTsPlayer != null && mTsPlayer.isPlaying();
    }

    public void play() {
        // The views check only logs; playback proceeds either way.
        if (mMediaType == Constants.Value.TYPE_VIDEO && !areViewsAttached()) {
            Log.d(TAG, "play: not play before loading");
        }
        if (mTsPlayer != null) {
            // Playing directly cancels any pending resume seek.
            isNeedSeek = false;
            mTsPlayer.play();
        }
    }

    public void exitWorkMode() {
        Log.d(TAG, "exitWorkMode");
        mPlayStatus = Constants.Status.PLAYER_STOP;
        // TYPE_UNKNOWN maps to work mode 0. The status is set to stop first, so enterWorkMode
        // stops the player only if DVD mode was toggled.
        enterWorkMode(Constants.Value.TYPE_UNKNOWN);
    }

    public void resetTsPlayer() {
        // The player object is kept so it can be reused; only its state is reset.
        if (mTsPlayer != null) mTsPlayer.reset();
        mPlayStatus = Constants.Status.PLAYER_STOP;
    }

    /**
     * Handles every player event, then passes it to ICallBack listeners; the cases that return
     * early skip those listeners.
     */
    private MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.PositionChanged:
                    if (mMediaType == Constants.Value.TYPE_VIDEO) updateMediaLength();
                    // A call that started while playing pauses on the next position update,
                    // covering calls that begin between updates.
                    if (isBTCalling && mPlayStatus == Constants.Status.PLAYER_PLAYING) {
                        isPausedByCall = true;
                        pause();
                    }
                    // Any pending synthetic end (PLAY_COMPLETED) is cancelled on every position
                    // update, so it fires only if no further update arrives within 500 ms.
                    mHandler.removeMessages(Constants.Message.PLAY_COMPLETED);
                    final float pos = event.getPositionChanged();
                    // Milliseconds left, taken from the fraction played. Example: length 200000 ms
                    // at position 0.9996 gives 80 ms, so after 500 ms without another update
                    // PLAY_COMPLETED sends this listener an EndReached event.
                    long delay = (long) Math.abs((getLength() * (1 - pos)));
                    if (pos > 0.999f && delay < 1000) {
                        Log.d(TAG, "PositionChanged = " + event.getPositionChanged());
                        Log.d(TAG, "delay = " + delay);
                        mHandler.sendEmptyMessageDelayed(Constants.Message.PLAY_COMPLETED, 500);
                    }
                    break;
                // Marks the player completed and the status stopped. If getCurrentTime already
                // advanced the index for this video, playNext is skipped so the list does not move
                // twice.
                case MediaPlayer.Event.EndReached:
                    Log.d(TAG, "EndReached");
                    if (mTsPlayer != null)
                        mTsPlayer.setState(BasePlayer.STATE_COMPLETED);
                    mHandler.removeMessages(Constants.Message.PLAY_COMPLETED);
                    mPlayStatus = Constants.Status.PLAYER_STOP;
                    isPlayCompleted = true;
                    if (isIndexAddOne) {
                        Log.d(TAG, "not playNext");
                        return;
                    }
                    playNext();
                    break;

                case MediaPlayer.Event.Playing:
                    Log.d(TAG, "Playing");
                    if (isFloatingShowing())
                        mIvPP.setImageResource(ResourceUtils.getDrawableId("btn_video_pip_pause_background"));
                    // A pending work-mode change from exitMedia makes Playing ignored: the status
                    // stays stopped, no seek happens and listeners are not told.
                    if (isNeedChangeWorkMode()) {
                        Log.d(TAG, "Playing --> pause()");
                        return;
                    }
                    if (mMediaType == Constants.Value.TYPE_AUDIO) {
                        if (isDvdMode && !Constants.isCDDA) {
                            Log.d(TAG, "Playing: dvd decodeAudio");
                            decodeAudioInfos(getCurrentMedia());
                        }
                    } else if (mMediaType == Constants.Value.TYPE_VIDEO) {
                        String path = getCurrentMedia().getUri().getPath();
                        // Per-file audio track memory: -2 means nothing saved yet, so the current
                        // track is saved; a different saved track is re-applied.
                        int configTrack = mConfigHelper.getAudioTrack(path);
                        int currentTrack = getAudioTrack();
                        Log.d(TAG, "Playing --> currentTrack = " + currentTrack + " -- track = " + configTrack);
                        if (configTrack != -2 && configTrack != currentTrack) {
                            setAudioTrack(configTrack);
                        } else if (configTrack == -2) {
                            mConfigHelper.setAudioTrack(path, currentTrack);
                        }

                    }
                    // The resume seek runs once per item. It counts as finished when the player is
                    // within one second of the target; example: target 60000 ms, reported 59500
                    // ms, difference 500, so it is finished.
                    if (isNeedSeek) {
                        isNeedSeek = false;
                        if (mCurrentTime > 0) {
                            Log.d(TAG, "Playing: seek mCurrentTime = " + mCurrentTime);
                            seek(mCurrentTime);
                            int time = getTime();
                            Log.d(TAG, "Playing: mCurrentTime = " + mCurrentTime + " --- getTime = " + time);
                            if (mCurrentTime - time < 1000)
                                isSeekFinished = true;
                        }
                    }
                    mPlayStatus = Constants.Status.PLAYER_PLAYING;
                    break;

                case MediaPlayer.Event.Paused:
                    Log.d(TAG, "Paused");
                    mPlayStatus = Constants.Status.PLAYER_PAUSE;
                    // exitMedia pauses with this flag set, so the pause caused by leaving ends up
                    // as stop.
                    if (isWaitSetPlayStop) {
                        Log.d(TAG, "Paused --> status=PLAYER_STOP");
                        isWaitSetPlayStop = false;
                        mPlayStatus = Constants.Status.PLAYER_STOP;
                    }
                    if (isFloatingShowing())
                        mIvPP.setImageResource(ResourceUtils.getDrawableId("btn_video_pip_play_background"));
                    break;

                case MediaPlayer.Event.EncounteredError:
                    // The player is reset before any recovery, so each branch below starts from a
                    // clean player.
                    MediaWrapper media = mTsPlayer.getMedia();
                    mTsPlayer.reset();
                    if (media == null) {
                        Log.d(TAG, "EncounteredError: media is null");
                        return;
                    }
                    int tipId = ResourceUtils.getStringId("play_error");
                    String error = MediaRetriever.getPlayName(media) + "  " + getString(tipId);
                    Log.d(TAG, "EncounteredError: " + media.getUri().getPath());
                    if (event instanceof MediaEvent) {
                        int errorType = ((MediaEvent) event).getParam1();
                        // isHWaudioFormat is true for video built with decode option 1 or 2; only
                        // auto mode (0) and audio switch to VLC on PARAM_SWITCH, and they replay
                        // the same item without seeking.
                        boolean isHWaudioFormat = mMediaType == Constants.Value.TYPE_VIDEO && mDecodeOptions != 0;
                        if (errorType == MediaEvent.PARAM_SWITCH && !isHWaudioFormat) {
                            Log.d(TAG, "EncounteredError: SWITCH TO VLCPlayer");
                            isNeedUseVlcPlayer = true;
                            isNeedSeek = false;
                            playCurrentMedia();
                            return;
                        } else if (errorType == MediaEvent.PARAM_HW_ERROR) {
                            Log.d(TAG, "EncounteredError: VLC HW ERROR");
                            // A VLC hardware error asks the UI to rebuild its surface and does
                            // nothing else here.
                            notifyUpdateHandlers(Constants.Message.RESET_VIDEO_SURFACE);
                            return;
                        }
                    }
                    // Errors on a mounted disc simply skip to the next item.
                    if (MediaRetriever.getStorage(media).equals(Constants.DVD_PATH)
                            && new File(Constants.DVD_PATH).exists()) {
                        Log.d(TAG, "EncounteredError:  dvd playNext");
                        playNext();
                        return;
                    }
                    // A vanished file is dropped from the full list. With a screen attached it
                    // either shows a notice or replays the current index; without one only audio
                    // retries. A file that still exists but failed is skipped with playNext.
                    if (!FileUtils.isMediaFileExist(media)) {
                        mMediaList.remove(media);
                        if (mUpdateHandlers.size() != 0) {
                            if (mMediaType == Constants.Value.TYPE_VIDEO) {
                                Log.d(TAG, "EncounteredError: Show RESET_VIDEO_SURFACE Msg");
                                notifyUpdateHandlers(Constants.Message.RESET_VIDEO_SURFACE);
                            }
                            if (mMediaList.isEmpty()) {
                                Log.d(TAG, "EncounteredError: Show NO_MEDIA_NOTICE Msg");
                                notifyUpdateHandlers(Constants.Message.NO_MEDIA_NOTICE);
                            } else if (mPlayList.isEmpty()) {
                                Log.d(TAG, "EncounteredError: Show PLAY_ERROR Msg");
                                notifyUpdateHandlers(Constants.Message.PLAY_ERROR);
                            } else {
                                Log.d(TAG, "EncounteredError: playCurrentMedia");
                                playCurrentMedia();
                            }
                        } else {
                            Log.d(TAG, "EncounteredError: " + error);
                            boolean isAudio = mMediaType == Constants.Value.TYPE_AUDIO && !mPlayList.isEmpty();
                            if (isAudio) playCurrentMedia();
                        }
                    } else {
                        Log.d(TAG, "EncounteredError: playNext");
                        playNext();
                    }
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.d(TAG, "Stopped");
                    mPlayStatus = Constants.Status.PLAYER_STOP;
                    if (isFloatingShowing())
                        mIvPP.setImageResource(ResourceUtils.getDrawableId("btn_video_pip_play_background"));
                    break;
            }
            // Runs for every event that reached the end of the switch.
            for (Iterator<ICallBack> it = mCallbacks.iterator(); it.hasNext(); ) {
                ICallBack ICallBack = it.next();
                ICallBack.onMediaPlayerEvent(event);
            }
        }
    };

    /**
     * These setters do nothing until a player exists; onPlayerInited calls them again once one is
     * built.
     */
    public void setPlayerCallBack(IPlayerCallBack callBack) {
        if (mTsPlayer != null) mTsPlayer.setPlayerCallBack(callBack);
    }

    public void setVideoView(SurfaceView videoView) {
        if (mTsPlayer != null) mTsPlayer.setVideoView(videoView);
    }

    public void setSubtitlesView(SurfaceView subElementView) {
        if (mTsPlayer != null) mTsPlayer.setSubtitlesView(subElementView);
    }

    public void updateVideoSize(int width, int height) {
        if (mTsPlayer != null) mTsPlayer.updateVideoSize(width, height);
    }

    public boolean areViewsAttached() {
        if (mTsPlayer != null) return mTsPlayer.areViewsAttached();
        else return false;
    }

    /**
     * These track calls need an existing player; callers must only use them while playback is set
     * up.
     */
    public int getAudioTracksCount() {
        return mTsPlayer.getAudioTracksCount();
    }

    public int getAudioTrack() {
        return mTsPlayer.getAudioTrack();
    }

    public AudioTrack[] getAudioTracks() {
        return mTsPlayer.getAudioTracks();
    }

    public boolean setAudioTrack(int trackID) {
        // The choice is saved per file before applying it, so the Playing handler re-applies it
        // next time this file plays.
        String currentPath = getCurrentMedia().getUri().getPath();
        mConfigHelper.setAudioTrack(currentPath, trackID);
        return mTsPlayer.setAudioTrack(trackID);
    }

    /**
     * Every remote call here follows one pattern: a dead connection triggers a rebind, other
     * remote errors are printed, and a default is returned (0 here, false for last memory).
     */
    private int getBrakeState() {
        if (mCommonService != null) {
            try {
                return mCommonService.GetBrakeState();
            } catch (DeadObjectException e) {
                bindCommService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public boolean isLastMemory() {
        if (mCommonService != null) {
            try {
                return mCommonService.IsLastMemory();
            } catch (DeadObjectException e) {
                bindCommService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void setupEQ() {
        if (mCommonService != null) {
            try {
                mCommonService.GotoEq();
            } catch (DeadObjectException e) {
                bindCommService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateVolume(boolean isUp) {
        if (mCommonService != null) {
            try {
                if (isUp)
                    mCommonService.VolInc();
                else
                    mCommonService.VolDec();
            } catch (DeadObjectException e) {
                bindCommService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setupVolume() {
        if (mCommonService != null) {
            try {
                mCommonService.TsVolumeShow();
            } catch (DeadObjectException e) {
                bindCommService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendMcuKey(int mcuKey) {
        if (mCommonService != null) {
            try {
                mCommonService.SendMcuKey(mcuKey);
            } catch (DeadObjectException e) {
                bindCommService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mWidth and mHeight are the base window size. The first show uses them as they are; pinch
     * zoom then sizes the window as base times mScalePercent, which starts at 1.2.
     */
    private int mLastX, mLastY, mWidth = 512, mHeight = 300,
            mLastSurWidth, mLastSurHeight, mCurrentSize;
    private float mScalePercent = 1.2f, mLastFactor = 1;
    private View mContentView, mFloatingControlView, mTipsView;
    private FrameLayout mSurfaceFrame;
    private SurfaceView mVideoSurfaceView = null, mSubtitlesSurfaceView = null;
    private TextView mTvTips, mTvLine;
    private WindowManager mWindowManager, mTipsWinManager;
    private GestureDetectorCompat mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private WindowManager.LayoutParams mLayoutParams, mTipsLayoutParams;
    /**
     * isCanResumeFull allows one return to full screen per showing of the floating window.
     */
    private boolean isDoublePointer, isBTCalling, isPausedByCall, isCanResumeFull;


    /**
     * Hides the floating window and, outside DVD mode, tells the external disc player to exit.
     * Without a bound common service it only starts binding and returns, so no mode is entered and
     * mLastMode is not updated.
     */
    public void enterWorkMode(int nMediaMode) {
        hideFloatingWindow();
        if (!isDvdMode)
            sendSDvdPlayerBroadCast("exit");

        if (mCommonService == null) {
            bindCommService();
            return;
        }
        try {
            int oldMode = mCommonService.nGetWorkMode();
            int newMode = -1;
            // Unknown type maps to mode 0; video to 3 and audio to 4, or 2 for both in DVD mode.
            // Any other type leaves -1.
            switch (nMediaMode) {
                case Constants.Value.TYPE_UNKNOWN:
                    newMode = 0;
                    break;
                case Constants.Value.TYPE_VIDEO:
                    newMode = isDvdMode ? 2 : 3;
                    break;
                case Constants.Value.TYPE_AUDIO:
                    newMode = isDvdMode ? 2 : 4;
                    break;
            }
            mCommonService.EnterMode(newMode);
            setNeedChangeWorkMode(false);
            Log.d(TAG, "isDvdMode = " + isDvdMode + " ---- lastMode = " + mLastMode + " ---- oldMode = " + oldMode + " ---- newMode = " + newMode
                    + " ---- new MediaType = " + nMediaMode + " ---- old MediaType = " + getMediaType());

            // The current player is stopped only if something differs (last mode, mode reported by
            // the service, or media type) and either playback is not stopped (PLAYER_STOP) or DVD
            // mode was toggled.
            boolean needChange = (mLastMode != newMode || oldMode != newMode || nMediaMode != getMediaType()) && (mPlayStatus != Constants.Status.PLAYER_STOP || isModeChanged);
            if (needChange) {
                if (mMediaType != Constants.Value.TYPE_UNKNOWN && mTsPlayer != null) {
                    if (isPlaying()) pause();
                    // The position is saved before stopping, so the saved resume point is the one
                    // reached before the mode change.
                    saveData();
                    mTsPlayer.stop();
                    mTsPlayer.reset();
                }
                mPlayStatus = Constants.Status.PLAYER_STOP;

                // Rear display only: leaving mode 3 or 2 ends the rear presentation, and a switch
                // between those two requests a surface reset, which playCurrentMedia performs when
                // it next builds a video player.
                if (Constants.Options.IS_ALLOW_REAR_DISPLAY && Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                    if (mLastMode != newMode && (mLastMode == 3 || mLastMode == 2)) {
                        Log.d(TAG, "enterWorkMode: Send ACTION_EXIT_REAR_PRESENTATION");
                        sendBroadcast(new Intent(Constants.Action.ACTION_EXIT_REAR_PRESENTATION));
                    }

                    if ((mLastMode == 3 && newMode == 2) ||
                            (mLastMode == 2 && newMode == 3)) {
                        Log.d(TAG, "enterWorkMode: isNeedResetSurface = true");
                        isNeedResetSurface = true;
                    }
                }
            }
            mLastMode = newMode;
        } catch (DeadObjectException e) {
            bindCommService();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void initFloatingView() {
        // Builds the floating view tree. Registering the surface callback here is what links
        // surface creation to startPlayback; the subtitle surface is set translucent and drawn as
        // a media overlay above the video.
        mGestureDetector = new GestureDetectorCompat(this, mGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(this, mScaleGestureListener);
        mContentView = View.inflate(this, ResourceUtils.getLayoutId("video_rear_presentation_layout"), null);

        View rootView = mContentView.findViewById(ResourceUtils.getId("root"));
        rootView.setOnTouchListener(mOnTouchListener);
        rootView.setBackgroundResource(ResourceUtils.getDrawableId("floating_window_background"));

        mSurfaceFrame = (FrameLayout) mContentView.findViewById(ResourceUtils.getId("player_surface_root"));
        mVideoSurfaceView = (SurfaceView) mContentView.findViewById(ResourceUtils.getId("player_video_surface"));
        mVideoSurfaceView.getHolder().addCallback(this);
        mSubtitlesSurfaceView = (SurfaceView) mContentView.findViewById(ResourceUtils.getId("player_subtitles_surface"));
        mSubtitlesSurfaceView.setZOrderMediaOverlay(true);
        mSubtitlesSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        mFloatingControlView = mContentView.findViewById(ResourceUtils.getId("floating_control_root"));
        mContentView.findViewById(ResourceUtils.getId("iv_dismiss")).setOnClickListener(this);
        mContentView.findViewById(ResourceUtils.getId("iv_exit_pip")).setOnClickListener(this);
        mContentView.findViewById(ResourceUtils.getId("iv_prev")).setOnClickListener(this);
        mContentView.findViewById(ResourceUtils.getId("iv_next")).setOnClickListener(this);
        mIvPP = (ImageView) mContentView.findViewById(ResourceUtils.getId("iv_pp"));
        mIvPP.setOnClickListener(this);
    }


    public void showFloatingWindow() {
        // Views and layout params are built once and reused; a new build happens only after
        // RESHOW_FLOATING_PIP clears mContentView.
        if (mContentView == null) {
            initFloatingView();

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            mLayoutParams = new WindowManager.LayoutParams();
            mLayoutParams.width = mWidth;
            mLayoutParams.height = mHeight;
            mLayoutParams.x = 0;
            mLayoutParams.y = 0;
            mLayoutParams.gravity = Gravity.NO_GRAVITY;
            mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                mLayoutParams.type = 2037;
            } else {
                mLayoutParams.type = 2005;
            }
        }
        // Adding is skipped when already attached. Each add allows one return to full screen and
        // starts the brake-state polling.
        if (mContentView.getParent() == null) {
            isCanResumeFull = true;
            mWindowManager.addView(mContentView, mLayoutParams);
            mHandler.sendEmptyMessage(Constants.Message.CHECK_FORBID_DRIVING);
        }
    }

    private void hideFloatingWindow() {
        // Detaching playback first pauses the player and removes the delayed play, so nothing
        // plays into a removed surface.
        if (isFloatingShowing()) {
            stopPlayback();
            mWindowManager.removeView(mContentView);
            mHandler.removeMessages(Constants.Message.CHECK_FORBID_DRIVING);
        }
    }

    private void updateFloatingWindow(int changeX, int changeY) {
        // Moves the window by a drag delta; nothing happens while it is hidden.
        if (isFloatingShowing()) {
            mLayoutParams.x = mLayoutParams.x + changeX;
            mLayoutParams.y = mLayoutParams.y + changeY;
            mWindowManager.updateViewLayout(mContentView, mLayoutParams);
        }
    }

    private void updateFloatingSize() {
        if (isFloatingShowing()) {
            // Example: base 512x300 at scale 1.2 gives 614x360, since 614.4 is truncated to 614.
            // The surface is laid out again for the new size before the window is updated.
            mLayoutParams.width = (int) (mWidth * mScalePercent);
            mLayoutParams.height = (int) (mHeight * mScalePercent);
            changeSurfaceLayout();
            mWindowManager.updateViewLayout(mContentView, mLayoutParams);
        }
    }

    private boolean isFloatingShowing() {
        return mContentView != null && mContentView.getParent() != null;
    }

    private void resumeFullScreen() {
        // Runs once per showing, so a double tap and the exit button together cannot start the
        // activity twice. The activity depends on DVD mode.
        if (isCanResumeFull) {
            isCanResumeFull = false;
            hideFloatingWindow();
            String activityName = isDvdMode ? "com.ts.dvdplayer.dvd.DVDVideoActivity" : "com.ts.dvdplayer.USBActivity";
            Intent resumeFullIntent = new Intent();
            resumeFullIntent.setComponent(new ComponentName(this, activityName));
            resumeFullIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(resumeFullIntent);
        }
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap toggles the controls; shown controls hide again after 3 seconds, and the play
            // button icon is refreshed to match the player.
            if (mFloatingControlView.getVisibility() != View.VISIBLE) {
                mFloatingControlView.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, 3000);
            } else {
                mFloatingControlView.setVisibility(View.INVISIBLE);
                mHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
            }
            int resId = isPlaying() ?
                    ResourceUtils.getDrawableId("btn_video_pip_pause_background") :
                    ResourceUtils.getDrawableId("btn_video_pip_play_background");
            mIvPP.setImageResource(resId);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            resumeFullScreen();
            return true;
        }
    };

    @Override
    public void onClick(View v) {
        // Each button restarts the 3 second auto-hide of the controls, except dismiss and exit,
        // which close the window.
        if (v.getId() == ResourceUtils.getId("iv_dismiss")) {
            hideFloatingWindow();

        } else if (v.getId() == ResourceUtils.getId("iv_exit_pip")) {
            resumeFullScreen();

        } else if (v.getId() == ResourceUtils.getId("iv_pp")) {
            playPause();
            mHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
            mHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, 3000);
        } else if (v.getId() == ResourceUtils.getId("iv_prev")) {
            playPre();
            mHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
            mHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, 3000);
        } else if (v.getId() == ResourceUtils.getId("iv_next")) {
            playNext();
            mHandler.removeMessages(Constants.Message.FADE_OUT_OVERLAY);
            mHandler.sendEmptyMessageDelayed(Constants.Message.FADE_OUT_OVERLAY, 3000);
        }
    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale grows by the change in factor since the last callback and is clamped
            // between 0.7 and 1.7. Example: scale 1.2, previous factor 1.0, new factor 1.1 gives
            // 1.3. mLastFactor is set back to 1 when the finger lifts.
            float factor = detector.getScaleFactor();
            if (factor == mLastFactor) return super.onScale(detector);
            mScalePercent = mScalePercent + factor - mLastFactor;
            mLastFactor = factor;

            if (mScalePercent < 0.7f) {
                mScalePercent = 0.7f;
            } else if (mScalePercent >= 1.7f) {
                mScalePercent = 1.7f;
            }
            updateFloatingSize();
            return super.onScale(detector);
        }
    };

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both detectors see every event before drag handling; true is returned so the window
            // keeps receiving the gesture.
            mGestureDetector.onTouchEvent(event);
            mScaleGestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = (int) event.getRawX();
                    mLastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 2) isDoublePointer = true;
                    int currentX = (int) event.getRawX();
                    int currentY = (int) event.getRawY();
                    int changeX = currentX - mLastX;
                    int changeY = currentY - mLastY;
                    mLastX = currentX;
                    mLastY = currentY;
                    // The window moves only when both deltas are non-zero and no second finger was
                    // seen during this gesture; example: a purely horizontal move with dy 0 does
                    // not move it.
                    if (Math.abs(changeX) > 0 && Math.abs(changeY) > 0 && !isDoublePointer)
                        updateFloatingWindow(changeX, changeY);
                    break;
                case MotionEvent.ACTION_UP:
                    isDoublePointer = false;
                    mLastFactor = 1f;
                    break;
            }
            return true;
        }
    };

    private void startPlayback() {
        // Makes this service the listener so onPlayerInited attaches the floating surfaces;
        // playback is started only if no surfaces are attached yet.
        setOnPlayerInitedListener(this);
        if (!areViewsAttached()) {
            Log.d(TAG, "attachViews");
            playCurrentMedia();
        }
    }

    private void stopPlayback() {
        // Also clears the player callback and the listener, so size changes and player rebuilds
        // stop reaching the floating window.
        if (isPlaying()) pause();
        Log.d(TAG, "detachViews");
        setPlayerCallBack(null);
        removePostPlay();
        setOnPlayerInitedListener(null);
    }

    @Override
    public void onPlayerInited() {
        // Cached sizes are cleared so the next size callbacks are never skipped by the equality
        // checks below.
        mVideoWidth = 0;
        mVideoHeight = 0;
        mLastSurWidth = 0;
        mLastSurHeight = 0;
        if (!areViewsAttached()) {
            setVideoView(mVideoSurfaceView);
            setSubtitlesView(mSubtitlesSurfaceView);
            setPlayerCallBack(this);
            changeSurfaceLayout();
        }
    }

    @Override
    public void onReleaseViews() {
        if (areViewsAttached()) {
            Log.d(TAG, "onReleaseViews: ");
            setPlayerCallBack(null);
        }
    }

    @Override
    public void onVideoSizeChange(int width, int height) {
        // Repeated sizes are ignored. For the hardware player the visible size is taken to be the
        // full video size.
        if (mVideoWidth == width && mVideoHeight == height)
            return;

        Log.d(TAG, "onVideoSizeChange: width = " + width + " , height = " + height);
        mVideoWidth = width;
        mVideoHeight = height;
        mLastSurWidth = width;
        mLastSurHeight = height;
        changeVideoSurfaceLayout();
    }

    @Override
    public void onNewVideoLayout(int width, int height, int visibleW, int visibleH) {
        if (mVideoWidth == width && mVideoHeight == height && mLastSurWidth == visibleW && mLastSurHeight == visibleH)
            return;

        Log.d(TAG, "onNewVideoLayout: width = " + width + " , height = " + height);
        mVideoWidth = width;
        mVideoHeight = height;
        mLastSurWidth = visibleW;
        mLastSurHeight = visibleH;
        changeVlcSurfaceLayout();
    }

    private void changeSurfaceLayout() {
        // VideoPlayer gets the hardware layout; any other player, VLC included, gets the VLC
        // layout.
        if (isHardwareAccelerate()) {
            changeVideoSurfaceLayout();
        } else {
            changeVlcSurfaceLayout();
        }
    }

    private void changeVideoSurfaceLayout() {
        // Returns while sizes are unknown. The window keeps a 2 px margin per side. Example:
        // window 614x360 gives 610x356; video 1920x1080 gives a ratio of max(3.147, 3.034) =
        // 3.147, so the frame becomes about 610x343.
        if (mVideoWidth * mVideoHeight == 0 || mLastSurWidth * mLastSurHeight == 0) return;

        double width = mLayoutParams.width - 4;
        double height = mLayoutParams.height - 4;
        if (mCurrentSize == SURFACE_BEST_FIT) {
            double max = Math.max(mVideoWidth / width, mVideoHeight / height);
            width = mVideoWidth / max;
            height = mVideoHeight / max;
        }
        updateSurfaceParams(width, height);
    }

    private void changeVlcSurfaceLayout() {
        // The player is told the area first. Best fit compares aspect ratios; example: 610x356
        // gives 1.713, less than 1920/1080 = 1.778, so the height becomes 610 / 1.778 ≈ 343.
        int width = mLayoutParams.width - 4;
        int height = mLayoutParams.height - 4;
        updateVideoSize(width, height);
        double dw = width;
        double dh = height;
        double isw = (double) mLastSurWidth / mLastSurHeight;
        double sw = dw / dh;
        if (mCurrentSize == SURFACE_BEST_FIT) {
            if (sw < isw) {
                dh = dw / isw;
            } else {
                dw = dh * isw;
            }
        }

        updateSurfaceParams(dw, dh);
    }

    private void updateSurfaceParams(double width, double height) {
        ViewGroup.LayoutParams lp = mVideoSurfaceView.getLayoutParams();
        // The surfaces are scaled by video size over visible size, so only the visible part fills
        // the frame, rounded up while the frame is rounded down. Example: video 1920, visible
        // 1920, width 610 gives a surface and frame of 610.
        lp.width = (int) Math.ceil(mVideoWidth * width / mLastSurWidth);
        lp.height = (int) Math.ceil(mVideoHeight * height / mLastSurHeight);
        mVideoSurfaceView.setLayoutParams(lp);
        mSubtitlesSurfaceView.setLayoutParams(lp);

        ViewGroup.LayoutParams surfaceParams = mSurfaceFrame.getLayoutParams();
        surfaceParams.width = (int) Math.floor(width);
        surfaceParams.height = (int) Math.floor(height);
        mSurfaceFrame.setLayoutParams(surfaceParams);
        mVideoSurfaceView.invalidate();
        mSubtitlesSurfaceView.invalidate();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The pending RESHOW_FLOATING_PIP fallback is cancelled, since the re-created surface
        // arrived.
        Log.d(TAG, "surfaceCreated: startPlayback");
        mHandler.removeMessages(Constants.Message.RESHOW_FLOATING_PIP);
        startPlayback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        mHandler.removeMessages(Constants.Message.RESHOW_FLOATING_PIP);
    }

    public void resetCurrentInfos() {
        Log.d(TAG, "resetCurrentInfos: reset index & time & path");
        mCurrentIndex = 0;
        mCurrentTime = 0;
        mCurrentPath = "";
    }

    private void saveDvdConfig() {
        // Without last-memory the disc starts over in audio at the first item; repeat and random
        // are always reset for the disc.
        if (!isLastMemory()) {
            Log.d(TAG, "saveDvdConfig: not memory for dvd");
            resetCurrentInfos();
            mMediaType = Constants.Value.TYPE_AUDIO;
        }
        mConfigHelper.setCurrentInfos(mCurrentIndex, mCurrentTime, mCurrentPath);
        mConfigHelper.setRepeatMode(Constants.Value.REPEAT_ALL);
        mConfigHelper.setRandomMode(Constants.Value.RANDOM_NONE);
        mConfigHelper.saveDvdMediaType(mMediaType);
    }

    /**
     * When the current storage was ejected, outside DVD mode and with media left, the default
     * storage is played from its first item and the new position is saved. With no screen
     * attached, audio is prepared but not started. Then, if a screen exists, it gets a loading,
     * no-media or unmounted notice.
     */
    private void sendUnmountedMsg(boolean isAnotherStorage, String path) {
        if (!isAnotherStorage && !mMediaList.isEmpty() && !isDvdMode()) {
            String defaultStorage = mMediaList.getDefaultStorage();
            mPlayList = mMediaList.getPlayList(defaultStorage);
            Log.d(TAG, "sendUnmountedMsg: getDefaultStorage = " + defaultStorage);
            Log.d(TAG, "sendUnmountedMsg: mPlayList = " + (mPlayList == null));
            resetCurrentInfos();
            mCurrentPath = getCurrentMedia().getUri().getPath();
            mConfigHelper.setCurrentInfos(mCurrentIndex, mCurrentTime, mCurrentPath);
            clearAllMode();
            if (mMediaType == Constants.Value.TYPE_AUDIO && mUpdateHandlers.isEmpty()) {
                setAllowStartPlay(false);
                playCurrentMedia();
            }
        }

        if (mUpdateHandlers.size() == 0 || isDvdMode()) return;

        if (mMediaList.isEmpty()) {
            int scanSize = mMediaLibrary.getScanPaths().size();
            Log.d(TAG, "sendUnmountedMsg: MediaLibrary ScanPath Size = " + scanSize);
            // No media and either nothing left to scan or only internal (and disc) roots finished
            // gives a no-media notice; otherwise the UI waits with loading and the next scan
            // result starts playback.
            if (scanSize == 0 || shouldShowNoMedia()) {
                Log.d(TAG, "sendUnmountedMsg: Send NO_MEDIA_NOTICE Msg ");
                notifyUpdateHandlers(Constants.Message.NO_MEDIA_NOTICE);
            } else {
                Log.d(TAG, "sendUnmountedMsg: Send SHOW_LOADING Msg");
                setStartPlay(true);
                notifyUpdateHandlers(Constants.Message.SHOW_LOADING);
            }

            if (mMediaType == Constants.Value.TYPE_VIDEO) {
                Log.d(TAG, "sendUnmountedMsg: Send RESET_VIDEO_SURFACE Msg");
                notifyUpdateHandlers(Constants.Message.RESET_VIDEO_SURFACE);
            }
        } else {
            Log.d(TAG, "sendUnmountedMsg: Send SHOW_UNMOUNTED_NOTICE Msg");
            sendMsg(isAnotherStorage, path);
        }
    }

    private boolean shouldShowNoMedia() {
        Log.d(TAG, "shouldShowNoMedia size = " + mScanFinishPaths.size());
        // True when only the internal root has been scanned, or the internal and disc roots
        // outside DVD mode, meaning no removable storage remains.
        if (mScanFinishPaths.size() == 1 && mScanFinishPaths.contains(Constants.INTERNAL_PATH)) {
            Log.d(TAG, "shouldShowNoMedia: only contain INTERNAL_PATH");
            return true;

        } else if (mScanFinishPaths.size() == 2 && mScanFinishPaths.contains(Constants.INTERNAL_PATH) &&
                mScanFinishPaths.contains(Constants.DVD_PATH) && !isDvdMode()) {
            Log.d(TAG, "shouldShowNoMedia: contain INTERNAL_PATH & DVD_PATH , Not dvdMode");
            return true;
        }
        return false;
    }

    private void sendMsg(boolean isAnotherStorage, String path) {
        Message msg = new Message();
        msg.what = Constants.Message.SHOW_UNMOUNTED_NOTICE;
        msg.obj = path;
        // arg1 tells the UI whether the ejected root was another storage (1) or the one being
        // played (0).
        msg.arg1 = isAnotherStorage ? 1 : 0;
        notifyUpdateHandlers(msg);
    }

    private boolean hasMedia() {
        return mTsPlayer != null && mTsPlayer.hasMedia();
    }

    public boolean canWriteStorage() {
        return ContextCompat.checkSelfPermission(DVDApplication.getAppContext(),
                "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    private BroadcastReceiver mMountedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // While ACC is marked closed by mediaTask, storage broadcasts are ignored entirely.
            if (isAccClosed) return;
            String action = intent.getAction();
            String path = intent.getData().getPath();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                Log.d(TAG, "插入设备 path = " + path);
                DVDApplication.addPath(path);
                // The disc root is registered in the path list but never scanned or announced from
                // here.
                if (path.equalsIgnoreCase(Constants.DVD_PATH)) return;
                Message msg = new Message();
                msg.what = Constants.Message.UPDATE_MOUNTED_STORAGE;
                msg.obj = path;
                notifyUpdateHandlers(msg);
                // During a full scan the full scan is restarted to include the new root; during a
                // single scan the root is only queued.
                if (mMediaLibrary.isWorking()) {
                    if (mMediaLibrary.isScaningAll()) {
                        Log.d(TAG, "MOUNTED: scanAllPaths");
                        scanAllPaths();
                    } else {
                        Log.d(TAG, "MOUNTED: add path = " + path);
                        mMediaLibrary.getScanPaths().add(path);
                    }
                } else {
                    Log.d(TAG, "Scan Not Working");
                    // Within the first 30 seconds of uptime the root is only queued, so it is
                    // scanned with the others later; after that it is scanned at once.
                    if (SystemClock.uptimeMillis() < 30000) {
                        Log.d(TAG, "MOUNTED: add path = " + path);
                        mMediaLibrary.getScanPaths().add(path);
                    } else {
                        Log.d(TAG, "MOUNTED: scan path = " + path);
                        mMediaLibrary.scanPath(path);
                    }
                    if (mMediaType == Constants.Value.TYPE_UNKNOWN) {
                        Log.d(TAG, "MOUNTED: TYPE_UNKNOWN");
                        return;
                    }
                    // With a type chosen and no media yet, the next scan result starts playback
                    // and the UI shows loading meanwhile.
                    if (mMediaList.isEmpty() && !isDvdMode()) {
                        Log.d(TAG, "MOUNTED: Send SHOW_LOADING Msg");
                        setStartPlay(true);
                        notifyUpdateHandlers(Constants.Message.SHOW_LOADING);
                    }
                }
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {

                // On API M each eject arrives twice: the first adds the path and is handled, the
                // second finds it, removes it and returns.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && mUnmountedPaths.contains(path)) {
                    mUnmountedPaths.remove(path);
                    return;
                }

                Log.d(TAG, "拔出设备 path = " + path);
                mUnmountedPaths.add(path);
                DVDApplication.removePath(path);

                if (isScanWorking()) {
                    // Stopping the scanner only when it is on this root leaves other queued roots
                    // to it; the root is also taken off the queue.
                    boolean isScanningPath = path.equals(mMediaLibrary.getScanningPath());
                    if (isScanningPath) {
                        Log.d(TAG, "EJECT: mMediaLibrary.stop()");
                        mMediaLibrary.stop();
                    }
                    if (mScanFinishPaths.contains(path)) {
                        mScanFinishPaths.remove(path);
                        Log.d(TAG, "EJECT: mScanFinishPaths eject path =" + path);
                    } else if (isScanningPath) {
                        // The path was being scanned, so UPDATE_LIST will throw away whatever it
                        // returns for it. A path that was only queued is taken off the queue below
                        // and returns nothing.
                        isScanningPathEjected = true;
                        Log.d(TAG, "EJECT: isScanningPathEjected set true");
                    }
                    mMediaLibrary.getScanPaths().remove(path);
                } else {
                    Log.d(TAG, "EJECT: remove scan path = " + path);
                    mScanFinishPaths.remove(path);
                    mMediaLibrary.getScanPaths().remove(path);
                }

                mCurrentPath = (mCurrentPath == null) ? "" : mCurrentPath;
                // True when the current item is not under the ejected root. The trailing slash
                // keeps /mnt/usb2/a.mp3 from matching an eject of /mnt/usb.
                boolean anotherSDevice = (!mCurrentPath.startsWith(path + "/"));
                boolean needMessage = !path.equalsIgnoreCase(Constants.DVD_PATH);

                // A saved second position on this root falls back to defaults unless last-memory
                // is on.
                if (mConfigHelper.getAnotherPath().startsWith(path + "/")) {
                    if (!isLastMemory()) mConfigHelper.setAnotherDefaultInfos();
                }

                // The current storage went away: random is turned off, the position is saved
                // (reset unless last-memory, or the disc config), the rear presentation ends, any
                // delayed play is dropped and the player is reset.
                if (!anotherSDevice) {
                    clearAllMode();
                    if (needMessage) {
                        if (!isLastMemory()) resetCurrentInfos();
                        mConfigHelper.setCurrentInfos(mCurrentIndex, mCurrentTime, mCurrentPath);
                    } else {
                        saveDvdConfig();
                    }
                    sendBroadcast(new Intent(Constants.Action.ACTION_EXIT_REAR_PRESENTATION));
                    mHandler.removeCallbacks(mPlayRunnable);
                    resetTsPlayer();
                } else if (!needMessage) {
                    // Ejecting the disc while another storage plays resets the disc's saved
                    // config, fully without last-memory, otherwise only its mode.
                    if (!isLastMemory()) {
                        mConfigHelper.resetDvdConfig();
                    } else {
                        mConfigHelper.resetDvdMode();
                    }
                }
                // removeMedias returns the removed items, which the background task below deletes
                // from the database and bitmap cache.
                final List<MediaWrapper> list = mMediaList.removeMedias(path);
                Log.d(TAG, "remove list size = " + list.size());
                if (!anotherSDevice && isFloatingShowing()) {
                    hideFloatingWindow();
                }

                if (needMessage) {
                    sendUnmountedMsg(anotherSDevice, path);
                } else {
                    sendBroadcast(new Intent(Constants.Action.ACTION_DVD_UNMOUNTED));
                }

                DVDApplication.runBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Items are deleted one by one with a 1 ms sleep between them; an
                            // interrupt stops the loop early.
                            for (MediaWrapper wrapper : list) {
                                MediaDatabase.getInstance().removeMediaWrapper(wrapper);
                                BitmapCache.getInstance().removeBitmapFromCache(wrapper.getLocation());
                                Thread.sleep(1);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    };

    private void exitMedia(boolean sendStop) {
        // Saves the position, marks a pending work-mode change and sets the status to stop. Until
        // enterWorkMode or updateWorkMode clears that mark, Playing events are ignored. A playing
        // item ends as stopped through isWaitSetPlayStop.
        Log.d(TAG, "exitMedia");
        if (sendStop) {
            sendSDvdPlayerBroadCast("exit");
        }

        if (mMediaType != Constants.Value.TYPE_UNKNOWN) {
            if (hasMedia()) {
                if (isPlaying()) {
                    isWaitSetPlayStop = true;
                    pause();
                }
                mConfigHelper.setCurrentInfos(mCurrentIndex, mCurrentTime, mCurrentPath);
            }

            setNeedChangeWorkMode(true);
            mPlayStatus = Constants.Status.PLAYER_STOP;
            sendBroadcast(new Intent(Constants.Action.ACTION_EXIT_REAR_PRESENTATION));
            hideFloatingWindow();
            Log.d(TAG, "exitMedia:PLAYER_STOP");
        }
    }


    private BroadcastReceiver mDvdCheckReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.Action.ACTION_DVD_SCAN_STATUS.equals(intent.getAction())) {
                // Local playback outside DVD mode is paused; the external disc player is sent into
                // its box if the disc is scanned, otherwise a disc scan starts without the
                // scan-end broadcast.
                if (!isDvdMode() && isPlaying()) {
                    Log.d(TAG, "ACTION_DVD_SCAN_STATUS: pause");
                    pause();
                }
                if (isScanFinished(Constants.DVD_PATH)) {
                    Log.d(TAG, "ACTION_DVD_SCAN_STATUS: Send ACTION_ENTER_DVD_BOX To SDVDPlayer");
                    sendBroadcastToSDVDPlayer(Constants.Action.ACTION_ENTER_DVD_BOX);
                } else {
                    Log.d(TAG, "ACTION_DVD_SCAN_STATUS: scanDvdPath");
                    scanDvdPath(false);
                }
            } else if (Constants.Action.ACTION_GET_MEDIA_AUTHOR.equals(intent.getAction())) {
                // The same name string answers both query actions; only the first reply is limited
                // to the external disc player's package.
                String infor = "MEDIAVENDOR" + "_" + Constants.Options.UI_AUTHOR + "_" + Constants.Options.CODE_AUTHOR;
                Intent i = new Intent(Constants.Action.ACTION_MEDIA_AUTHOR);
                i.setPackage("com.android.sdvdplayer");
                i.putExtra("author", infor);
                sendBroadcast(i);
            } else if (Constants.Action.TS_GET_AUTHOR_INFO.equals(intent.getAction())) {
                String infor = "MEDIAVENDOR" + "_" + Constants.Options.UI_AUTHOR + "_" + Constants.Options.CODE_AUTHOR;
                Intent i = new Intent(Constants.Action.TS_AUTHOR_INFO);
                i.putExtra("author", infor);
                sendBroadcast(i);
            } else if (intent.getAction().equalsIgnoreCase(Constants.Action.ACTION_EXIT_MEDIA)) {
                Log.d(TAG, "ACTION_EXIT_MEDIA");
                exitMedia(false);
            }

        }
    };

    /**
     * Same mode mapping as enterWorkMode, but it neither hides the window nor stops the player; it
     * enters the mode, clears the pending change, reloads data for the type and stores it. Any
     * exception is only logged.
     */
    public void updateWorkMode(int mediaType) {
        Log.d(TAG, "updateWorkMode: ");
        if (mCommonService == null) {
            bindCommService();
            return;
        }
        try {
            int mode = -1;
            switch (mediaType) {
                case Constants.Value.TYPE_UNKNOWN:
                    mode = 0;
                    break;
                case Constants.Value.TYPE_VIDEO:
                    mode = isDvdMode ? 2 : 3;
                    break;
                case Constants.Value.TYPE_AUDIO:
                    mode = isDvdMode ? 2 : 4;
                    break;
            }

            Log.d(TAG, "updateWorkMode: lastMode = " + mLastMode + " ---- newMode = " + mode
                    + " ---- old MediaType = " + mMediaType + " ---- new MediaType = " + mediaType);
            mCommonService.EnterMode(mode);
            setNeedChangeWorkMode(false);
            mLastMode = mode;
            initData(mediaType);
            mMediaType = mediaType;
        } catch (Exception e) {
            Log.d(TAG, "updateWorkMode: error");
        }

    }

    public boolean isNeedChangeWorkMode() {
        return isNeedChangeWorkMode;
    }

    private void setNeedChangeWorkMode(boolean isNeed) {
        this.isNeedChangeWorkMode = isNeed;
    }

    private boolean isDVDControl() {
        // True when DVD mode is on and the current item lives on the disc root; local media keys
        // then act on this player instead of being forwarded.
        MediaWrapper media = getCurrentMedia();
        return isDvdMode && media != null && Constants.DVD_PATH.equals(MediaRetriever.getStorage(media));
    }

    /**
     * Returns 1 when the key was handled or consumed and 0 for keys it does not handle. In work
     * mode 2 most keys go to the external disc player unless isDVDControl; otherwise they act
     * locally. A remote error is printed and still returns 1.
     */
    private int dealMediaKey(int keyCode) {
        Log.d(TAG, "dealMediaKey code = " + keyCode);
        try {
            switch (keyCode) {
                case KeyDef.PKEY_NEXT:
                case KeyDef.RKEY_NEXT:
                case KeyDef.EKEY_TUNINC:
                case KeyDef.SKEY_SEEKUP_1:
                case KeyDef.SKEY_CHUP_1:
                    if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                        if (isDVDControl()) {
                            playNext();
                        } else {
                            sendSDvdPlayerBroadCast("next");
                        }
                    } else {
                        playNext();
                    }
                    return 1;

                case KeyDef.PKEY_PRE:
                case KeyDef.RKEY_PRE:
                case KeyDef.EKEY_TUNDEC:
                case KeyDef.SKEY_SEEKDN_1:
                case KeyDef.SKEY_CHDN_1:
                    if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                        if (isDVDControl()) {
                            playPre();
                        } else {
                            sendSDvdPlayerBroadCast("prev");
                        }
                    } else {
                        playPre();
                    }
                    return 1;

                case KeyDef.PKEY_FF:
                // Fast forward and rewind are only forwarded in mode 2; elsewhere they are
                // consumed with no effect.
                case KeyDef.RKEY_FF:
                    if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                        sendSDvdPlayerBroadCast("ff");
                    }
                    return 1;

                case KeyDef.PKEY_FR:
                case KeyDef.RKEY_FR:
                    if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                        sendSDvdPlayerBroadCast("fr");
                    }
                    return 1;

                case KeyDef.PKEY_MEDIA_PP:
                case KeyDef.RKEY_MEDIA_PP:
                case KeyDef.SKEY_PP_1:
                    if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                        if (isDVDControl()) {
                            playPause();
                        } else {
                            sendSDvdPlayerBroadCast("playpause");
                        }
                    } else {
                        playPause();
                    }
                    return 1;

                case KeyDef.PKEY_MEDIA_RDM:
                case KeyDef.RKEY_MEDIA_RDM:
                    // Random mode is only toggled for audio with a loaded item; repeat needs only
                    // a loaded item.
                    if (hasMedia() && mMediaType == Constants.Value.TYPE_AUDIO) {
                        toggleRandomMode();
                        notifyUpdateHandlers(Constants.Message.UPDATE_REPEAT_RANDOM_ICON);
                    }
                    return 1;

                case KeyDef.PKEY_MEDIA_RPT:
                case KeyDef.RKEY_MEDIA_RPT:
                    if (hasMedia()) {
                        toggleRepeatMode();
                        notifyUpdateHandlers(Constants.Message.UPDATE_REPEAT_RANDOM_ICON);
                    }
                    return 1;

                case KeyDef.PKEY_PLAY:
                    if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                        if (isDVDControl()) {
                            play();
                        } else {
                            sendSDvdPlayerBroadCast("play");
                        }
                    } else {
                        play();
                    }
                    return 1;

                case KeyDef.PKEY_PAUSE:
                    if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                        if (isDVDControl()) {
                            pause();
                        } else {
                            sendSDvdPlayerBroadCast("pause");
                        }
                    } else {
                        pause();
                    }
                    return 1;

                case KeyDef.RKEY_0:
                case KeyDef.RKEY_1:
                case KeyDef.RKEY_2:
                case KeyDef.RKEY_3:
                case KeyDef.RKEY_4:
                case KeyDef.RKEY_5:
                case KeyDef.RKEY_6:
                case KeyDef.RKEY_7:
                case KeyDef.RKEY_8:
                case KeyDef.RKEY_9:
                    // number keys: the digit is the offset from RKEY_0
                    Message.obtain(mHandler, Constants.Message.SHOW_TIPS_FLOATING, keyCode - KeyDef.RKEY_0).sendToTarget();
                    return 1;

                case KeyDef.PKEY_ENT:
                case KeyDef.RKEY_ENTER:
                    // While digits are being entered, Enter hides the window at once, and hiding
                    // plays the entered number.
                    if (isTipsFloatingShowing()) {
                        mHandler.removeMessages(Constants.Message.HIDE_TIPS_FLOATING);
                        mHandler.sendEmptyMessage(Constants.Message.HIDE_TIPS_FLOATING);
                    } else if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                        if (isDVDControl()) {
                            playPause();
                        } else {
                            sendSDvdPlayerBroadCast("playpause");
                        }
                    } else {
                        playPause();
                    }
                    return 1;

                case KeyDef.RKEY_MEDIA_ANGLE:
                    // Angle, audio channel and menu are only for the external disc player in mode
                    // 2, and are consumed otherwise.
                    if (mCommonService != null && mCommonService.nGetWorkMode() == 2 && !isDVDControl()) {
                        sendSDvdPlayerBroadCast("angle");
                    }
                    return 1;

                case KeyDef.PKEY_AUDIO:
                case KeyDef.RKEY_MEDIA_AUDIO:
                    if (mCommonService != null && mCommonService.nGetWorkMode() == 2 && !isDVDControl()) {
                        sendSDvdPlayerBroadCast("audiochannel");
                    }
                    return 1;

                case KeyDef.RKEY_MEDIA_MENU:
                    if (mCommonService != null && mCommonService.nGetWorkMode() == 2 && !isDVDControl()) {
                        sendSDvdPlayerBroadCast("menu");
                    }
                    return 1;

                default:
                    return 0;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    private void sendSDvdPlayerBroadCast(String string) {
        Log.d(TAG, "sendSDvdPlayerBroadCast: string = " + string);
        Intent intent = new Intent("com.android.sdvdplayer.control");
        intent.setPackage("com.android.sdvdplayer");
        intent.putExtra("control", string);
        sendBroadcast(intent);
    }

    private ImageView mIvPP;
    private int mTipsIndex;

    private void dealBTCall(int btCallState) {
        // State 1 pauses a playing item and remembers it; state 0 resumes only an item paused by
        // the call that is still paused, so a manual pause during the call is kept. Other values
        // are ignored.
        switch (btCallState) {
            case 0:
                isBTCalling = false;
                if (isPausedByCall && mPlayStatus == Constants.Status.PLAYER_PAUSE) {
                    play();
                }
                isPausedByCall = false;
                break;

            case 1:
                isBTCalling = true;
                if (mPlayStatus == Constants.Status.PLAYER_PLAYING) {
                    pause();
                    isPausedByCall = true;
                }
                break;
        }
    }

    private void initTipsView() {
        mTipsView = View.inflate(this, ResourceUtils.getLayoutId("tips_floating_layout"), null);
        mTvTips = (TextView) mTipsView.findViewById(ResourceUtils.getId("tv_tips"));
        mTvLine = (TextView) mTipsView.findViewById(ResourceUtils.getId("tv_line"));
    }

    private void showTipsFloating() {
        // The tips window is a fixed 120x70 box near the top right, built once and re-added on
        // each show.
        if (mTipsView == null) {
            initTipsView();
            mTipsWinManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            mTipsLayoutParams = new WindowManager.LayoutParams();
            mTipsLayoutParams.width = 120;
            mTipsLayoutParams.height = 70;
            mTipsLayoutParams.x = 30;
            mTipsLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            mTipsLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                mTipsLayoutParams.type = 2037;
            } else {
                mTipsLayoutParams.type = 2005;
            }
        }
        if (mTipsView.getParent() == null) {
            mTipsWinManager.addView(mTipsView, mTipsLayoutParams);
            mHandler.sendEmptyMessageDelayed(Constants.Message.TIPS_LINE_ANIMATION, 500);
        }
    }

    private boolean isTipsFloatingShowing() {
        return mTipsView != null && mTipsView.getParent() != null;
    }

    private void hideTipsFloating() {
        if (isTipsFloatingShowing()) {
            mTvTips.setText("");
            mTipsWinManager.removeView(mTipsView);
            mHandler.removeMessages(Constants.Message.TIPS_LINE_ANIMATION);
            dealTipsIndex(mTipsIndex);
        }
    }

    private void dealTipsKey(int keyNum) {
        // Up to five digits are kept; example: keys 1 then 2 show "12" and set the index to 12.
        // Each digit up to the fourth restarts a 2 second hide timer; the fifth stops the blinking
        // cursor and leaves the timer set by the fourth running.
        if (mTvTips != null && mTvTips.length() < 5) {
            String tipsNum = mTvTips.getText().toString() + keyNum;
            mTvTips.setText(tipsNum);
            mTipsIndex = Integer.parseInt(tipsNum);
            if (tipsNum.length() == 5) {
                mTvLine.setVisibility(View.INVISIBLE);
                mHandler.removeMessages(Constants.Message.TIPS_LINE_ANIMATION);
            } else {
                mHandler.removeMessages(Constants.Message.HIDE_TIPS_FLOATING);
                mHandler.sendEmptyMessageDelayed(Constants.Message.HIDE_TIPS_FLOATING, 2000);
            }
        }
    }

    /**
     * The entered number is one-based; in mode 2 without disc control it is sent to the external
     * player as playId, otherwise played locally. Any exception is ignored.
     */
    private void dealTipsIndex(int index) {
        try {
            if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                if (isDVDControl()) {
                    playTipsIndex(index);
                } else {
                    Log.d(TAG, "sendSDvdPlayerBroadCast: string = playId");
                    Intent intent = new Intent("com.android.sdvdplayer.control");
                    intent.setPackage("com.android.sdvdplayer");
                    intent.putExtra("control", "playId");
                    intent.putExtra("index", index);
                    sendBroadcast(intent);
                }
            } else {
                playTipsIndex(index);
            }
        } catch (Exception e) {

        }
    }

    private void playTipsIndex(int index) {
        // Example: 12 with 10 items is ignored, as is 0; 3 selects index 2 and plays it from the
        // start.
        if (index > 0 && mPlayList != null && index <= mPlayList.size()) {
            setCurrentIndex(index - 1);
            playCurrentMedia();
        }
    }

    /**
     * Remote entry point; getService lets in-process clients reach the service object directly.
     */
    public class AIDLBinder extends ITsPlayerService.Stub {

        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }

        @Override
        public void enterMedia(int type) throws RemoteException {
            // Only type 0 is handled, as a full exit that also tells the external disc player to
            // exit.
            if (type == 0) {
                Log.d(TAG, "enterMedia");
                exitMedia(true);
            }
        }

        @Override
        public int getMediaDevice() throws RemoteException {
            // Reports the disc for either type in DVD mode, otherwise USB for video and SD for
            // audio. No type gives DEVICE_NONE.
            switch (MediaPlayerService.this.getMediaType()) {
                case Constants.Value.TYPE_VIDEO:
                    return !isDvdMode ? Constants.Value.DEVICE_USB : Constants.Value.DEVICE_DISC;
                case Constants.Value.TYPE_AUDIO:
                    return !isDvdMode ? Constants.Value.DEVICE_SD : Constants.Value.DEVICE_DISC;
                default:
                    return Constants.Value.DEVICE_NONE;
            }
        }

        @Override
        public void playByPath(String path) throws RemoteException {
            // A new wrapper is built for the path; setCurrentMedia looks it up with indexOf, so
            // the index changes only if a list holds an equal wrapper.
            if (!new File(path).exists()) return;
            Media media = new Media(VLCInstance.get(), path);
            MediaWrapper wrapper = new MediaWrapper(media);
            setCurrentMedia(wrapper);
            playCurrentMedia();
        }

        @Override
        public void playByPos(int pos) throws RemoteException {
            // No range check here; an invalid position makes getCurrentMedia return null, so
            // playCurrentMedia does nothing.
            setCurrentIndex(pos);
            playCurrentMedia();
        }

        @Override
        public String getPlayName() throws RemoteException {
            if (mMediaType == Constants.Value.TYPE_UNKNOWN) return "";
            return getCurrentMedia() != null ? MediaRetriever.getPlayName(getCurrentMedia()) : "";
        }

        @Override
        public int getRepeatMode() throws RemoteException {
            return MediaPlayerService.this.getRepeatMode();
        }

        @Override
        public int getShuffleMode() throws RemoteException {
            return MediaPlayerService.this.getRandomMode();
        }

        @Override
        public int getPlayStatus() throws RemoteException {
            return mPlayStatus;
        }

        @Override
        public void next() throws RemoteException {
            // The transport calls act only when the player has an item loaded.
            if (hasMedia()) playNext();
        }

        @Override
        public void playPause() throws RemoteException {
            if (hasMedia()) MediaPlayerService.this.playPause();
        }

        @Override
        public void prev() throws RemoteException {
            if (hasMedia()) playPre();
        }

        @Override
        public void toggleRepeatMode() throws RemoteException {
            MediaPlayerService.this.toggleRepeatMode();
            notifyUpdateHandlers(Constants.Message.UPDATE_REPEAT_RANDOM_ICON);
        }

        @Override
        public void toggleShuffleMode() throws RemoteException {
            if (mMediaType != Constants.Value.TYPE_AUDIO) return;
            if (hasMedia()) {
                MediaPlayerService.this.toggleRandomMode();
                notifyUpdateHandlers(Constants.Message.UPDATE_REPEAT_RANDOM_ICON);
            }
        }

        @Override
        public void seek(long delta) throws RemoteException {
            if (hasMedia()) MediaPlayerService.this.seek(delta);
        }

        @Override
        public int getMediaType() throws RemoteException {
            return MediaPlayerService.this.getMediaType();
        }

        @Override
        public String getId3AlbumName() throws RemoteException {
            if (mMediaType != Constants.Value.TYPE_AUDIO) return "";
            // Tags are returned only if mAudioInfo belongs to the current item, so stale info from
            // the previous track yields an empty string.
            if (mAudioInfo != null && getCurrentMedia() != null && mAudioInfo.getPath().equals(getCurrentMedia().getUri().getPath())) {
                return mAudioInfo.getAlbum();
            } else {
                return "";
            }
        }

        @Override
        public long getCurrentTime() throws RemoteException {
            // Zero without a type or without a loaded item.
            if (mMediaType == Constants.Value.TYPE_UNKNOWN) return 0;
            return hasMedia() ? MediaPlayerService.this.getTime() : 0;
        }

        @Override
        public long getTotoalTime() throws RemoteException {
            if (mMediaType == Constants.Value.TYPE_UNKNOWN) return 0;
            return hasMedia() ? MediaPlayerService.this.getLength() : 0;
        }

        @Override
        public int getPlayId() throws RemoteException {
            return mCurrentIndex;
        }

        @Override
        public int getMediaCnt() throws RemoteException {
            return mPlayList == null ? 0 : mPlayList.size();
        }

        @Override
        public int nDealMediaKey(int keyCode) throws RemoteException {
            return dealMediaKey(keyCode);
        }

        @Override
        public String getMediaVersion() throws RemoteException {
            return Constants.Options.MEDIAVERSION;
        }

        @Override
        public int mediaTask(int type) throws RemoteException {
            // Type 2 starts saving the shuffled list when the state is SAVE_IDLE and returns 0xFF
            // only once SAVE_SUCCESS is reported, so callers poll; the first call normally returns
            // 0. ACC closed is set only on API M, and any other type clears it.
            if (type == 2) {
                isAccClosed = Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
                if (mSaveState == Constants.Value.SAVE_IDLE) saveRandomList();
                if (mSaveState == Constants.Value.SAVE_SUCCESS) {
                    exitMedia(true);
                    return 0xFF;
                }
                return 0;
            }
            isAccClosed = false;
            return 0;
        }

        @Override
        public void changeMediaType(int mediaType) throws RemoteException {

        }

        public Bitmap getAlbumBitmap() throws RemoteException {
            if (mMediaType != Constants.Value.TYPE_AUDIO) return null;
            if (getCurrentMedia() == null || mTsPlayer == null || mTsPlayer.getMedia() == null) {
                Log.d(TAG, "getAlbumBitmap: null");
                return null;
            }
            return MediaRetriever.getAudioThumb(getCurrentMedia());
        }

        @Override
        public String getId3Title() throws RemoteException {
            if (mMediaType != Constants.Value.TYPE_AUDIO) return "";
            if (mAudioInfo != null && getCurrentMedia() != null && mAudioInfo.getPath().equals(getCurrentMedia().getUri().getPath())) {
                return mAudioInfo.getTitle();
            } else {
                return "";
            }
        }

        @Override
        public String getId3Artist() throws RemoteException {
            if (mMediaType != Constants.Value.TYPE_AUDIO) return "";
            if (mAudioInfo != null && getCurrentMedia() != null && mAudioInfo.getPath().equals(getCurrentMedia().getUri().getPath())) {
                return mAudioInfo.getArtist();
            } else {
                return "";
            }
        }

        @Override
        public void play() throws RemoteException {
            // In mode 2 the command goes to the external disc player and is also applied to a
            // loaded local item that is not playing.
            if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                sendSDvdPlayerBroadCast("play");
            }
            if (hasMedia() && !isPlaying()) MediaPlayerService.this.play();
        }

        @Override
        public void pause() throws RemoteException {
            if (mCommonService != null && mCommonService.nGetWorkMode() == 2) {
                sendSDvdPlayerBroadCast("pause");
            }
            if (hasMedia() && isPlaying()) MediaPlayerService.this.pause();
        }

        @Override
        public void dealBTCall(int callState) throws RemoteException {
            MediaPlayerService.this.dealBTCall(callState);
        }

        @Override
        public Map getMediaList() throws RemoteException {
            // Keys are display names, so two files with the same name leave only the path that
            // comes last in the list.
            Map<String, String> map = new HashMap<>();
            List<MediaWrapper> list = MediaPlayerService.this.getAllList();
            if (list == null || list.isEmpty()) return map;
            for (MediaWrapper media : list) {
                map.put(MediaRetriever.getPlayName(media), media.getUri().getPath());
            }
            return map;
        }

        @Override
        public void clickDVDMenuItem(int type, int id) throws RemoteException {

        }

        @Override
        public void Rotate() throws RemoteException {
        }

        @Override
        public void ZoomIn() throws RemoteException {
        }

        @Override
        public void ZoomOut() throws RemoteException {
        }

        @Override
        public int getTitleId() throws RemoteException {
            return 0;
        }

        @Override
        public int getDiscType() throws RemoteException {
            return 0;
        }

        @Override
        public int getTitleCount() throws RemoteException {
            return 0;
        }

        @Override
        public int getChapterCount() throws RemoteException {
            return 0;
        }

        @Override
        public int getChapterId() throws RemoteException {
            return 0;
        }

        @Override
        public int getChannelCount() throws RemoteException {
            return 0;
        }

        @Override
        public int getChannelId() throws RemoteException {
            return 0;
        }

        @Override
        public int getSubtitleCount() throws RemoteException {
            return 0;
        }

        @Override
        public int getSubtitleId() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isDvdLoadOK() throws RemoteException {
            return false;
        }

        @Override
        public void setTitle(int id) throws RemoteException {

        }

        @Override
        public void setChapter(int id) throws RemoteException {

        }

        @Override
        public void toggleAudioChannel() throws RemoteException {

        }

        @Override
        public void toggleSubtitle() throws RemoteException {

        }

        @Override
        public void toggleScrRate() throws RemoteException {

        }

        @Override
        public void gotoMenu() throws RemoteException {

        }

        @Override
        public String getDvdVersion() throws RemoteException {
            return null;
        }

        @Override
        public String getDvdUpdateInfo(String path) throws RemoteException {
            return null;
        }

        @Override
        public int getFilterType() throws RemoteException {
            return 0;
        }

        @Override
        public void setFilterType(int num) throws RemoteException {

        }

        @Override
        public int getMediaPlayerId() throws RemoteException {
            return 0;
        }

        @Override
        public String getMediaUpdateInfo(String path) throws RemoteException {
            return null;
        }
    }
}
