/*
 * Browses audio by storage path, showing the playlist of one selected storage at a time in a
 * DisplayListAdapter that holds storage headers, groups and an optional notice row. initData
 * builds the list of storage paths without the DVD path. displayCurrentStorage loads one storage's
 * playlist into the adapter and then shows a scanning or empty notice, starts a scan of a path not
 * yet scanned, or requests thumbnails. updateList follows the storage of the current media unless
 * the user is viewing a different storage that is expanded. selectedCurrentMedia expands the
 * needed level and scrolls to the item; mSelectedStorage carries the chosen storage between these
 * steps.
 */
package com.ts.dvdplayer.audio;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.adapter.DisplayListAdapter;
import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.bean.StorageItem;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.helper.SearchHelper;
import com.ts.dvdplayer.helper.TouchCallback;
import com.ts.dvdplayer.media.MediaList;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioListFragment extends BaseFragment {

    @Override
    protected int getContentLayoutId() {
        return ResourceUtils.getLayoutId("common_display_list_layout");
    }

    @Override
    protected void initData() {
        // A new list is built, so removing the DVD path leaves the application's list untouched.
        mPathsList = new ArrayList<String>(DVDApplication.getPathList());
        mPathsList.remove(Constants.DVD_PATH);
    }

    @Override
    protected void initDisplayAdapter() {
        mDisplayAdapter = new DisplayListAdapter(this, Constants.Value.TYPE_AUDIO);
        mDisplayView.setAdapter(mDisplayAdapter);

        TouchCallback callback = new TouchCallback(mDisplayAdapter);
        callback.setOnSwipedListener(new TouchCallback.OnSwipedListener() {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
                MediaWrapper mediaWrapper = (MediaWrapper) mDisplayAdapter.getDisplayItem(position);
                showDeleteDialog(position, mediaWrapper);
            }
        });

        new ItemTouchHelper(callback).attachToRecyclerView(mDisplayView);
    }

    @Override
    public void updateItem(MediaWrapper mediaWrapper) {
        if (mediaWrapper.getType() != MediaWrapper.TYPE_AUDIO) {
            return;
        }

        // Updates are forwarded only when both the item's storage and its group are expanded.
        if (!mDisplayAdapter.isStorageItemExpanded(mediaWrapper)) {
            return;
        }

        if (!mDisplayAdapter.isGroupItemExpanded(mediaWrapper)) {
            return;
        }

        mDisplayAdapter.updateItem(mediaWrapper);
    }

    public void updateList(MediaList mediaList) {
        mMediaList = mediaList;
        MediaWrapper mediaWrapper = getCurrentMedia();
        String storage = MediaRetriever.getStorage(mediaWrapper);

        // Example: storage A is selected and expanded while the current media is on storage B, so
        // the view stays on A. A is redrawn and re-expanded only when it is showing a notice row;
        // otherwise nothing changes.
        if (!TextUtils.isEmpty(mSelectedStorage) && !TextUtils.equals(mSelectedStorage, storage)) {
            boolean isStorageExpanded = mDisplayAdapter.isStorageItemExpanded(new StorageItem(mSelectedStorage));

            if (isStorageExpanded) {
                if (mDisplayAdapter.hasNoticeView()) {
                    displayCurrentStorage(mSelectedStorage);
                    // expandedStorageItem is called again with true after displayCurrentStorage
                    // refills the adapter, so the header is expanded after the rebuild.
                    mDisplayAdapter.expandedStorageItem(new StorageItem(mSelectedStorage), true);
                }

                return;
            }
        }

        // When no other storage is being viewed, the view switches to the current media's storage
        // and selects that media.
        displayCurrentStorage(storage);
        selectedCurrentMedia(mediaWrapper);
    }

    @Override
    public void displayCurrentStorage(String storage) {
        mActivity.setTitle(storage);
        mSelectedStorage = storage;

        mDisplayList = mMediaList.getPlayList(storage);

        // A null playlist for the storage is replaced by an empty list, so the later indexOf calls
        // in this fragment work on a list.
        if (mDisplayList == null) {
            Log.d(TAG, "displayCurrentStorage: storage = " + storage);
            mDisplayList = new ArrayList<>();
        }

        showDisplayView(true);
        mDisplayAdapter.addAll(mPathsList, mDisplayList);

        // Checks run in order: a scan working on this path shows the scanning notice; a path whose
        // scan is not finished shows it and starts a scan; a scanned empty path shows the empty
        // notice; only a scanned path with items requests thumbnails.
        if (isScanWorking() && isScanningMountedPath(storage)) {
            Log.d(TAG, "displayCurrentStorage: scanning storage =" + storage);
            int messageId = ResourceUtils.getStringId("scanning_audio_notice");
            mDisplayAdapter.addNoticeView(messageId);
        } else if (!isScanPathFinished(storage)) {
            Log.d(TAG, "displayCurrentStorage: start scan storage = " + storage);

            int messageId = ResourceUtils.getStringId("scanning_audio_notice");
            mDisplayAdapter.addNoticeView(messageId);
            mService.scanCurrentPath(storage, false);
        } else if (mDisplayList.isEmpty()) {
            Log.d(TAG, "displayCurrentStorage: empty storage = " + storage);

            int messageId = ResourceUtils.getStringId("empty_audio_notice");
            mDisplayAdapter.addNoticeView(messageId);
        } else {
            mActivity.updateThumbnails(mDisplayList);
        }
    }

    @Override
    protected void updateDisplayList() {
    }

    @Override
    public void selectedCurrentMedia(MediaWrapper mediaWrapper) {
        if (mDisplayList.indexOf(mediaWrapper) == -1) {
            return;
        }

        // Each call expands one level: a collapsed storage first, otherwise a collapsed group. The
        // position is read after that change.
        if (!mDisplayAdapter.isStorageItemExpanded(mediaWrapper)) {
            mDisplayAdapter.expandedStorageItem(mediaWrapper);
        } else if (!mDisplayAdapter.isGroupItemExpanded(mediaWrapper)) {
            mDisplayAdapter.expandedGroupItem(mediaWrapper);
        }

        mDisplayAdapter.setSelectedMedia(mediaWrapper);
        int position = mDisplayAdapter.indexOf(mediaWrapper);
        mDisplayView.scrollToPosition(position);
    }

    @Override
    public List<MediaWrapper> getSearchResults(String keyword) {
        // Unlike the other views, the search covers every audio item in the MediaList, not only
        // the storage on screen.
        return SearchHelper.getSearchResults(keyword, mMediaList.getAllList());
    }

    @Override
    public void collapseAllDisplayItem() {
        // The first call collapses any expanded storage. A later call switches to the current
        // media's storage if it differs from mSelectedStorage and then reselects that media.
        if (mDisplayAdapter.hasStorageItemExpanded()) {
            mDisplayAdapter.collapseAllStorageItems();
        } else {
            MediaWrapper mediaWrapper = getCurrentMedia();
            String mediaStorage = MediaRetriever.getStorage(mediaWrapper);

            if (!TextUtils.equals(mSelectedStorage, mediaStorage)) {
                displayCurrentStorage(mediaStorage);
            }

            selectedCurrentMedia(mediaWrapper);
        }
    }

    @Override
    public void scrollToPosition() {
        MediaWrapper mediaWrapper = getCurrentMedia();

        if (mDisplayList.indexOf(mediaWrapper) == -1) {
            return;
        }

        // This scrolls only when both the storage and the group are already open; it never expands
        // anything.
        if (mDisplayAdapter.isStorageItemExpanded(mediaWrapper)
                && mDisplayAdapter.isGroupItemExpanded(mediaWrapper)) {
            mDisplayAdapter.setSelectedMedia(mediaWrapper);
            int position = mDisplayAdapter.indexOf(mediaWrapper);
            mDisplayView.scrollToPosition(position);
        } else {
            mDisplayAdapter.setSelectedMedia(mediaWrapper);
        }
    }

    @Override
    public int getFragmentType() {
        return Constants.Value.FRAGMENT_LOCAL;
    }
}
