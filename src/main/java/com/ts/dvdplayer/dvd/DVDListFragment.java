/*
 * Shows the disc's media in a grouped list under two storage entries, "audio" and "video", that
 * the user switches between. mMediaType selects which DVD list is displayed. mPathsList holds the
 * storage labels, with the other type listed only when it has entries. updateList builds a new
 * adapter from the service's media list, while displayCurrentStorage swaps the type inside the
 * existing adapter. An optional header, enabled by a boolean resource, shows the current type's
 * label and icon and hides while a storage row is first on screen. playCurrentMedia chooses
 * between playing in the current player, launching the audio or video screen with a start index,
 * or handing off to DVDAudioActivity by broadcast.
 */
package com.ts.dvdplayer.dvd;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.adapter.DisplayListAdapter;
import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.bean.StorageItem;
import com.ts.dvdplayer.helper.SearchHelper;
import com.ts.dvdplayer.media.MediaList;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class DVDListFragment extends BaseFragment {
    private int mMediaType;
    private boolean isShowHeadView;
    private String audio;
    private String video;
    private View mHeaderView;
    private ImageView mHeaderIcon;
    private TextView mHeaderTitle;
    private List<String> mPathsList = new ArrayList<>();

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!isShowHeadView) {
                return;
            }

            // Assumes the list uses a GridLayoutManager; any other manager would throw
            // ClassCastException here.
            int firstVisiblePosition = ((GridLayoutManager) recyclerView.getLayoutManager())
                    .findFirstVisibleItemPosition();

            updateHeaderView(firstVisiblePosition);
        }
    };

    /**
     * The type travels in the arguments bundle, so it survives fragment recreation.
     */
    public static DVDListFragment newInstance(int mediaType) {
        DVDListFragment fragment = new DVDListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.Key.DVD_MEDIA_TYPE, mediaType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getContentLayoutId() {
        return ResourceUtils.getLayoutId("common_display_list_layout");
    }

    @Override
    protected void initData() {
        if (getArguments() != null) {
            mMediaType = getArguments().getInt(Constants.Key.DVD_MEDIA_TYPE, Constants.Value.TYPE_AUDIO);
        }
        // These localized labels serve both as storage row names and as keys compared against
        // mSelectedStorage.
        audio = getString(ResourceUtils.getStringId("audio"));
        video = getString(ResourceUtils.getStringId("video"));
        isShowHeadView = getResources().getBoolean(ResourceUtils.getBoolId("is_dvd_show_head_view"));
    }

    /**
     * Left empty; the adapter is created in updateDisplayAdapter once a media list is available.
     */
    @Override
    protected void initDisplayAdapter() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewStub headerViewStub = (ViewStub) view.findViewById(ResourceUtils.getId("dvd_viewstub"));
        // The header views exist only after the stub is inflated, so the lookups below must come
        // after this call. A stub can be inflated only once.
        headerViewStub.inflate();

        mHeaderView = view.findViewById(ResourceUtils.getId("storage_item_root"));
        mHeaderIcon = (ImageView) view.findViewById(ResourceUtils.getId("storage_item_icon"));
        mHeaderTitle = (TextView) view.findViewById(ResourceUtils.getId("storage_item_title"));

        setHeaderValues();

        mHeaderView.setVisibility(isShowHeadView ? View.VISIBLE : View.GONE);
        mHeaderView.setBackgroundResource(ResourceUtils.getDrawableId("header_view_background"));
        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the header hides it and collapses every storage row.
                mHeaderView.setVisibility(View.GONE);
                mDisplayAdapter.collapseAllStorageItems();
            }
        });
        mDisplayView.addOnScrollListener(mScrollListener);
    }

    @Override
    protected void updateDisplayList() {

    }

    @Override
    public void updateItem(MediaWrapper mediaWrapper) {
        // Media outside the current type's list, or any media before a list is loaded, is ignored.
        if (mDisplayList == null || mDisplayList.indexOf(mediaWrapper) == -1) {
            return;
        }

        // Only rows inside an expanded group are refreshed, since collapsed ones are not
        // displayed.
        if (!mDisplayAdapter.isGroupItemExpanded(mediaWrapper)) {
            return;
        }

        mDisplayAdapter.updateItem(mediaWrapper);
    }

    @Override
    public void updateList(MediaList mediaList) {
        mMediaList = mediaList;
        // updateStorageList sets mSelectedStorage to the label for mMediaType, so the branch below
        // yields the same type again.
        updateStorageList();
        if (mSelectedStorage.equals(audio)) {
            mMediaType = Constants.Value.TYPE_AUDIO;
        } else if (mSelectedStorage.equals(video)) {
            mMediaType = Constants.Value.TYPE_VIDEO;
        }
        mDisplayList = mMediaList.getDVDList(mMediaType);
        updateDisplayAdapter();
    }

    private void updateStorageList() {
        mPathsList.clear();
        // Example: mMediaType is video and the disc has 3 audio items, giving mPathsList [audio,
        // video] with video selected. With no audio items it is [video]. Audio always comes first.
        if (mMediaType == Constants.Value.TYPE_AUDIO) {
            mSelectedStorage = audio;
            mPathsList.add(audio);
            List<MediaWrapper> videoMediaList = mMediaList.getDVDList(Constants.Value.TYPE_VIDEO);
            if (videoMediaList != null && !videoMediaList.isEmpty()) {
                mPathsList.add(video);
            }
        } else {
            List<MediaWrapper> audioMediaList = mMediaList.getDVDList(Constants.Value.TYPE_AUDIO);
            if (audioMediaList != null && !audioMediaList.isEmpty()) {
                mPathsList.add(audio);
            }
            mSelectedStorage = video;
            mPathsList.add(video);
        }
    }

    @Override
    public void displayCurrentStorage(String storagePath) {
        mSelectedStorage = storagePath;
        // A path matching neither label leaves mMediaType unchanged, and the current type's list
        // is shown again.
        if (mSelectedStorage.equals(audio)) {
            mMediaType = Constants.Value.TYPE_AUDIO;
        } else if (mSelectedStorage.equals(video)) {
            mMediaType = Constants.Value.TYPE_VIDEO;
        }

        mDisplayList = mMediaList.getDVDList(mMediaType);
        ((DisplayListAdapter) mDisplayAdapter).setMediaType(mMediaType);
        mDisplayAdapter.addAll(mPathsList, mDisplayList);
        mActivity.updateThumbnails(mDisplayList);
    }

    private void updateDisplayAdapter() {
        // A new adapter is built on each updateList, and the current media is selected only after
        // it is attached to the view.
        mDisplayAdapter = new DisplayListAdapter(this, mMediaType, true);
        mDisplayAdapter.addAll(mPathsList, mDisplayList);
        mDisplayView.setAdapter(mDisplayAdapter);
        selectedCurrentMedia(getCurrentMedia());
        mActivity.updateThumbnails(mDisplayList);
    }

    @Override
    public int getFragmentType() {
        return Constants.Value.FRAGMENT_LOCAL;
    }

    @Override
    public void selectedCurrentMedia(MediaWrapper mediaWrapper) {
        // Media not in the current list is left unselected.
        if (mDisplayList.indexOf(mediaWrapper) == -1) {
            return;
        }

        // Only one level opens per call: a collapsed storage row is expanded; otherwise a
        // collapsed group is.
        if (!mDisplayAdapter.isStorageItemExpanded(mediaWrapper)) {
            mDisplayAdapter.expandedStorageItem(mediaWrapper);
        } else if (!mDisplayAdapter.isGroupItemExpanded(mediaWrapper)) {
            mDisplayAdapter.expandedGroupItem(mediaWrapper);
        }
        mDisplayAdapter.setSelectedMedia(mediaWrapper);
        int index = mDisplayAdapter.indexOf(mediaWrapper);
        // Targets the row just above the item; an item at adapter index 7 scrolls to position 6.
        mDisplayView.scrollToPosition(index - 1);
    }

    @Override
    public List<MediaWrapper> getSearchResults(String query) {
        return SearchHelper.getSearchResults(query, mDisplayList);
    }

    @Override
    public void playCurrentMedia(MediaWrapper mediaWrapper, boolean requestPlay) {
        if (mService == null) {
            return;
        }
        // The audio info is reset before choosing a branch, even when playback stays in the same
        // player.
        mService.resetAudioInfo();
        boolean isVideoMedia = mediaWrapper.getType() == MediaWrapper.TYPE_VIDEO;
        boolean isVideoPlaying = mService.getMediaType() == Constants.Value.TYPE_VIDEO;
        // Four cases. Video playing and video chosen: play in place. Video playing and audio
        // chosen: exit, then open the audio screen. Audio playing and video chosen: exit, then
        // open the video screen. Audio playing and audio chosen: set the media and hand off by
        // broadcast.
        if (isVideoPlaying) {
            if (isVideoMedia) {
                super.playCurrentMedia(mediaWrapper, true);
            } else {
                Log.d(TAG, "playCurrentMedia audio: Send ACTION_EXIT_ACTIVITY");
                // Screens listening for ACTION_EXIT_ACTIVITY close before the other player is
                // launched.
                mActivity.sendBroadcast(new Intent(Constants.Action.ACTION_EXIT_ACTIVITY));
                enterMediaWindow(mediaWrapper, Constants.Value.TYPE_AUDIO);
            }
        } else {
            if (isVideoMedia) {
                Log.d(TAG, "playCurrentMedia video: Send ACTION_EXIT_ACTIVITY");
                mActivity.sendBroadcast(new Intent(Constants.Action.ACTION_EXIT_ACTIVITY));
                enterMediaWindow(mediaWrapper, Constants.Value.TYPE_VIDEO);
            } else {
                mService.setCurrentMedia(mediaWrapper);
                // DVDAudioActivity's receiver handles ACTION_START_PLAYBACK by showing loading and
                // playing the service's current media, which was just set.
                mActivity.finish();
                mActivity.sendBroadcast(new Intent(Constants.Action.ACTION_START_PLAYBACK));
            }
        }
    }

    private void enterMediaWindow(MediaWrapper mediaWrapper, int type) {
        Intent intent = new Intent();
        // Position within the type's DVD list, or -1 if the media is not in it.
        int index = mService.getMediaList().getDVDList(type).indexOf(mediaWrapper);
        Log.d(TAG, "enterMediaWindow: index = " + index);
        if (type == Constants.Value.TYPE_AUDIO) {
            intent.setComponent(new ComponentName(mActivity, "com.ts.dvdplayer.dvd.DVDAudioActivity"));
            int randomMode = mSettings.getInt(Constants.Key.DVD_RANDOM_MODE, Constants.Value.RANDOM_NONE);
            // In DVD mode with random-all, the index is taken from the shuffled list instead. An
            // item at 2 in the audio list but 5 in the random list passes 5.
            if (mService.isDvdMode() && randomMode == Constants.Value.RANDOM_ALL) {
                List<MediaWrapper> randomList = mService.getMediaList().getRandomList();
                index = randomList.indexOf(mediaWrapper);
                Log.d(TAG, "enterMediaWindow: audio random index = " + index);
            }
        } else {
            intent.setComponent(new ComponentName(mActivity, "com.ts.dvdplayer.dvd.DVDVideoActivity"));
        }
        intent.putExtra(Constants.Key.IS_DVD_MODE, true);
        intent.putExtra(Constants.Key.CURRENT_DVD_INDEX, index);
        intent.putExtra(Constants.Key.NEED_SHOW_LOADING, true);
        startActivity(intent);
    }

    private void updateHeaderView(int firstVisibleItemPosition) {
        // A storage row at the top means the real row is on screen, so the floating header is
        // hidden; any other row shows it.
        Object item = mDisplayAdapter.getDisplayItem(firstVisibleItemPosition);
        // Values are refreshed on each scroll because mMediaType can change when another storage
        // is picked.
        setHeaderValues();
        if (item instanceof StorageItem) {
            mHeaderView.setVisibility(View.GONE);
        } else {
            mHeaderView.setVisibility(View.VISIBLE);
        }
    }

    private void setHeaderValues() {
        String title = "";
        int iconResId;
        // The audio icon is the default. For a type that is neither audio nor video, the title
        // stays empty with that icon. IS_STORAGE_SELECTOR picks the selector backgrounds over the
        // plain icons.
        iconResId = Constants.Options.IS_STORAGE_SELECTOR ? ResourceUtils
                .getDrawableId("btn_audio_storage_background")
                : ResourceUtils.getDrawableId("ic_audio_storage");
        if (mMediaType == Constants.Value.TYPE_AUDIO) {
            title = audio;
        } else if (mMediaType == Constants.Value.TYPE_VIDEO) {
            title = video;
            iconResId = Constants.Options.IS_STORAGE_SELECTOR ? ResourceUtils
                    .getDrawableId("btn_video_storage_background")
                    : ResourceUtils.getDrawableId("ic_video_storage");
        }
        mHeaderTitle.setText(title);
        mHeaderIcon.setImageResource(iconResId);
    }

    @Override
    public void scrollToPosition() {
        MediaWrapper mediaWrapper = getCurrentMedia();
        if (mDisplayList.indexOf(mediaWrapper) == -1) {
            return;
        }
        // While the item's storage row or group is collapsed, only the selection changes;
        // scrolling happens only when the row is actually shown.
        if (!mDisplayAdapter.isStorageItemExpanded(mediaWrapper)) {
            mDisplayAdapter.setSelectedMedia(mediaWrapper);
            return;
        }
        if (!mDisplayAdapter.isGroupItemExpanded(mediaWrapper)) {
            mDisplayAdapter.setSelectedMedia(mediaWrapper);
            return;
        }
        mDisplayAdapter.setSelectedMedia(mediaWrapper);
        startScroll(mDisplayAdapter.indexOf(mediaWrapper));
    }

    private void startScroll(int index) {
        // For index 10: if row 10 is first visible, scroll to 9. If row 9 is first visible but
        // only partly, with 10 the first fully visible, scroll to 8. Otherwise scroll to 10.
        GridLayoutManager gridLayoutManager = (GridLayoutManager) mDisplayView.getLayoutManager();
        int firstCompletelyItemVisible = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
        int firstItemVisible = gridLayoutManager.findFirstVisibleItemPosition();
        if (firstItemVisible == index) {
            mDisplayView.scrollToPosition(index - 1);
        } else if (firstItemVisible == index - 1 && firstCompletelyItemVisible == index) {
            mDisplayView.scrollToPosition(index - 2);
        } else {
            mDisplayView.scrollToPosition(index);
        }
    }
}
