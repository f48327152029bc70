/*
 * Lists the audio play history from MediaDatabase in a flat adapter built from child-style rows.
 * onActivityCreated turns on the refresh indicator and calls loadHistoryList, which reads the
 * history on a background thread and posts the list to mHandler. displayHistoryList then turns the
 * indicator off and either shows the empty notice or fills the adapter and shows the clear menu.
 * Swiping a row removes it from the adapter and deletes its uri from the history table.
 * clearHistory asks for confirmation, then empties the adapter and clears the stored audio history
 * in the background. The showEmptyView override hides the clear menu each time the empty view
 * appears.
 */
package com.ts.dvdplayer.audio;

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

public class AudioHistoryFragment extends BaseFragment {
    /**
     * Created with the default constructor, this handler runs on the looper of the thread that
     * builds the fragment, so displayHistoryList can update views after the background load.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // This local shadows the inherited mDisplayList field, which stays unchanged; the list
            // goes straight to displayHistoryList.
            List<MediaWrapper> mDisplayList = (List<MediaWrapper>) message.obj;
            displayHistoryList(mDisplayList);
        }
    };

    @Override
    protected int getContentLayoutId() {
        return ResourceUtils.getLayoutId("common_display_list_layout");
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initDisplayAdapter() {
        // An anonymous BaseAdapter is used instead of DisplayListAdapter, so history has no
        // storage or group levels and each row is one media item.
        mDisplayAdapter = new BaseAdapter<MediaWrapper>() {

            @Override
            protected int getLayoutId(int index) {
                return ResourceUtils.getLayoutId("media_child_item");
            }

            @Override
            protected void initViews(BaseAdapter.ViewHolder holder, int position) {
                super.initViews(holder, position);

                // Focus handling is set up only when the IS_DEAL_WITH_FOCUS_EVENT option is on.
                if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT) {
                    setFocusEnabled(holder);
                }

                int collectionIconId = ResourceUtils.getId("child_item_collection_area");
                int audioIconId = ResourceUtils.getId("child_item_audio_icon");
                int videoIconId = ResourceUtils.getId("child_item_video_icon");
                int videoBackgroundId = ResourceUtils.getId("child_item_video_background");

                int videoBackgroundMarginLeftId = ResourceUtils.getDimenId("child_item_video_background_marginLeft");
                int videoIconMarginLeftId = ResourceUtils.getDimenId("child_item_video_icon_marginLeft");
                int audioIconMarginLeftId = ResourceUtils.getDimenId("child_item_audio_icon_marginLeft");

                // The collection area and the video widgets of the shared child layout are hidden,
                // leaving the audio icon and title.
                holder.getChild(collectionIconId).setVisibility(View.INVISIBLE);
                holder.getChild(videoIconId).setVisibility(View.INVISIBLE);
                holder.getChild(videoBackgroundId).setVisibility(View.INVISIBLE);

                // History items have no collection area, so the icons are shifted left
                Resources resources = DVDApplication.getAppResources();
                int videoBackgroundMarginLeft = resources.getDimensionPixelOffset(videoBackgroundMarginLeftId);
                int videoIconMarginLeft = resources.getDimensionPixelOffset(videoIconMarginLeftId);
                int audioIconMarginLeft = resources.getDimensionPixelOffset(audioIconMarginLeftId);

                holder.setLeftMarginParams(videoBackgroundId, videoBackgroundMarginLeft - 18);
                holder.setLeftMarginParams(videoIconId, videoIconMarginLeft - 18);
                holder.setLeftMarginParams(audioIconId, audioIconMarginLeft - 24);
            }

            @Override
            protected void bindData(BaseAdapter.ViewHolder holder, int position) {
                MediaWrapper mediaWrapper = getItem(position);

                // Only audio items get a title and a picture bound; rows of any other type are
                // left unbound.
                if (mediaWrapper.getType() == MediaWrapper.TYPE_AUDIO) {
                    int titleId = ResourceUtils.getId("child_item_title");
                    int audioIconId = ResourceUtils.getId("child_item_audio_icon");

                    holder.setText(titleId, MediaRetriever.getPlayName(mediaWrapper));
                    holder.setBitmap(audioIconId, BitmapUtil.getMediaPicture(mediaWrapper));
                }
            }

            @Override
            protected void onClick(View v, BaseAdapter.ViewHolder holder, int position) {
                // Clicking a row plays that item through playCurrentMedia.
                MediaWrapper mediaWrapper = mDisplayAdapter.getItem(position);
                playCurrentMedia(mediaWrapper, true);
            }
        };

        mDisplayView.setAdapter(mDisplayAdapter);

        TouchCallback callback = new TouchCallback(mDisplayAdapter);
        callback.setOnSwipedListener(new TouchCallback.OnSwipedListener() {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
                // The item is read before removeItem so its uri is still available for the
                // database delete. updateDisplayList then shows the empty notice if that was the
                // last row.
                MediaWrapper mediaWrapper = mDisplayAdapter.getItem(position);
                mDisplayAdapter.removeItem(position);
                updateDisplayList();

                final String uri = mediaWrapper.getUri().toString();
                // This delete runs on the calling thread, unlike the load and clear, which go
                // through runBackground.
                MediaDatabase.getInstance().deleteHistoryUri(uri);
            }
        });

        new ItemTouchHelper(callback).attachToRecyclerView(mDisplayView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The refresh indicator stays on until displayHistoryList turns it off when the background
        // load posts its result.
        mActivity.toggleRefresh(true);
        loadHistoryList();
    }

    private void displayHistoryList(List<MediaWrapper> list) {
        mActivity.toggleRefresh(false);

        if (list.isEmpty()) {
            showEmptyView(ResourceUtils.getStringId("empty_history_notice"));
        } else {
            showDisplayView(true);
            // The clear menu is shown only when there are history rows to clear.
            mActivity.showMenuClear(true);

            mDisplayAdapter.addAll(list);
            mDisplayAdapter.notifyDataSetChanged();

            mActivity.updateThumbnails(list);
        }
    }

    /**
     * Service list updates are ignored here; AudioListActivity returns before calling this while
     * history is shown, and history reloads only through loadHistoryList.
     */
    public void updateList(MediaList mediaList) {
    }

    @Override
    public void updateItem(MediaWrapper mediaWrapper) {
        // Any audio update is forwarded without expansion checks, because the flat list has no
        // groups.
        if (mediaWrapper.getType() != MediaWrapper.TYPE_AUDIO) {
            return;
        }

        mDisplayAdapter.updateItem(mediaWrapper);
    }

    @Override
    public void loadHistoryList() {
        DVDApplication.runBackground(new Runnable() {

            @Override
            public void run() {
                MediaDatabase database = MediaDatabase.getInstance();
                // Only audio history is read. The list reaches mHandler as message.obj, with a
                // what code of 0.
                ArrayList<MediaWrapper> mediaList = database.getHistory(MediaWrapper.TYPE_AUDIO);
                Message.obtain(mHandler, 0, mediaList).sendToTarget();
            }
        });
    }

    @Override
    public void clearHistory() {
        new AlertDialog.Builder(mActivity)
                .setMessage(ResourceUtils.getStringId("clear_history_message"))
                .setPositiveButton(ResourceUtils.getStringId("yes"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The adapter is emptied as soon as the user confirms, before the database
                        // clear has run in the background.
                        mDisplayAdapter.clear();
                        mDisplayAdapter.notifyDataSetChanged();

                        showEmptyView(ResourceUtils.getStringId("empty_history_notice"));

                        DVDApplication.runBackground(new Runnable() {

                            @Override
                            public void run() {
                                MediaDatabase database = MediaDatabase.getInstance();
                                database.clearHistory(MediaWrapper.TYPE_AUDIO);
                            }
                        });
                    }
                })

                .setNegativeButton(ResourceUtils.getStringId("no"), null)
                .show();
    }

    @Override
    public List<MediaWrapper> getSearchResults(String keyword) {
        // The search covers only the history rows loaded into the adapter.
        return SearchHelper.getSearchResults(keyword, mDisplayAdapter.getAll());
    }

    @Override
    protected void updateDisplayList() {
        if (mDisplayAdapter.isEmpty()) {
            showEmptyView(ResourceUtils.getStringId("empty_history_notice"));
        }
    }

    @Override
    protected void showEmptyView(int messageId) {
        // Every empty state, whether from loading, swiping or clearing, also hides the clear menu
        // through this override.
        super.showEmptyView(messageId);
        mActivity.showMenuClear(false);
    }

    @Override
    public int getFragmentType() {
        return Constants.Value.FRAGMENT_HISTORY;
    }
}
