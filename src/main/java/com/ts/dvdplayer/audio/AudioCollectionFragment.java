/*
 * Shows the audio items that getCollectionList picks out of the service's full media list, in a
 * grouped DisplayListAdapter. updateList stores the new MediaList, reads the current media before
 * rebuilding, refills the adapter through updateDisplayAdapter and then reselects that media,
 * expanding its group and scrolling to it. Swiping a row does not remove it at once; it opens the
 * delete dialog. The selection and scroll methods move to an item only when it is part of the
 * collection.
 */
package com.ts.dvdplayer.audio;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.adapter.DisplayListAdapter;
import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.helper.SearchHelper;
import com.ts.dvdplayer.helper.TouchCallback;
import com.ts.dvdplayer.media.MediaList;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;

import java.util.List;

public class AudioCollectionFragment extends BaseFragment {

    @Override
    protected int getContentLayoutId() {
        return ResourceUtils.getLayoutId("common_display_list_layout");
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initDisplayAdapter() {
        mDisplayAdapter = new DisplayListAdapter(this, Constants.Value.TYPE_AUDIO);
        mDisplayView.setAdapter(mDisplayAdapter);

        // The swipe callback wraps mDisplayAdapter, so the adapter must be created and set before
        // the callback is built.
        TouchCallback callback = new TouchCallback(mDisplayAdapter);
        callback.setOnSwipedListener(new TouchCallback.OnSwipedListener() {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
                // The swipe position is a display position in a list that holds group rows, so the
                // item is read with getDisplayItem and cast; showDeleteDialog decides whether it
                // is removed.
                MediaWrapper mediaWrapper = (MediaWrapper) mDisplayAdapter.getDisplayItem(position);
                showDeleteDialog(position, mediaWrapper);
            }
        });

        new ItemTouchHelper(callback).attachToRecyclerView(mDisplayView);
    }

    @Override
    public void updateItem(MediaWrapper mediaWrapper) {
        // Updates are forwarded only for audio items that are collected and whose group is
        // expanded; any other update is ignored here.
        if (mediaWrapper.getType() != MediaWrapper.TYPE_AUDIO) {
            return;
        }

        if (!mediaWrapper.isCollected()) {
            return;
        }

        if (!mDisplayAdapter.isGroupItemExpanded(mediaWrapper)) {
            return;
        }

        mDisplayAdapter.updateItem(mediaWrapper);
    }

    @Override
    public void updateList(MediaList mediaList) {
        mMediaList = mediaList;

        // The current media is read before mDisplayList is replaced, so it can be reselected after
        // the adapter is refilled.
        MediaWrapper mediaWrapper = getCurrentMedia();
        mDisplayList = getCollectionList(mMediaList.getAllList());
        updateDisplayAdapter();
        selectedCurrentMedia(mediaWrapper);
    }

    private void updateDisplayAdapter() {
        // An empty collection clears the adapter and shows the empty notice. Otherwise the rows
        // are added, the view is shown and thumbnails are requested for the new list.
        if (mDisplayList.isEmpty()) {
            mDisplayAdapter.clear();
            mDisplayAdapter.notifyDataSetChanged();
            showEmptyView(ResourceUtils.getStringId("empty_collection_list"));
        } else {
            showDisplayView(true);

            mDisplayAdapter.addAll(mDisplayList);
            mDisplayAdapter.notifyDataSetChanged();

            mActivity.updateThumbnails(mDisplayList);
        }
    }

    public void displayCurrentStorage(String storage) {
        // Rebuilds from the whole collection and does not filter by storage.
        mDisplayList = getCollectionList(mMediaList.getAllList());
        updateDisplayAdapter();
    }

    @Override
    public void selectedCurrentMedia(MediaWrapper mediaWrapper) {
        // Media outside the collection is still passed to setSelectedMedia, but no group is
        // expanded and nothing scrolls.
        if (mDisplayList.indexOf(mediaWrapper) == -1) {
            mDisplayAdapter.setSelectedMedia(mediaWrapper);
            return;
        }

        if (!mDisplayAdapter.isGroupItemExpanded(mediaWrapper)) {
            mDisplayAdapter.expandedGroupItem(mediaWrapper);
        }

        mDisplayAdapter.setSelectedMedia(mediaWrapper);
        // The position is read after the group is expanded, so it counts the rows that the
        // expansion adds.
        int position = mDisplayAdapter.indexOf(mediaWrapper);
        mDisplayView.scrollToPosition(position);
    }

    @Override
    public List<MediaWrapper> getSearchResults(String keyword) {
        // The search covers only the rows held by the adapter, not the service's full list.
        return SearchHelper.getSearchResults(keyword, mDisplayAdapter.getAll());
    }

    @Override
    protected void updateDisplayList() {
        if (mDisplayAdapter.isEmpty()) {
            showEmptyView(ResourceUtils.getStringId("empty_collection_list"));
        }
    }

    @Override
    public void collapseAllDisplayItem() {
        // If a group is open, the first call collapses all groups; when none is open, the call
        // reselects and reveals the current media, so repeated taps alternate between the two.
        if (mDisplayAdapter.hasGroupItemExpanded()) {
            mDisplayAdapter.collapseAllGroupItems();
        } else {
            selectedCurrentMedia(getCurrentMedia());
        }
    }

    @Override
    public void scrollToPosition() {
        MediaWrapper mediaWrapper = getCurrentMedia();

        if (mDisplayList.indexOf(mediaWrapper) == -1) {
            mDisplayAdapter.setSelectedMedia(mediaWrapper);
            return;
        }

        // Unlike selectedCurrentMedia, this never expands a group; it scrolls only when the
        // media's group is already open.
        if (mDisplayAdapter.isGroupItemExpanded(mediaWrapper)) {
            mDisplayAdapter.setSelectedMedia(mediaWrapper);
            int position = mDisplayAdapter.indexOf(mediaWrapper);
            mDisplayView.scrollToPosition(position);
        } else {
            mDisplayAdapter.setSelectedMedia(mediaWrapper);
        }
    }

    @Override
    public int getFragmentType() {
        return Constants.Value.FRAGMENT_COLLECTION;
    }
}
