/*
 * Shows the collected videos from the service's media list in either a grid or a grouped list,
 * rebuilding the adapter whenever the mode flips and saving the mode in settings. updateList
 * filters the full list into mDisplayList, pushes it into the adapter, then marks and scrolls to
 * the media now playing. One TouchCallback outlives every adapter swap: a swipe opens the delete
 * dialog and a drag selection swaps the row's background. setVideoAdapter dereferences
 * mTouchCallback, so initDisplayAdapter must run before initData.
 */
package com.ts.dvdplayer.video;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.adapter.DisplayGridAdapter;
import com.ts.dvdplayer.adapter.DisplayListAdapter;
import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.helper.SearchHelper;
import com.ts.dvdplayer.helper.TouchCallback;
import com.ts.dvdplayer.media.MediaList;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;

import java.util.List;

public class VideoCollectionFragment extends BaseFragment {

    /**
     * Mirrors the saved DISPLAY_METHOD value; true means the list adapter with group rows, false
     * means the grid adapter.
     */
    private boolean isListMode = false;
    /**
     * Created once in initDisplayAdapter and re-pointed at each new adapter in setVideoAdapter.
     */
    private TouchCallback<MediaWrapper> mTouchCallback;

    @Override
    protected int getContentLayoutId() {
        return ResourceUtils.getLayoutId("common_display_list_layout");
    }

    @Override
    protected void initData() {
        isListMode = mSettings.getBoolean(Constants.Key.DISPLAY_METHOD, false);
        setVideoAdapter(isListMode);
    }

    @Override
    protected void initDisplayAdapter() {
        mTouchCallback = new TouchCallback<>();
        mTouchCallback.setOnSwipedListener(new TouchCallback.OnSwipedListener() {
            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int position) {
                // The position comes from the adapter, so the item is read through getDisplayItem
                // rather than from mDisplayList.
                MediaWrapper mw = (MediaWrapper) mDisplayAdapter.getDisplayItem(position);
                showDeleteDialog(position, mw);
            }

        });
        mTouchCallback.setOnSelectedListener(new TouchCallback.OnSelectedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int position) {
                // The highlight drawable depends on which adapter is active; clearView below
                // restores the matching normal background.
                if (mDisplayAdapter instanceof DisplayGridAdapter) {
                    holder.itemView.setBackgroundResource(
                            ResourceUtils.getDrawableId("grid_item_drawable_dn"));
                } else {
                    holder.itemView.setBackgroundResource(
                            ResourceUtils.getDrawableId("ic_media_list_item_dn"));
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
                if (mDisplayAdapter instanceof DisplayGridAdapter) {
                    holder.itemView.setBackgroundResource(
                            ResourceUtils.getDrawableId("grid_item_background"));
                } else {
                    holder.itemView.setBackgroundResource(
                            ResourceUtils.getDrawableId("btn_media_list_item_background"));
                }
            }
        });
        ItemTouchHelper helper = new ItemTouchHelper(mTouchCallback);
        helper.attachToRecyclerView(mDisplayView);
    }

    private void setVideoAdapter(boolean isListMode) {
        if (isListMode) {
            mDisplayAdapter = new DisplayListAdapter(this, Constants.Value.TYPE_VIDEO);
            // List mode uses one column; grid mode takes its column count from an integer
            // resource.
            mDisplayView.setSpanCount(1);
        } else {
            mDisplayAdapter = new DisplayGridAdapter(this);
            int spanCount = getResources().getInteger(
                    ResourceUtils.getIntegerId("grid_adapter_span_count"));
            mDisplayView.setSpanCount(spanCount);
        }
        // Both the swipe callback and the view must see the new adapter, or swipe positions would
        // be resolved against the old one.
        mTouchCallback.setAdapter(mDisplayAdapter);
        mDisplayView.setAdapter(mDisplayAdapter);
        // mDisplayList stays null until the first updateList, so a mode switch before then only
        // installs an empty adapter.
        if (mDisplayList != null) {
            updateDisplayAdapter();
            selectedCurrentMedia(getCurrentMedia());
        }
    }

    /**
     * Video only
     */
    @Override
    public void updateItem(MediaWrapper mw) {
        // Drops non-video and uncollected media; in list mode it also skips media whose group is
        // collapsed, since no row shows it.
        if (mw.getType() != MediaWrapper.TYPE_VIDEO) return;
        if (!mw.isCollected()) return;
        if (mDisplayAdapter instanceof DisplayListAdapter) {
            if (!mDisplayAdapter.isGroupItemExpanded(mw)) return;
        }
        mDisplayAdapter.updateItem(mw);
    }

    @Override
    public void updateList(MediaList mediaList) {
        mMediaList = mediaList;
        // getCollectionList narrows the service's full list down to the collected items.
        mDisplayList = getCollectionList(mMediaList.getAllList());
        updateDisplayAdapter();
        selectedCurrentMedia(getCurrentMedia());
    }

    private void updateDisplayAdapter() {
        // On an empty collection the adapter is emptied and not refilled.
        if (mDisplayList.isEmpty()) {
            mDisplayAdapter.clear();
            mDisplayAdapter.notifyDataSetChanged();
            showEmptyView(ResourceUtils.getStringId("empty_collection_list"));
            return;
        }
        showDisplayView(true);
        mDisplayAdapter.addAll(mDisplayList);
        mDisplayAdapter.notifyDataSetChanged();
        mActivity.updateThumbnails(mDisplayList);
    }

    @Override
    public void displayCurrentStorage(String path) {
        mDisplayList = getCollectionList(mMediaList.getAllList());
        updateDisplayAdapter();
    }

    @Override
    public void selectedCurrentMedia(MediaWrapper media) {
        // The mDisplayList index serves only as a membership test, because adapter positions
        // differ in list mode where group rows are interleaved.
        int position = mDisplayList.indexOf(media);
        if (position == -1) return;

        // Expanding the group first puts the media's own row into the adapter, so the indexOf
        // below can find it.
        if (isListMode) mDisplayAdapter.expandedGroupItem(media);
        mDisplayAdapter.setSelectedMedia(media);
        position = mDisplayAdapter.indexOf(media);
        mDisplayView.scrollToPosition(position);
    }

    @Override
    public void updateDisplayMethod() {
        isListMode = !isListMode;
        setVideoAdapter(isListMode);
        // apply writes the new mode asynchronously; the in-memory flag is already updated.
        mSettings.edit().putBoolean(Constants.Key.DISPLAY_METHOD, isListMode).apply();
    }

    @Override
    public void translateGridToList() {
        // updateDisplayMethod toggles, so calling it while in list mode would switch back to the
        // grid.
        if (isListMode) return;
        updateDisplayMethod();
    }

    @Override
    public List<MediaWrapper> getSearchResults(String keyword) {
        // Searches whatever the adapter currently holds, not mDisplayList.
        return SearchHelper.getSearchResults(keyword, mDisplayAdapter.getAll());
    }

    @Override
    protected void updateDisplayList() {
        // Shows the empty notice only once the adapter has no items left, for example after the
        // last deletion.
        if (!mDisplayAdapter.isEmpty()) return;
        showEmptyView(ResourceUtils.getStringId("empty_collection_list"));
    }

    @Override
    public void collapseAllDisplayItem() {
        // Only the list adapter has groups; repeated calls alternate between collapsing every
        // group and re-expanding the group holding the current media.
        if (!(mDisplayAdapter instanceof DisplayListAdapter)) return;

        if (mDisplayAdapter.hasGroupItemExpanded()) mDisplayAdapter.collapseAllGroupItems();
        else selectedCurrentMedia(getCurrentMedia());
    }

    @Override
    public void scrollToPosition() {
        MediaWrapper mw = getCurrentMedia();
        int position = mDisplayList.indexOf(mw);
        // The selection mark is always set; scrolling happens only when the media is in the
        // collection and, in list mode, its group is already expanded, because unlike
        // selectedCurrentMedia this never expands a group.
        if (position == -1) {
            mDisplayAdapter.setSelectedMedia(mw);
            return;
        }
        if (mDisplayAdapter instanceof DisplayListAdapter && !mDisplayAdapter.isGroupItemExpanded(mw)) {
            mDisplayAdapter.setSelectedMedia(mw);
            return;
        }
        mDisplayAdapter.setSelectedMedia(mw);
        position = mDisplayAdapter.indexOf(mw);
        mDisplayView.scrollToPosition(position);
    }

    @Override
    public int getFragmentType() {
        return Constants.Value.FRAGMENT_COLLECTION;
    }

}
