/*
 * Plays a single video file handed to it by a VIEW intent whose MIME type starts with "video",
 * inside a fixed-size preview area with a tap-to-show control overlay. Playback starts only once
 * two things have happened, in either order: the bound service has connected and accepted
 * EnterMode(0), and the video surface has been created. Both callbacks call playVideo, which
 * returns early until both hold. A single Handler drives the once-a-second progress refresh, the
 * overlay auto-hide after OVERLAY_TIMEOUT and a 5-second loading timeout. onPause stops and
 * releases the player, drops all queued messages, unbinds the service and finishes the activity.
 */
package com.ts.dvdplayer.video;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.adapter.DisplayGridAdapter;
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

public class VideoListFragment extends BaseFragment {
	private boolean isRefresh = false;
	private boolean isListMode = false;
	private TouchCallback<MediaWrapper> mTouchCallback;

	public void setRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}

	@Override
	protected int getContentLayoutId() {
		return ResourceUtils.getLayoutId("common_display_list_layout");
	}

	@Override
	protected void initData() {
		mPathsList = new ArrayList<>(DVDApplication.getPathList());
		mPathsList.remove(Constants.DVD_PATH);

		isListMode = mSettings.getBoolean(Constants.Key.DISPLAY_METHOD, false);
		setVideoAdapter(isListMode);
	}

	@Override
	protected void initDisplayAdapter() {
		mTouchCallback = new TouchCallback<>();
		mTouchCallback.setOnSwipedListener(new TouchCallback.OnSwipedListener() {
			@Override
			public void onSwiped(RecyclerView.ViewHolder holder, int position) {
				MediaWrapper media = (MediaWrapper) mDisplayAdapter.getDisplayItem(position);
				showDeleteDialog(position, media);
			}
		});

		mTouchCallback.setOnSelectedListener(new TouchCallback.OnSelectedListener() {
			@Override
			public void onSelectedChanged(RecyclerView.ViewHolder holder, int position) {
				if (mDisplayAdapter instanceof DisplayGridAdapter) {
					holder.itemView.setBackgroundResource(ResourceUtils.getDrawableId("grid_item_drawable_dn"));
				} else {
					holder.itemView.setBackgroundResource(ResourceUtils.getDrawableId("ic_media_list_item_dn"));
				}
			}

			@Override
			public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
				if (mDisplayAdapter instanceof DisplayGridAdapter) {
					holder.itemView.setBackgroundResource(ResourceUtils.getDrawableId("grid_item_background"));
				} else {
					holder.itemView.setBackgroundResource(ResourceUtils.getDrawableId("btn_media_list_item_background"));
				}
			}
		});

		ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(mTouchCallback);
		mItemTouchHelper.attachToRecyclerView(mDisplayView);
	}

	private void setVideoAdapter(boolean isListMode) {
		if (isListMode) {
			mDisplayAdapter = new DisplayListAdapter(this, Constants.Value.TYPE_VIDEO);
			mDisplayView.setSpanCount(1);
		} else {
			mDisplayAdapter = new DisplayGridAdapter(this);
			int spanCount = getResources().getInteger(ResourceUtils.getIntegerId("grid_adapter_span_count"));
			mDisplayView.setSpanCount(spanCount, true);
		}
		mTouchCallback.setAdapter(mDisplayAdapter);
		mDisplayView.setAdapter(mDisplayAdapter);

		if (!TextUtils.isEmpty(mSelectedStorage)) {
			displayCurrentStorage(mSelectedStorage);

			MediaWrapper media = getCurrentMedia();
			selectedCurrentMedia(media);
		}
	}

	@Override
	public void updateItem(MediaWrapper media) {
		// only video items are shown here
		if (media.getType() != MediaWrapper.TYPE_VIDEO) {
			return;
		}

		if (mDisplayAdapter instanceof DisplayListAdapter && !mDisplayAdapter.isGroupItemExpanded(media)) {
			return;
		} else if (mDisplayAdapter instanceof DisplayGridAdapter && !mDisplayAdapter.isStorageItemExpanded(media)) {
			return;
		}

		mDisplayAdapter.updateItem(media);
	}

	@Override
	public void updateList(MediaList mediaList) {
		mMediaList = mediaList;
		MediaWrapper media = getCurrentMedia();
		String root = MediaRetriever.getStorage(media);
		if (!TextUtils.isEmpty(mSelectedStorage) && !TextUtils.equals(mSelectedStorage, root)) {
			if (mDisplayAdapter.isStorageItemExpanded(new StorageItem(mSelectedStorage))) {
				if (mDisplayAdapter.hasNoticeView()) {
					displayCurrentStorage(mSelectedStorage);
					mDisplayAdapter.expandedStorageItem(new StorageItem(mSelectedStorage), true);
				}

				isRefresh = false;
				return;
			}
		}

		displayCurrentStorage(root);
		selectedCurrentMedia(media);
		isRefresh = false;
	}

	@Override
	public void displayCurrentStorage(String storage) {
		mActivity.setTitle(storage);
		mSelectedStorage = storage;

		mDisplayList = mMediaList.getPlayList(storage);
		if (mDisplayList == null ) {
			mDisplayList = new ArrayList<>();
		}

		showDisplayView(true);
		mDisplayAdapter.addAll(mPathsList, mDisplayList);

		if (isScanWorking() && isScanningMountedPath(storage)) {
			mDisplayAdapter.addNoticeView(ResourceUtils.getStringId("scanning_video_notice"));
			return;
		}

		if (!isScanPathFinished(storage)) {
			mDisplayAdapter.addNoticeView(ResourceUtils.getStringId("scanning_video_notice"));
			mService.scanCurrentPath(storage, false);
			return;
		}

		if (mDisplayList.isEmpty()) {
			mDisplayAdapter.addNoticeView(ResourceUtils.getStringId("empty_video_notice"));
			return;
		}
		
		mActivity.updateThumbnails(mDisplayList);
	}

	@Override
	public void selectedCurrentMedia(MediaWrapper media) {
		int p = mDisplayList.indexOf(media);
		if (p == -1) {
			return;
		}

		if (!mDisplayAdapter.isStorageItemExpanded(media)) {
			mDisplayAdapter.expandedStorageItem(media);
		}

		mDisplayAdapter.setSelectedMedia(media);

		int index = mDisplayAdapter.indexOf(media);
		if (mDisplayAdapter instanceof DisplayGridAdapter) {
			// scroll to the start of the grid row
			index -= p % 3;
			if (isRefresh) {
				return;
			}
		}

		mDisplayView.scrollToPosition(index);
	}

	@Override
	protected void updateDisplayList() {

	}

	@Override
	public void updateDisplayMethod() {
		isListMode = !isListMode;
		setVideoAdapter(isListMode);

		mSettings.edit().putBoolean(Constants.Key.DISPLAY_METHOD, isListMode).apply();
	}

	@Override
	public void translateGridToList() {
		if (!isListMode) {
			updateDisplayMethod();
		}
	}

	@Override
	public List<MediaWrapper> getSearchResults(String text) {
		return SearchHelper.getSearchResults(text, mMediaList.getAllList());
	}

	@Override
	public int getFragmentType() {
		return Constants.Value.FRAGMENT_LOCAL;
	}

	@Override
	public void collapseAllDisplayItem() {
		if (mDisplayAdapter.hasStorageItemExpanded()) {
			mDisplayAdapter.collapseAllStorageItems();
		} else {
			MediaWrapper media = getCurrentMedia();
			String root = MediaRetriever.getStorage(media);
			if (!TextUtils.equals(mSelectedStorage, root)) {
				displayCurrentStorage(root);
			}

			isRefresh = mDisplayAdapter instanceof  DisplayGridAdapter;
			selectedCurrentMedia(media);
		}
	}

	@Override
	public void scrollToPosition() {
		MediaWrapper media = getCurrentMedia();
		int p =  mDisplayList.indexOf(media);
		if (p == -1) {
			return;
		}

		if (mDisplayAdapter.isStorageItemExpanded(media)) {
			if (mDisplayAdapter instanceof DisplayListAdapter && !mDisplayAdapter.isGroupItemExpanded(media)) {
				mDisplayAdapter.setSelectedMedia(media);
				return;
			}

			mDisplayAdapter.setSelectedMedia(media);
			int index = mDisplayAdapter.indexOf(media);

			if (mDisplayAdapter instanceof DisplayGridAdapter) {
				index -= p % 3;
			}

			mDisplayView.scrollToPosition(index);
		} else {
			mDisplayAdapter.setSelectedMedia(media);
		}
	}
}
