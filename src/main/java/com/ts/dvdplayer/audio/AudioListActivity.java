/*
 * Hosts the audio browser and switches between the local, collection and history fragments chosen
 * from navigation buttons. The last choice is saved in mSettings under CURRENT_AUDIO_FRAGMENT_ID.
 * onCreate restores that id, defaulting to the local button, and updateNavItem creates the
 * matching fragment and places it in the content container. updateList links the service to the
 * fragment on screen: it binds the service and sets the storage title, then pushes the MediaList
 * unless history is shown or the caller is not the current fragment. onRefresh rescans storage for
 * the local and collection views, or reloads history.
 */
package com.ts.dvdplayer.audio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.base.BaseListActivity;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.utils.ResourceUtils;

public class AudioListActivity extends BaseListActivity {
    /**
     * Holds the resource id of the selected navigation button; it is 0 until updateNavItem first
     * assigns it.
     */
    private int mCurrentFragmentId;

    @Override
    protected int getContentLayoutId() {
        return ResourceUtils.getLayoutId("activity_common_display_layout");
    }

    @Override
    protected void initViews() {
        // The sort and clear menus start hidden; the history fragment shows the clear menu once it
        // has rows.
        mMenuSort.setVisibility(View.GONE);
        mMenuClear.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int FRAGMENT_LOCAL_ID = ResourceUtils.getId("btn_nav_local");
        // The saved value is a resource id. An id that matches none of the three buttons falls
        // through to the local fragment in updateNavItem.
        int fragmentId = mSettings.getInt(Constants.Key.CURRENT_AUDIO_FRAGMENT_ID, FRAGMENT_LOCAL_ID);
        updateNavItem(fragmentId);
    }

    @Override
    protected void updateNavItem(int fragmentId) {
        // Selecting the fragment that is already shown and resumed does not recreate it; the tap
        // is passed to collapseAllDisplayItem instead.
        if (fragmentId == mCurrentFragmentId && mResumeFragment == mCurrentFragment) {
            mCurrentFragment.collapseAllDisplayItem();
            return;
        }

        super.updateNavItem(fragmentId);

        final int FRAGMENT_LOCAL_ID = ResourceUtils.getId("btn_nav_local");
        final int FRAGMENT_COLLECTION_ID = ResourceUtils.getId("btn_nav_collection");
        final int FRAGMENT_HISTORY_ID = ResourceUtils.getId("btn_nav_history");

        BaseFragment fragment;

        if (fragmentId == FRAGMENT_LOCAL_ID) {
            fragment = new AudioListFragment();
        } else if (fragmentId == FRAGMENT_COLLECTION_ID) {
            fragment = new AudioCollectionFragment();
        } else if (fragmentId == FRAGMENT_HISTORY_ID) {
            fragment = new AudioHistoryFragment();
        } else {
            // An unknown id falls back to the local fragment, and the id is reset so that the
            // saved value names a real button.
            fragment = new AudioListFragment();
            fragmentId = FRAGMENT_LOCAL_ID;
        }

        mCurrentFragmentId = fragmentId;
        mMenuClear.setVisibility(View.GONE);
        replaceContainer(ResourceUtils.getId("content_container"), fragment);
        // apply() writes the choice in the background, so the next onCreate reopens this fragment.
        mSettings.edit().putInt(Constants.Key.CURRENT_AUDIO_FRAGMENT_ID, mCurrentFragmentId).apply();
    }

    public void updateList(BaseFragment fragment) {
        // Binding the service and setting the title happen for any non-null caller, before the
        // history check and the current-fragment check.
        if (mService == null || fragment == null) {
            return;
        }

        mCurrentFragment.bindService(mService);
        setTitle(MediaRetriever.getStorage(mCurrentFragment.getCurrentMedia()));

        if (mCurrentFragmentId == ResourceUtils.getId("btn_nav_history")) {
            return;
        }

        // A call made for a fragment that has since been replaced stops here, so it cannot
        // overwrite the new view.
        if (fragment != mCurrentFragment) {
            return;
        }

        toggleRefresh(false);

        if (!mService.getAllList().isEmpty()) {
            mCurrentFragment.updateList(mService.getMediaList());
        } else {
            // With no media left, the activity closes with result code NO_MEDIA_NOTICE.
            setResult(Constants.Message.NO_MEDIA_NOTICE);
            finish();
        }
    }

    @Override
    public void onRefresh() {
        toggleRefresh(true);

        final int FRAGMENT_LOCAL_ID = ResourceUtils.getId("btn_nav_local");
        final int FRAGMENT_COLLECTION_ID = ResourceUtils.getId("btn_nav_collection");
        final int FRAGMENT_HISTORY_ID = ResourceUtils.getId("btn_nav_history");

        if (mCurrentFragmentId == FRAGMENT_LOCAL_ID || mCurrentFragmentId == FRAGMENT_COLLECTION_ID) {
            // A scan starts when none is working, or when one is working but reports it has ended;
            // a scan that is working and not yet ended is left to finish.
            if (mService.isScanWorking()) {
                if (mService.isScanEnd()) {
                    mService.scanAllPaths();
                }
            } else {
                mService.scanAllPaths();
            }
        } else if (mCurrentFragmentId == FRAGMENT_HISTORY_ID) {
            mCurrentFragment.loadHistoryList();
        }
    }

    @Override
    protected void showErrorDialog() {
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(getString(ResourceUtils.getStringId("play_error")))
                .setNegativeButton(getString(ResourceUtils.getStringId("ok")), new

                        DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Dismissing the error falls back to the fragment's default media.
                                mCurrentFragment.playDefaultMedia();
                            }
                        }).show();
    }

    @Override
    protected int getCurrentMediaType() {
        return Constants.Value.TYPE_AUDIO;
    }
}
