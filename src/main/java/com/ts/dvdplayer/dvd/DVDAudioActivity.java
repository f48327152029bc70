/*
 * Disc audio player screen built on SDActivity. On creation it checks for DVD-Video or VCD folder
 * markers on the disc; if one exists, it starts an external player in a new task and closes
 * itself. A receiver registered in onCreate and removed in onDestroy closes the screen when the
 * disc is unmounted, and replays the service's current media when the list screen broadcasts the
 * start-playback action. Opening the list screen sets isNeedShowLoading, which initBeforePlay
 * reads to show the loading view.
 */
package com.ts.dvdplayer.dvd;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.SDActivity;

import java.io.File;

public class DVDAudioActivity extends SDActivity {
    private BroadcastReceiver mUnmountedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.Action.ACTION_DVD_UNMOUNTED.equals(action)) {
                Log.d(TAG, "onReceive: ACTION_DVD_UNMOUNTED");
                finish();
                // Passing 0, 0 suppresses the close animation.
                overridePendingTransition(0, 0);
            } else if (Constants.Action.ACTION_START_PLAYBACK.equals(action)) {
                Log.d(TAG, "onReceive: ACTION_START_PLAYBACK");
                // The service may not be bound yet; in that case the broadcast is ignored.
                if (mService != null) {
                    showLoading();
                    mService.playCurrentMedia();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showExitDvdButton(true);
        // Registered before the disc check so that onDestroy, which always unregisters, still has
        // a receiver to remove when onCreate finishes the activity immediately.
        registerUnmountedReceiver();
        if (!checkDiskType()) {
            Log.d(TAG, "onCreate: show SDVDPlayer");
            startSDVDPlayer();
            finish();
            overridePendingTransition(0, 0);
        }
    }

    // Returns false when the disc carries a DVD-Video or VCD structure.
    private boolean checkDiskType() {
        if (new File(Constants.DISC_DVD_FOLDER_FLAG).exists()) {
            return false;
        }
        // Each marker is tried as written and in lower case because file names on the disc may use
        // either.
        if (new File(Constants.DISC_DVD_FOLDER_FLAG.toLowerCase()).exists()) {
            return false;
        }
        if (new File(Constants.DISC_VCD_FOLDER_FLAG).exists()) {
            return false;
        }
        if (new File(Constants.DISC_VCD_FOLDER_FLAG.toLowerCase()).exists()) {
            return false;
        }
        return true;
    }

    private void startSDVDPlayer() {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.android.sdvdplayer", "com.android.sdvdplayer.SDVDPlayer");
        intent.setComponent(componentName);
        // The external player is started in its own task, outside this app's back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void registerUnmountedReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.Action.ACTION_DVD_UNMOUNTED);
        intentFilter.addAction(Constants.Action.ACTION_START_PLAYBACK);
        registerReceiver(mUnmountedReceiver, intentFilter);
    }

    @Override
    protected void initBeforePlay() {
        if (isNeedShowLoading) {
            Log.d(TAG, "initBeforePlay: showLoading");
            showLoading();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field after unregistering stops a second unregisterReceiver call, which
        // would throw IllegalArgumentException.
        if (mUnmountedReceiver != null) {
            unregisterReceiver(mUnmountedReceiver);
            mUnmountedReceiver = null;
        }
    }

    @Override
    protected void displayMediaList() {
        Intent intent = new Intent(this, DVDListActivity.class);
        // DVDListActivity reads this type with 2 as its default, so both sides agree when the
        // extra is absent.
        intent.putExtra(Constants.Key.DVD_MEDIA_TYPE, 2);
        intent.putExtra(Constants.Key.IS_DVD_MODE, true);
        startActivity(intent);
        isNeedShowLoading = true;
    }
}
