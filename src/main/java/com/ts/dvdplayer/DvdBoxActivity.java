/*
 * Acts as a short-lived launcher for disc playback: it decides whether the inserted disc belongs
 * to this app, makes sure the bound MediaPlayerService has scanned the disc path, and then hands
 * off to an audio or video activity before finishing itself. Control runs from onCreate to the
 * service bind and onConnected, then either to a scan whose end broadcast calls startPlayback, or
 * straight to startPlayback. The isNeedScanAgain flag, shared by onConnected, startPlayback and
 * checkPlayList, allows at most one rescan per launch; a later failure shows a dialog whose only
 * button exits. The disc's used byte count, kept in preferences, is how a returning disc is
 * recognised.
 */
package com.ts.dvdplayer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ts.dvdplayer.media.MediaList;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;
import com.ts.dvdplayer.widget.LoadingDialog;

import java.io.File;
import java.util.List;

public class DvdBoxActivity extends AppCompatActivity {
    private static final String TAG = "HOOCCHI/DVDBOX";
    private MediaPlayerService mService;
    /**
     * Media type to open: loaded from preferences in onCreate with audio as the default, and
     * overwritten by checkPlayList with whichever type has items.
     */
    private int mMediaType;
    private LoadingDialog mLoadingView;
    private SharedPreferences mSettings;
    private AlertDialog mDialog;
    /**
     * Starts true so the first failure to find the disc or its media triggers one rescan; it is
     * cleared before that rescan, so any later failure shows a notice instead.
     */
    private boolean isNeedScanAgain = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLoadingView();
        // The receiver is registered before the disc-type check, so the unregister in onDestroy
        // has a matching registration even when onCreate returns early.
        registerScanReceiver();
        // When neither a DVD nor a VCD folder marker exists, the disc goes to an external player
        // activity and this one closes without a transition animation.
        if(!checkDiskType()){
            Log.d(TAG,"onCreate: show SDVDPlayer");
            startSDVDPlayer();
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        checkCDDiskType();
        bindService(new Intent(this, MediaPlayerService.class),
                mConn, Context.BIND_AUTO_CREATE);
        mSettings = PreferenceManager.getDefaultSharedPreferences(DvdBoxActivity.this);
        mMediaType = mSettings.getInt(Constants.Key.DVD_MEDIA_TYPE, Constants.Value.TYPE_AUDIO);
    }

    /**
     * Marks the disc as CDDA only when every plain file in the disc root is named TRACK*.WAV
     * (case-insensitive) and there is no visible subdirectory. The first other file or visible
     * directory sets the flag false and stops the loop; hidden directories are skipped. Example:
     * TRACK01.WAV and TRACK02.WAV give true, while TRACK01.WAV and README.TXT give false. With an
     * empty root, or only hidden directories, the flag keeps its previous value.
     */
    private void checkCDDiskType() {
        if(isDVDExist()){
            File file = new File(Constants.DVD_PATH);
            for(File item:file.listFiles()){
                if(!item.isDirectory()){
                    String path = item.getName().toUpperCase();
                    if(path.startsWith("TRACK") && path.endsWith(".WAV")){
                        Constants.isCDDA = true;
                    }else{
                        Constants.isCDDA = false;//other file
                        break;
                    }
                }else{
                    if(!item.isHidden()){//judge is hidden
                        Constants.isCDDA = false;//other file dir
                        break;
                    }
                }
            }
            Log.d(TAG,"checkCDDiskType: isCDDA = "+Constants.isCDDA);//is CDDA
        }
    }

    /**
     * Returns false as soon as a DVD or VCD folder marker exists, trying each marker path as given
     * and then in lower case; true means no marker was found.
     */
    private boolean checkDiskType() {
        File file = new File(Constants.DISC_DVD_FOLDER_FLAG);
        if(file.exists()){
            return false;//DVD disk
        }
        String path = Constants.DISC_DVD_FOLDER_FLAG.toLowerCase();
        file = new File(path);
        if(file.exists()){
            return false;//DVD disk
        }
        file = new File(Constants.DISC_VCD_FOLDER_FLAG);
        if(file.exists()){
            return false;//VCD disk
        }
        path = Constants.DISC_VCD_FOLDER_FLAG.toLowerCase();
        file = new File(path);
        return !file.exists();
    }

    private void startSDVDPlayer() {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.android.sdvdplayer", "com.android.sdvdplayer.SDVDPlayer");
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void initLoadingView() {
        mLoadingView = new LoadingDialog(DvdBoxActivity.this);
        // Not cancelable, so it stays up until the scan-end broadcast dismisses it.
        mLoadingView.setCancelable(false);
        mLoadingView.setMessage(getString(ResourceUtils.getStringId("loading")));
    }

    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Action.ACTION_SCAN_DVD_END);
        registerReceiver(mReceiver, filter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (Constants.Action.ACTION_SCAN_DVD_END.equals(action)) {
                Log.d(TAG, "onReceive: ACTION_SCAN_DVD_END");
                // Closes the loading view that scanDvdPath opened, then continues with the same
                // checks as a direct start.
                mLoadingView.dismiss();
                startPlayback();
            }
        }
    };

    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a MediaPlayerService.AIDLBinder, otherwise this cast throws
            // ClassCastException.
            mService = ((MediaPlayerService.AIDLBinder)iBinder).getService();
            onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    /**
     * With no disc path, the service is put in DVD mode with the saved type, and one scan is
     * requested; if the rescan chance is already used, the no-DVD notice appears. With the path
     * present, a finished scan goes straight to playback; otherwise a scan starts and the scan-end
     * broadcast resumes the flow.
     */
    private void onConnected() {
        if (!isDVDExist()) {
            Log.d(TAG, "onConnected: dvd path not exist");
            Log.d(TAG,"onConnected: mMediaType = " + mMediaType);
            mService.setDvdMode(true);
            mService.setMediaType(mMediaType);
            if (isNeedScanAgain) {
                isNeedScanAgain = false;
                scanDvdPath();
            } else {
                showNoticeDialog(ResourceUtils.getStringId("no_dvd"));
            }
            return;
        }

        boolean isFinish = mService.isScanFinished(Constants.DVD_PATH);
        if (isFinish) {
            Log.d(TAG, "onConnected: scanFinish to play");
            startPlayback();
        } else {
            Log.d(TAG, "onConnected: scanDvdPath");
            scanDvdPath();
        }
    }

    private void scanDvdPath() {
        mLoadingView.show();
        mLoadingView.getWindow().setLayout(480, WindowManager.LayoutParams.WRAP_CONTENT);
        mService.scanDvdPath(true);
    }

    /**
     * Tells a new disc from the previous one by comparing the used bytes at the disc path (total
     * minus available) with the saved value. Example: saved 0 and used 4,500,000,000 means a new
     * disc, so the size is stored, resume state is cleared and checkPlayList chooses a type. If
     * the two are equal and the list for the saved type has items, that type opens directly.
     */
    private void startPlayback() {
        if(mService == null){
            Log.d(TAG,"startPlayback: service is null");
            return;
        }
        long dvdOriginSize = mSettings.getLong(Constants.Key.DVD_USED_SIZE, 0);
        long usedSize;
        StatFs statFs;
        try {
            Log.d(TAG,"startPlayback: dvd exist = "+isDVDExist());
            // StatFs throws IllegalArgumentException for a path it cannot read, which is treated
            // like a missing disc: one rescan, then the no-DVD notice.
            statFs = new StatFs(Constants.DVD_PATH);
        } catch (Exception e) {
            Log.d(TAG, "startPlayback: Invalid DVD_PATH");
            if (isNeedScanAgain) {
                isNeedScanAgain = false;
                scanDvdPath();
            } else {
                showNoticeDialog(ResourceUtils.getStringId("no_dvd"));
            }
            return;
        }
        usedSize = statFs.getTotalBytes() - statFs.getAvailableBytes();
        MediaList mediaList = mService.getMediaList();
        if (dvdOriginSize != usedSize) {
            Log.d(TAG, "startPlayback: not the same dvd");
            saveDVDUsedSize(usedSize);
            //删除最近播放相关信息
            mService.resetCurrentInfos();
            // checkPlayList may switch mMediaType to the type that has items; when it fails it has
            // already requested a rescan or shown a notice, so returning is enough.
            if (!checkPlayList(mediaList)) {
                Log.d(TAG, "startPlayback: new dvd no media");
                return;
            }
        } else {
            Log.d(TAG, "startPlayback: the same dvd");
            List<MediaWrapper> list = mediaList.getDVDList(mMediaType);
            if (list == null || list.isEmpty()) {
                if (!checkPlayList(mediaList)) {
                    Log.d(TAG, "startPlayback: old dvd no media");
                    return;
                }
            }
        }
        Log.d(TAG,"startPlayback: mediaType = " + mMediaType);
        enterMediaWindow(mMediaType);
    }

    /**
     * Any type other than audio opens the video activity. The extras set DVD mode to true and the
     * loading flag to false, and this activity then finishes without a transition so it leaves the
     * back stack.
     */
    private void enterMediaWindow(int mediaType) {
        Intent intent = new Intent();
        if (mediaType == Constants.Value.TYPE_AUDIO) {
            intent.setComponent(new ComponentName(DvdBoxActivity.this,
                    "com.ts.dvdplayer.dvd.DVDAudioActivity"));
        } else {//video
            intent.setComponent(new ComponentName(DvdBoxActivity.this,
                    "com.ts.dvdplayer.dvd.DVDVideoActivity"));
        }
        intent.putExtra(Constants.Key.IS_DVD_MODE, true);
        intent.putExtra(Constants.Key.NEED_SHOW_LOADING, false);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Saves the new disc's used size and resets the stored index, time, path, repeat and random
     * values to their starting values, so nothing from the previous disc is resumed; apply()
     * writes in the background.
     */
    private void saveDVDUsedSize(long usedSize) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong(Constants.Key.DVD_USED_SIZE, usedSize);
        editor.putInt(Constants.Key.CURRENT_DVD_INDEX, 0);
        editor.putLong(Constants.Key.CURRENT_DVD_TIME, 0);
        editor.putString(Constants.Key.CURRENT_DVD_PATH, "");
        editor.putInt(Constants.Key.DVD_REPEAT_MODE, Constants.Value.REPEAT_ALL);
        editor.putInt(Constants.Key.DVD_RANDOM_MODE, Constants.Value.RANDOM_NONE);
        editor.apply();
    }

    /**
     * The dialog is built once and then reused with only its message changed. It cannot be
     * cancelled, and its single button finishes the activity, so any notice ends the launch.
     */
    private void showNoticeDialog(int id) {
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setNegativeButton(ResourceUtils.getStringId("exit"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .create();
        }
        mDialog.setMessage(DvdBoxActivity.this.getString(id));
        if (!mDialog.isShowing()) {
            mDialog.show();
            mDialog.getWindow().setLayout(480, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private boolean isDVDExist() {
        File file = new File(Constants.DVD_PATH);
        return file.exists();
    }

    /**
     * Tries audio first, then video, leaving mMediaType on the first type whose list is non-empty
     * and returning true. If both are empty, mMediaType ends on video while the service is reset
     * to audio, and the one-rescan-then-notice rule applies with the empty-disc message.
     */
    private boolean checkPlayList(MediaList mediaList) {
        mMediaType = Constants.Value.TYPE_AUDIO;
        List<MediaWrapper>list = mediaList.getDVDList(Constants.Value.TYPE_AUDIO);
        if (list != null && !list.isEmpty()) {
            return true;
        } else {
            mMediaType = Constants.Value.TYPE_VIDEO;
            list = mediaList.getDVDList(Constants.Value.TYPE_VIDEO);
            if (list != null && !list.isEmpty()) {
                return true;
            }
        }
        Log.d(TAG, "startPlayback: playlist no media");
        //重置为默认模式
        mService.setDvdMode(true);
        mService.setMediaType(Constants.Value.TYPE_AUDIO);
        if (isNeedScanAgain) {
            isNeedScanAgain = false;
            scanDvdPath();
        } else {
            showNoticeDialog(ResourceUtils.getStringId("empty_dvd_notice"));
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        unregisterReceiver(mReceiver);
        // onCreate always binds, so the connection is always released here.
        unbindService(mConn);
    }
}
