/*
 * Lists the video play history read from MediaDatabase, lets the user swipe single entries away or
 * clear them all, and hides the clear menu whenever the list is empty. Loading runs on a
 * background thread: loadHistoryList queries the database there and posts the result through
 * mHandler, which calls displayHistoryList on the handler's thread and stops the refresh
 * indicator. Deletions update the adapter first and the database afterwards, so the screen changes
 * without waiting for storage. The media list passed to updateList is not used, since history
 * comes only from the database.
 */
package com.ts.dvdplayer.video;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.adapter.BaseAdapter;
import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.helper.SearchHelper;
import com.ts.dvdplayer.helper.TouchCallback;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaList;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.BitmapUtil;
import com.ts.dvdplayer.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoHistoryFragment extends BaseFragment {

    /**
     * Built with the no-argument constructor, this handler runs on the looper of the thread that
     * creates the fragment; msg.obj carries the list from loadHistoryList and msg.what is not
     * read.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            List<MediaWrapper> mMediaWrappers = (List<MediaWrapper>) msg.obj;
            displayHistoryList(mMediaWrappers);
        };
    };

    @Override
    protected void initData() { }

    @Override
    protected int getContentLayoutId() {
        return ResourceUtils.getLayoutId("common_display_list_layout");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The clear menu is offered only while the adapter holds entries.
        mActivity.showMenuClear(!mDisplayAdapter.isEmpty());
    }

    @Override
    protected void initDisplayAdapter() {
        mDisplayAdapter = new BaseAdapter<MediaWrapper>() {

            @Override
            protected int getLayoutId(int type) {
                return ResourceUtils.getLayoutId("media_child_item");
            }

            @Override
            protected void initViews(ViewHolder holder, int type) {
                super.initViews(holder, type);
                // Every row reuses the shared child-item layout, with the collection area and
                // audio icon hidden.
                if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT) setFocusEnabled(holder);
                int collectionAreaId = ResourceUtils.getId("child_item_collection_area");
                int audioIconId = ResourceUtils.getId("child_item_audio_icon");
                int videoIconId = ResourceUtils.getId("child_item_video_icon");
                int videoBackgroundId = ResourceUtils.getId("child_item_video_background");
                int videoBackgroundLeftId = ResourceUtils.getDimenId("child_item_video_background_marginLeft");
                int videoIconLeftId = ResourceUtils.getDimenId("child_item_video_icon_marginLeft");
                int audioIconLeftId = ResourceUtils.getDimenId("child_item_audio_icon_marginLeft");
                holder.getChild(collectionAreaId).setVisibility(View.INVISIBLE);
                holder.getChild(audioIconId).setVisibility(View.INVISIBLE);

                Resources res = DVDApplication.getAppResources();
                int videoBackgroundLeft = res.getDimensionPixelOffset(videoBackgroundLeftId);
                int videoIconLeft = res.getDimensionPixelOffset(videoIconLeftId);
                int audioIconLeft = res.getDimensionPixelOffset(audioIconLeftId);
                // Each left margin is the dimension resource minus a fixed pixel amount; a 40px
                // background margin, for example, becomes 22px.
                holder.setLeftMarginParams(videoBackgroundId, videoBackgroundLeft - 18);
                holder.setLeftMarginParams(videoIconId, videoIconLeft - 18);
                holder.setLeftMarginParams(audioIconId, audioIconLeft - 24);
            }

            @Override
            protected void bindData(ViewHolder holder, int position) {
                MediaWrapper mw = getItem(position);
                // Only video entries get a title and picture bound.
                if (mw.getType() != MediaWrapper.TYPE_VIDEO) return;
                int textId = ResourceUtils.getId("child_item_title");
                int bitmapId = ResourceUtils.getId("child_item_video_icon");
                holder.setText(textId, MediaRetriever.getPlayName(mw));
                holder.setBitmap(bitmapId, BitmapUtil.getMediaPicture(mw));
            }

            @Override
            protected void onClick(View v, ViewHolder holder, int position) {
                playCurrentMedia(mDisplayAdapter.getItem(position), true);
            }
        };
        mDisplayView.setAdapter(mDisplayAdapter);
        TouchCallback<MediaWrapper> touchCallback = new TouchCallback<>(mDisplayAdapter);
        touchCallback.setOnSwipedListener(new TouchCallback.OnSwipedListener() {
            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int position) {
                // The item is read before removeItem, because after removal the same position
                // refers to the next entry.
                MediaWrapper mw = mDisplayAdapter.getItem(position);
                mDisplayAdapter.removeItem(position);
                // When this was the last entry, this shows the empty notice and, through the
                // showEmptyView override, hides the clear menu.
                updateDisplayList();
                String path = mw.getUri().toString();

                // History rows are keyed by the media URI string.
                MediaDatabase.getInstance().deleteHistoryUri(path);
            }
        });
        ItemTouchHelper helper = new ItemTouchHelper(touchCallback);
        helper.attachToRecyclerView(mDisplayView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The refresh indicator stays on until displayHistoryList receives the database result.
        mActivity.toggleRefresh(true);
        loadHistoryList();
    }

    private void displayHistoryList(List<MediaWrapper> mDisplayList) {
        mActivity.toggleRefresh(false);
        // An empty result leaves the adapter unchanged and shows the empty notice instead.
        if (mDisplayList.isEmpty()) {
            showEmptyView(ResourceUtils.getStringId("empty_history_notice"));
            return;
        }
        showDisplayView(true);
        mActivity.showMenuClear(true);
        mDisplayAdapter.addAll(mDisplayList);
        mDisplayAdapter.notifyDataSetChanged();
        mActivity.updateThumbnails(mDisplayList);
    }

    @Override
    public void loadHistoryList() {
        DVDApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                // The database read runs off the main thread; only the result crosses back through
                // mHandler, with what set to 0.
                ArrayList<MediaWrapper> mDisplayList = MediaDatabase.getInstance().getHistory(MediaWrapper.TYPE_VIDEO);
                Message.obtain(mHandler, 0, mDisplayList).sendToTarget();
            }
        });
    }

    @Override
    public void clearHistory() {
        new AlertDialog.Builder(mActivity)
            .setMessage(ResourceUtils.getStringId("clear_history_message"))
            .setPositiveButton(ResourceUtils.getStringId("yes"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The adapter is emptied at once and the database is cleared afterwards in the
                    // background; choosing no only dismisses the dialog.
                    mDisplayAdapter.clear();
                    mDisplayAdapter.notifyDataSetChanged();
                    showEmptyView(ResourceUtils.getStringId("empty_history_notice"));
                    DVDApplication.runBackground(new Runnable() {
                        @Override
                        public void run() {
                            MediaDatabase.getInstance().clearHistory(MediaWrapper.TYPE_VIDEO);
                        }
                    });
                }
            })
            .setNegativeButton(ResourceUtils.getStringId("no"), null)
            .show();
    }

    @Override
    public List<MediaWrapper> getSearchResults(String keyword) {
        return SearchHelper.getSearchResults(keyword, mDisplayAdapter.getAll());
    }

    @Override
    protected void updateDisplayList() {
        // Shows the empty notice only after the adapter runs out of entries.
        if (!mDisplayAdapter.isEmpty()) return;
        showEmptyView(ResourceUtils.getStringId("empty_history_notice"));
    }

    @Override
    protected void showEmptyView(int resId) {
        super.showEmptyView(resId);
        // Every path that shows the empty notice also hides the clear menu, since there is nothing
        // left to clear.
        mActivity.showMenuClear(false);
    }

    @Override
    public void updateItem(MediaWrapper mw) {
        // Non-video media never appear in this list, so their updates are dropped.
        if (mw.getType() != MediaWrapper.TYPE_VIDEO) return;

        mDisplayAdapter.updateItem(mw);
    }

    @Override
    public int getFragmentType() {
        return Constants.Value.FRAGMENT_HISTORY;
    }

    /**
     * History is loaded only from the database, so the media list is not used.
     */
    @Override
    public void updateList(MediaList mMediaList) {}

}
