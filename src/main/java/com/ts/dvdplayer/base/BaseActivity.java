/*
 * Abstract base for the player screens. It binds to MediaPlayerService in onCreate, registers
 * itself as callback and update handler while started, detaches in onStop and unbinds in
 * onDestroy. Service messages arrive on UpdateHandler, which runs the shared actions and then
 * hands every message to the subclass. The class owns a loading dialog and two modal dialogs, and
 * showing one of them dismisses the others. It also keeps a list of focusable image views and
 * moves focus among them by D-pad key, using each view's next-focus ids.
 */
package com.ts.dvdplayer.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.MediaPlayerService;
import com.ts.dvdplayer.utils.ResourceUtils;
import com.ts.dvdplayer.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements MediaPlayerService.ICallBack, View.OnClickListener {
    /**
     * onCreate appends the runtime class's simple name, so each subclass logs under its own tag.
     */
    protected String TAG = "HOOCCHI/";
    protected View mRoot;
    /**
     * Filled by initFocusViewList; dealFocusEvent only moves focus to views held here.
     */
    private List<View> mFocusViewList = new ArrayList<View>();
    protected MediaPlayerService mService;
    protected Handler mUpdateHandler;
    protected SharedPreferences mSettings;
    protected boolean isDvdMode = false;
    protected boolean isNeedShowLoading = true;
    private int mDvdIndex = -1; // The index in list of the DVD file that should start playing when Activity be created
    protected int mOrientation = Configuration.ORIENTATION_LANDSCAPE; // 2 is landscape, 1 is portrait.
    protected View mLastFocusView; // Last view which request focus
    protected long mClickDelayTime = -1; // delay time for onClick event when onResume() be called.
    /**
     * Loading, dialog for the UI
     */
    private LoadingDialog mLoadingView;
    /**
     * A new instance is built on each showOptionsDialog call; the field is kept so dismissDialog
     * and isDialogShowing can reach it.
     */
    private AlertDialog mOptionsDialog;
    private AlertDialog mNoMediaDialog;

    /**
     * EXIT_ACTIVITY
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context content, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Constants.Action.ACTION_EXIT_ACTIVITY)) {
                Log.d(TAG, "onReceive: ACTION_EXIT_ACTIVITY");
                finish();
                // Passing 0 and 0 after finish turns off the closing animation.
                overridePendingTransition(0, 0);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG += getClass().getSimpleName();
        if (isNeedTranslucentBar()) {
            setTranslucentBar();
        }

        mSettings = PreferenceManager.getDefaultSharedPreferences(this);

        Intent serviceIntent = new Intent(BaseActivity.this, MediaPlayerService.class);
        // Binding is asynchronous, so mService stays null until onServiceConnected runs; this is
        // why the methods below check it for null.
        bindService(serviceIntent, mConn, BIND_AUTO_CREATE);

        initLoadingView();

        registerReceiver();

        // A missing extra falls back to its default: not DVD mode, show loading, and -1 meaning no
        // starting DVD file.
        if (getIntent() != null) {
            isDvdMode = getIntent().getBooleanExtra(Constants.Key.IS_DVD_MODE, false);
            isNeedShowLoading = getIntent().getBooleanExtra(Constants.Key.NEED_SHOW_LOADING, true);
            mDvdIndex = getIntent().getIntExtra(Constants.Key.CURRENT_DVD_INDEX, -1);
        }
        Log.d(TAG, "onCreate()");
    }

    /**
     * Subclasses return true here to lay their content out under a transparent status bar.
     */
    protected boolean isNeedTranslucentBar(){
        return false;
    }

    private void setTranslucentBar(){
        View decorView = getWindow().getDecorView();
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content extend behind the status bar,
        // which is then made transparent below.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        /**
         * Set StatusBar background color TRANSPARENT for the content view width match parent.
         */
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
    }
    private void initLoadingView(){
        mLoadingView = new LoadingDialog(this);
        mLoadingView.setCancelable(false);
        // This is only the initial text; showLoading chooses "reading" or "loading" by mode each
        // time it shows the dialog.
        mLoadingView.setMessage(getString(ResourceUtils.getStringId("loading")));
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Action.ACTION_EXIT_ACTIVITY);
        // The receiver is registered in onCreate and unregistered in onDestroy, so a stopped
        // activity still closes on the exit broadcast.
        registerReceiver(mReceiver, filter);
    }

    protected abstract int getCurrentMediaType();
    protected abstract void startPlayback();
    protected abstract void showUnmountedNotice(Message msg);
    protected abstract void handleUpdateMsg(Message msg);
    protected abstract void displayMediaList();
    protected abstract void onConnected();
    /**
     * The UI is in multi-window mode when the orientation is portrait.
     */
    protected boolean isUIInMultiWindowMode(){
        return mOrientation == Configuration.ORIENTATION_PORTRAIT;
    }
    protected boolean isNeedChangeWorkMode(){
        // Work mode is never switched while in DVD mode, and never before the service is bound.
        return mService != null && mService.isNeedChangeWorkMode() && !isDvdMode;
    }

    /**
     * Whether the service's media type differs from the one of this activity.
     */
    protected boolean isNeedChangeMediaType(){
        return mService != null && mService.getMediaType() != getCurrentMediaType() && !isDvdMode;
    }

    /**
     * Runs from onServiceConnected on first bind and from onStart when the service is already
     * bound, which re-adds the callback and handler that onStop removed.
     */
    private void initService() {
        mService.addCallback(BaseActivity.this);
        mService.addUpdateHandler(mUpdateHandler);
        mService.setDvdMode(isDvdMode);
        mService.setMediaType(getCurrentMediaType());
        // The starting index is used once. The field and the intent extra are reset to -1, so a
        // later initService from onStart does not jump back to that file.
        if (isDvdMode && mDvdIndex != -1) {
            Log.d(TAG, "initService: dvdIndex = " + mDvdIndex);
            mService.setCurrentIndex(mDvdIndex);
            mDvdIndex = -1;
            if (getIntent() != null) {
                getIntent().putExtra(Constants.Key.CURRENT_DVD_INDEX, -1);
            }
        }
    }

    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only these shared cases are handled here. Other codes fall to default and are passed
            // to the subclass just like the handled ones.
            switch (msg.what) {
                case Constants.Message.COMMON_SERVICE_PREPARED: // enter work mode
                    // The service must enter work mode for this screen's media type before the
                    // subclass's onConnected runs.
                    mService.enterWorkMode(getCurrentMediaType());
                    onConnected();
                    break;

                case Constants.Message.START_PLAY_BACK: // play media
                    startPlayback();
                    break;

                case Constants.Message.SHOW_UNMOUNTED_NOTICE: // media unmounted
                    showUnmountedNotice(msg);
                    break;

                case Constants.Message.HIDE_LOADING: // dismiss loading
                    dismissLoading();
                    break;

                case Constants.Message.PLAY_ERROR: // content error
                    showErrorDialog();
                    break;

                case Constants.Message.REQUEST_PERMISSION: // request storage permission
                    requestStoragePermission();
                    break;

                default:
                    break;
            }
            // Runs for every message, including those handled above, so a subclass can add its own
            // behaviour to the shared messages.
            handleUpdateMsg(msg);
        }
    }

    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MediaPlayerService.AIDLBinder) service).getService();
            // Without storage permission the service reference is dropped and the permission flow
            // starts. After a grant, the rebind in onRequestPermissionsResult runs this method
            // again.
            if (!mService.canWriteStorage()){
                mService = null;
                requestStoragePermission();
                Log.d(TAG, "onServiceConnected: requestStoragePermission");
                return;
            }
            // Shows loading unless it is already showing or the launching intent asked for no
            // loading.
            if (!mLoadingView.isShowing() && isNeedShowLoading) {
                showLoading();
            }
            Log.d(TAG, "onServiceConnected --> initService()");
            initService();

            // if service is prepared already
            if (mService.isServicePrepared()) {
                // If the service is already prepared, onConnected runs now. Otherwise it runs
                // later, when COMMON_SERVICE_PREPARED reaches UpdateHandler.
                onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        // onStop nulls the handler after detaching it from a bound service, so a fresh one is made
        // here on restart.
        if (mUpdateHandler == null) {
            mUpdateHandler = new UpdateHandler();
        }

        if (mService != null) {
            Log.d(TAG, "onStart --> initService()");
            initService();
        }
        // Gives focus back to the view that held it before the stop.
        updateFocusView(mLastFocusView);
        // -1 means resume made no service change. onResume sets it to a timestamp when it does.
        mClickDelayTime = -1;
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        int medisType = getCurrentMediaType();
        // Both checks can fire on one resume. In each case mClickDelayTime records
        // SystemClock.uptimeMillis at the moment the service state was changed.
        if (isNeedChangeWorkMode()) {
            Log.d(TAG, "onResume --> updateWorkMode()");
            mService.updateWorkMode(medisType);
            // Only audio starts playing at once. For video the service is only switched.
            if (medisType == Constants.Value.TYPE_AUDIO){ // audio
                mService.playCurrentMedia();
            }
            mClickDelayTime = SystemClock.uptimeMillis();
        }
        if (isNeedChangeMediaType()){
            Log.d(TAG, "onResume --> setMediaType()");
            mService.setMediaType(medisType);
            if (medisType == Constants.Value.TYPE_AUDIO){ // audio
                mService.playCurrentMedia();
            }
            mClickDelayTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");

        // Pending messages are dropped before detaching, so none reach this activity while it is
        // stopped.
        mUpdateHandler.removeCallbacksAndMessages(null);
        dismissLoading();
        dismissDialog();

        if (mService != null) {
            mService.removeUpdateHandler(mUpdateHandler);
            mService.removeCallback(BaseActivity.this);
            // Nulled only when the service is bound. Otherwise the same handler is kept and reused
            // by onStart.
            mUpdateHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        unregisterReceiver(mReceiver);
        // Pairs with the bindService in onCreate, or with the rebind after a permission grant.
        unbindService(mConn);
    }

    protected void showContentView(boolean isShow) {
        if (mRoot != null) {
            // INVISIBLE hides the root but keeps its layout space.
            mRoot.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        }
        if (isShow) {
            dismissLoading();
            dismissDialog();
        }
    }

    protected void dismissLoading() {
        if (mLoadingView != null) {
            mLoadingView.dismiss();
        }
    }

    protected boolean isLoadingShowing(){
        return mLoadingView != null && mLoadingView.isShowing();
    }

    protected void showLoading() {
        // Content and other dialogs are hidden first, so the loading dialog is the only thing
        // visible.
        showContentView(false);
        dismissDialog();
        if (isDvdMode) {
            mLoadingView.setMessage(getString(ResourceUtils.getStringId("reading")));
        } else {
            mLoadingView.setMessage(getString(ResourceUtils.getStringId("loading")));
        }
        mLoadingView.show();
        // The window size is set after show, to a width of DIALOG_WIDTH pixels.
        mLoadingView.getWindow().setLayout(DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Dialogs are dismissed but their references are kept, which is why the is...Showing checks
     * test isShowing and not just null.
     */
    protected void dismissDialog(){
        if (mOptionsDialog != null){
            mOptionsDialog.dismiss();
        }
        if (mNoMediaDialog != null){
            mNoMediaDialog.dismiss();
        }
    }

    private boolean isOptionsDialogShowing(){
        return mOptionsDialog != null && mOptionsDialog.isShowing();
    }
    private boolean isNoMediaDialogShowing(){
        return mNoMediaDialog != null && mNoMediaDialog.isShowing();
    }
    protected boolean isDialogShowing(){
        return isOptionsDialogShowing() || isNoMediaDialogShowing();
    }

    private void requestStoragePermission(){
        // Request code PERMISSION_STORAGE_REQUEST must match the check in onRequestPermissionsResult().
        showLoading();
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.PERMISSION_STORAGE_REQUEST);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: ");
        // Only the first result is checked, since only one permission is requested.
        if (requestCode == Constants.PERMISSION_STORAGE_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            Log.d(TAG, "onRequestPermissionsResult: rebind");
            // Unbinding and binding again makes onServiceConnected() run a second time now that
            // storage is writable. The unbind may have ended the service, so the bind creates it.
            unbindService(mConn);
            Intent serviceIntent = new Intent(BaseActivity.this, MediaPlayerService.class);
            bindService(serviceIntent, mConn, BIND_AUTO_CREATE);
        } else if (requestCode == Constants.PERMISSION_STORAGE_REQUEST) {
            // Denied: the loading that requestStoragePermission() showed cannot be cancelled.
            dismissLoading();
        }
    }

    /**
     * Pixel width applied to the loading, no-media and options dialogs through Window.setLayout.
     */
    private static int DIALOG_WIDTH = 480;

    protected void showNoMediaDialog(){
        if (mService != null) {
            // Scan-finish paths are cleared on every call, even when the dialog is already
            // showing.
            mService.clearScanFinishPaths();
        }
        int stringId = getCurrentMediaType() == Constants.Value.TYPE_VIDEO ? ResourceUtils.getStringId("not_found_video") : ResourceUtils.getStringId("not_found_audio");
        // Only one no-media dialog at a time. A repeat call while it is showing builds nothing
        // new.
        if (!isNoMediaDialogShowing()) {
            showContentView(false);
            dismissDialog();
            DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "showNoMediaDialog: Send ACTION_EXIT_ACTIVITY");
                    // The button broadcasts instead of calling finish, so every activity
                    // registered for the exit action closes, this one included.
                    sendBroadcast(new Intent(Constants.Action.ACTION_EXIT_ACTIVITY));
                }
            };
            mNoMediaDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(stringId)
                    .setNegativeButton(ResourceUtils.getStringId("exit"), exitListener)
                    .show();
            mNoMediaDialog.getWindow().setLayout(DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    protected void showUnmountedDialog() {
        int stringId = getCurrentMediaType() == Constants.Value.TYPE_VIDEO ? ResourceUtils.getStringId("unmounted_video_notice") : ResourceUtils.getStringId("unmounted_audio_notice");
        showOptionsDialog(stringId);
    }

    protected void showErrorDialog() {
        int msg = getCurrentMediaType() == Constants.Value.TYPE_VIDEO ? ResourceUtils.getStringId("play_video_error") : ResourceUtils.getStringId("play_audio_error");
        showOptionsDialog(msg);
    }

    /**
     * Builds the two-button dialog used for unmount and error notices. The positive button shows
     * the subclass's media list and the negative one finishes only this activity.
     */
    private void showOptionsDialog(int msg) {
        if (!isOptionsDialogShowing()){
            showContentView(false);
            dismissDialog();
            DialogInterface.OnClickListener printListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    displayMediaList();
                }
            };
            DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };
            mOptionsDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(msg)
                    .setPositiveButton(ResourceUtils.getStringId("lookup_list"), printListener)
                    .setNegativeButton(ResourceUtils.getStringId("exit"), exitListener)
                    .show();
            mOptionsDialog.getWindow().setLayout(DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    protected void initFocusViewList(View parent) {
        // Only direct children are scanned, and the parent must be a ViewGroup or the cast throws.
        ViewGroup viewGroup = (ViewGroup) parent;
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (child != null && child instanceof ImageView && child.isFocusable() && child.isClickable()) {
                // Up and down point at the view itself, so vertical keys keep focus in place
                // unless setNextFocusUpDownId changes them later. Calling this twice on the same
                // parent adds the children again.
                child.setNextFocusUpId(child.getId());
                child.setNextFocusDownId(child.getId());
                mFocusViewList.add(child);
            }
        }
    }

    protected void setNextFocusLeftRightId(View view, int leftId, int rightId) {
        view.setNextFocusLeftId(leftId);
        view.setNextFocusRightId(rightId);
    }

    protected void setNextFocusUpDownId(View view, int upId, int downId) {
        view.setNextFocusUpId(upId);
        view.setNextFocusDownId(downId);
    }

    protected void updateFocusView(View view) {
        // With the option off, focus is left entirely to the framework.
        if (!Constants.Options.IS_DEAL_WITH_FOCUS_EVENT){
            return;
        }
        if (mLastFocusView != null) {
            // Only the current view stays focusable in touch mode; the previous one loses it
            // before the new one takes focus.
            mLastFocusView.setFocusableInTouchMode(false);
        }
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            mLastFocusView = view;
        }
    }

    /**
     * Example: DPAD_RIGHT on view A, whose next-right id is B's id. If B is in the list, focus
     * moves to B and the method returns true. If B is not in the list, it returns false so the
     * caller can apply default handling.
     */
    protected boolean dealFocusEvent(int keyCode) {
        if (!Constants.Options.IS_DEAL_WITH_FOCUS_EVENT){
            return false;
        }
        if (mLastFocusView == null) {
            return false;
        }
        // Keys other than the four D-pad directions leave nextId at -1 before the lookup.
        int nextId = -1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                nextId = mLastFocusView.getNextFocusLeftId();
            }
            break;

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                nextId = mLastFocusView.getNextFocusRightId();
            }
            break;

            case KeyEvent.KEYCODE_DPAD_UP: {
                nextId = mLastFocusView.getNextFocusUpId();
            }
            break;
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                nextId = mLastFocusView.getNextFocusDownId();
            }
            break;

            default:
                break;
        }
        View nextView = getFocusViewById(nextId);
        if (nextView != null) {
            updateFocusView(nextView);
            return true;
        }

        return false;
    }

    protected View getFocusViewById(int viewId){
        // Linear search that returns the first view with a matching id, so duplicate entries never
        // change the result.
        for (View v : mFocusViewList) {
            if (v.getId() == viewId) {
                return v;
            }
        }
        return null;
    }
}
