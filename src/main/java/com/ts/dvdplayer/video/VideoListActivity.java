/*
 * Hosts one of three video fragments (the local file list, the collection or the history), chosen
 * from a navigation id that is saved in settings and restored at creation. Once the media service
 * is bound, updateList hands it to the current fragment, titles the screen after the current
 * media's storage and feeds in the media list, finishing with NO_MEDIA_NOTICE when the service
 * holds no media. Refresh either rescans every storage path or reloads history, depending on the
 * active tab.
 */
package com.ts.dvdplayer.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.base.BaseListActivity;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;

public class VideoListActivity extends BaseListActivity {

    /**
     * Navigation id of the fragment last installed; it is 0 until updateNavItem sets it.
     */
    private int mCurrentFragmentId;

    @Override
    protected int getContentLayoutId() {
        return ResourceUtils.getLayoutId("activity_common_display_layout");
    }

    @Override
    protected void initViews() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local list is the default on first launch.
        int itemId = mSettings.getInt(Constants.Key.CURRENT_VIDEO_FRAGMENT_ID,
                ResourceUtils.getId("btn_nav_local"));
        updateNavItem(itemId);
    }

    @Override
    protected void updateNavItem(int itemId) {
        // Tapping the active tab while its fragment is resumed only collapses its groups instead
        // of creating a new fragment.
        if (itemId == mCurrentFragmentId && mResumeFragment == mCurrentFragment) {
            mCurrentFragment.collapseAllDisplayItem();
            return;
        }

        super.updateNavItem(itemId);
        int fileExplorerId = ResourceUtils.getId("btn_nav_local");
        int collectionId = ResourceUtils.getId("btn_nav_collection");
        int historyId = ResourceUtils.getId("btn_nav_history");
        BaseFragment fragment;
        if (itemId == fileExplorerId) fragment = new VideoListFragment();
        else if (itemId == collectionId) fragment = new VideoCollectionFragment();
        else if (itemId == historyId) fragment = new VideoHistoryFragment();
        else {
            // Unknown id: fall back to the local list
            itemId = fileExplorerId;
            fragment = new VideoListFragment();
        }
        mCurrentFragmentId = itemId;
        // Sort is hidden for history; the clear menu is always hidden here, and the history
        // fragment shows it again once it has entries.
        showMenuSort(mCurrentFragmentId != historyId);
        replaceContainer(ResourceUtils.getId("content_container"), fragment);

        mSettings.edit().putInt(Constants.Key.CURRENT_VIDEO_FRAGMENT_ID, mCurrentFragmentId).apply();
    }

    private void showMenuSort(boolean isVideoFragment) {
        mMenuSort.setVisibility(isVideoFragment ? View.VISIBLE : View.GONE);
        mMenuClear.setVisibility(View.GONE);
    }

    @Override
    public void updateList(BaseFragment fragment) {
        // Returns early until the service is connected.
        if (mService == null || fragment == null) return;

        mCurrentFragment.bindService(mService);
        showMenuSort(!(fragment instanceof VideoHistoryFragment));
        MediaWrapper mw = mCurrentFragment.getCurrentMedia();
        setTitle(MediaRetriever.getStorage(mw));
        // History gets no media list, and a fragment that is no longer current gets none either,
        // although the current one was still bound above.
        if (mCurrentFragmentId == ResourceUtils.getId("btn_nav_history")) return;
        if (fragment != mCurrentFragment) return;

        toggleRefresh(false);
        // With no media at all, the activity finishes with result code NO_MEDIA_NOTICE.
        if (!mService.getAllList().isEmpty()) {
            mCurrentFragment.updateList(mService.getMediaList());
        } else {
            setResult(Constants.Message.NO_MEDIA_NOTICE);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; before the service connects, the null check in updateList makes
        // this do nothing.
        updateList(mCurrentFragment);
    }

    @Override
    public void onRefresh() {
        toggleRefresh(true);
        int fileExplorerId = ResourceUtils.getId("btn_nav_local");
        int quickAccessId = ResourceUtils.getId("btn_nav_collection");
        int historyId = ResourceUtils.getId("btn_nav_history");
        if (mCurrentFragmentId == fileExplorerId) {
            ((VideoListFragment) mCurrentFragment).setRefresh(true);
            // A scan starts when none is working or the running one has ended; a scan still in
            // progress is left alone.
            if (!mService.isScanWorking()) mService.scanAllPaths();
            else if (mService.isScanEnd()) mService.scanAllPaths();
        } else if (mCurrentFragmentId == quickAccessId) {
            if (!mService.isScanWorking()) mService.scanAllPaths();
            else if (mService.isScanEnd()) mService.scanAllPaths();
        } else if (mCurrentFragmentId == historyId) {
            // History is refreshed straight from the database.
            mCurrentFragment.loadHistoryList();
        }
    }

    @Override
    protected int getCurrentMediaType() {
        return Constants.Value.TYPE_VIDEO;
    }

    @Override
    protected void showErrorDialog() {
        // The dialog is not cancelable, so only the button closes it, and closing it falls back to
        // playing the default media.
        new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(getString(ResourceUtils.getStringId("play_error")))
            .setNegativeButton(ResourceUtils.getStringId("ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCurrentFragment.playDefaultMedia();
                }
            })
            .show();
    }

}
