/*
 * Plays disc video through the shared USB player UI, unless the mounted disc has a DVD or VCD
 * folder flag, in which case it hands the disc to an external player component and closes at once.
 * In onCreate the unmount receiver is registered first, so even the kept activity is closed by a
 * DVD unmount broadcast; onDestroy unregisters it. Opening the media list pauses playback,
 * launches DVDListActivity in DVD mode, and sets the loading flag that initBeforePlay checks when
 * playback resumes.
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
import com.ts.dvdplayer.USBActivity;

import java.io.File;

public class DVDVideoActivity extends USBActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerUnmountedReceiver();
		showExitDvdButton(true);
		// A false result means a DVD or VCD folder flag exists. The activity then closes with no
		// animation, and the return skips any later setup.
		if (!checkDiskType()) {
			Log.d(TAG, "onCreate: show SDVDPlayer");
			startSDVDPlayer();
			finish();
			overridePendingTransition(0, 0);
			return;
		}
	}

	/**
	 * Checks each flag path as given and then in lower case, since disc folder names may appear in
	 * either case. Returns false as soon as one exists and true only when none of the four exists.
	 */
	private boolean checkDiskType() {
		File dir_ifo0 = new File(Constants.DISC_DVD_FOLDER_FLAG);
		if (dir_ifo0.exists()) {
			return false; //DVD
		}
		File dir_ifo1 = new File(
				Constants.DISC_DVD_FOLDER_FLAG.toLowerCase());
		if (dir_ifo1.exists()) {
			return false; //DVD
		}
		File dir_vcd = new File(Constants.DISC_VCD_FOLDER_FLAG);
		if (dir_vcd.exists()) {
			return false; //VCD
		}
		File dir_vcd1 = new File(Constants.DISC_VCD_FOLDER_FLAG.toLowerCase());
		if (dir_vcd1.exists()) {
			return false; //VCD
		}
		return true;
	}

	private void startSDVDPlayer() {
		Intent i = new Intent();
		ComponentName cn = new ComponentName("com.android.sdvdplayer", "com.android.sdvdplayer.SDVDPlayer");
		i.setComponent(cn);
		// The target lives in another package and is started from an activity that is about to
		// finish, so it gets its own task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private BroadcastReceiver mUnmountedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only the DVD unmount action is handled, because the filter registered below holds
			// just that action.
			if (Constants.Action.ACTION_DVD_UNMOUNTED.equals(action)) {
				Log.d(TAG, "onReceive: ACTION_DVD_UNMOUNTED");
				finish();
				overridePendingTransition(0, 0);
			}
		}
	};

	private void registerUnmountedReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Constants.Action.ACTION_DVD_UNMOUNTED);
		registerReceiver(mUnmountedReceiver, iFilter);
	}

	@Override
	protected void initBeforePlay() {
		if (isNeedShowLoading) {
			Log.d(TAG, "initBeforePlay: showLoading");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the field makes a repeated call skip unregisterReceiver, which throws
		// IllegalArgumentException for a receiver that is no longer registered.
		if (mUnmountedReceiver != null) {
			unregisterReceiver(mUnmountedReceiver);
			mUnmountedReceiver = null;
		}
	}

	@Override
	protected void displayMediaList() {
		// Playback is paused before leaving, and isNeedShowLoading is set after the list starts,
		// so the next initBeforePlay takes its loading branch.
		if (mService.isPlaying()) {
			mService.pause();
		}
		isEnterListUI = true;
		Intent intent = new Intent(this, DVDListActivity.class);
		intent.putExtra(Constants.Key.DVD_MEDIA_TYPE, 1);
		intent.putExtra(Constants.Key.IS_DVD_MODE, true);
		startActivity(intent);
		isNeedShowLoading = true;
	}
}
