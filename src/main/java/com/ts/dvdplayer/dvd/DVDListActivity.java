/*
 * Hosts DVDListFragment for the disc's media of one type, passed in the intent. On creation it
 * reads the type, registers an unmount receiver and adds the fragment only if the container does
 * not already hold one. updateList hands the bound service and the service's media list to the
 * fragment, and closes the screen when the disc has no entries of the current type. On unmount it
 * broadcasts ACTION_EXIT_ACTIVITY instead of finishing directly.
 */
package com.ts.dvdplayer.dvd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.R;
import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.base.BaseListActivity;
import com.ts.dvdplayer.media.MediaList;
import com.ts.dvdplayer.media.MediaWrapper;

import java.util.List;

public class DVDListActivity extends BaseListActivity {
    private int mMediaType;
    private BroadcastReceiver mUnmountedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.Action.ACTION_DVD_UNMOUNTED.equals(intent.getAction())) {
                // Other screens listen for this broadcast; this activity only sends it and does
                // not finish itself here.
                sendBroadcast(new Intent(Constants.Action.ACTION_EXIT_ACTIVITY));
            }
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_common_display_layout;
    }

    @Override
    protected int getCurrentMediaType() {
        return mMediaType;
    }

    @Override
    protected void initViews() {
        setTitle(R.string.dvd);
        // Refresh, sort and clear menus are hidden on this screen.
        mMenuRefresh.setVisibility(View.GONE);
        mMenuSort.setVisibility(View.GONE);
        mMenuClear.setVisibility(View.GONE);
        mRoot.setBackgroundResource(R.drawable.ic_media_dvd_list_background);
        // The content area is resized and shifted using dimension resources, then the updated
        // params are reapplied.
        mContentLayoutParams.width = getResources().getDimensionPixelSize(
                R.dimen.media_menu_layout_width);
        mContentLayoutParams.leftMargin = getResources().getDimensionPixelSize(
                R.dimen.media_menu_layout_marginLeft);
        mContentRoot.setLayoutParams(mContentLayoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so getCurrentMediaType returns the intent value while the
        // base class is setting up.
        mMediaType = getIntent().getIntExtra(Constants.Key.DVD_MEDIA_TYPE, 2);
        super.onCreate(savedInstanceState);
        registerEjectReceiver();
        // After recreation the fragment manager restores the fragment, so a new one is added only
        // when none is found; otherwise two would stack in the container.
        mCurrentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(
                R.id.content_container);
        if (mCurrentFragment == null) {
            replaceContainer(R.id.content_container, DVDListFragment.newInstance(mMediaType));
        }
    }

    private void registerEjectReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.Action.ACTION_DVD_UNMOUNTED);
        registerReceiver(mUnmountedReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUnmountedReceiver != null) {
            unregisterReceiver(mUnmountedReceiver);
            mUnmountedReceiver = null;
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void updateList(BaseFragment baseFragment) {
        if (mService == null || baseFragment == null) {
            return;
        }

        // The argument is only null-checked; the service and the list are given to
        // mCurrentFragment.
        mCurrentFragment.bindService(mService);
        MediaList mediaList = mService.getMediaList();
        List<MediaWrapper> mediaWrappers = mediaList.getDVDList(mMediaType);
        // A missing or empty list for the type closes the screen before the fragment is updated.
        if (mediaWrappers == null || mediaWrappers.isEmpty()) {
            finish();
            return;
        }
        mCurrentFragment.updateList(mediaList);
    }
}
