/*
 * Base class for the media list screens: it inflates the layout that a subclass names, sets up the
 * list view, and then lets the subclass fill the adapter through abstract hooks. It answers the
 * host activity's D-pad questions about whether focus may leave the list or move within it, using
 * the focused view's Integer tag as the item position. It keeps the list in step with storage
 * mount and unmount events. Playback queries go to a MediaPlayerService that must first be
 * supplied through bindService; until then they return false, 0 or null. Deleting and collecting
 * media update the adapter, the service and the media database.
 */
package com.ts.dvdplayer.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.MediaPlayerService;
import com.ts.dvdplayer.adapter.BaseAdapter;
import com.ts.dvdplayer.bean.StorageItem;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaList;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.FileUtils;
import com.ts.dvdplayer.utils.ResourceUtils;
import com.ts.dvdplayer.widget.AutoFitRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {

    /**
     * Holds only the prefix here; onAttach adds the simple class name on every attach.
     */
    protected String TAG = "HOOCCHI/";

    protected BaseListActivity mActivity;
    protected BaseAdapter<MediaWrapper> mDisplayAdapter;
    protected AutoFitRecyclerView mDisplayView;

    protected MediaList mMediaList;
    protected List<MediaWrapper> mDisplayList;

    /**
     * Storage root now on display. onPause clears it and updateUnmountedStorage sets it; while it
     * is non-null, a mount event shows that storage again.
     */
    protected String mSelectedStorage;
    /**
     * When non-null, mount and unmount events keep it in step, and removePath is called with true;
     * when null, removePath gets false.
     */
    protected List<String> mPathsList;

    protected MediaPlayerService mService;
    protected SharedPreferences mSettings;
    private TextView mEmptyView;

    @Override 
    public void onAttach(Context context) {
        super.onAttach(context);
        TAG += getClass().getSimpleName();
        Log.d(TAG, "onAttach()");
        // The cast assumes the host extends BaseListActivity; any other host throws
        // ClassCastException.
        if (getActivity() != null) {
            mActivity = (BaseListActivity) getActivity();
        }
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        final View fragmentView = inflater.inflate(getContentLayoutId(), container, false);
        // May be null if the layout has no such view; showEmptyView checks for that, but
        // showDisplayView does not.
        mEmptyView = (TextView) fragmentView.findViewById(ResourceUtils.getId("tv_empty_notice"));
        // The view and adapter are set up before initData runs, so subclasses can load data
        // straight into the adapter.
        initDisplayViews(fragmentView);
        initData();
        return fragmentView;
    }

    private void initDisplayViews(final View fragmentView) {
        mDisplayView = (AutoFitRecyclerView) fragmentView.findViewById(ResourceUtils.getId("display_list"));
        // The list starts with one span. Every animator duration is zero, so adds, moves, removals
        // and changes show at once with no animation.
        mDisplayView.setHasFixedSize(true);
        mDisplayView.setSpanCount(1);
        RecyclerView.ItemAnimator animator = mDisplayView.getItemAnimator();
        animator.setMoveDuration(0);
        animator.setAddDuration(0);
        animator.setRemoveDuration(0);
        animator.setChangeDuration(0);
        initDisplayAdapter();
    }

    protected abstract int getContentLayoutId();

    protected abstract void initData();

    protected abstract void initDisplayAdapter();

    public abstract void updateList(MediaList list);

    public abstract void updateItem(MediaWrapper media);

    public abstract int getFragmentType();

    /**
     * Tells whether focus may leave the list. It returns true when the list is empty (after
     * telling the activity focus is off the list), when it is not a grid, when nothing is focused,
     * and for fragment types other than collection and local.
     */
    public boolean isRemoveListFocus() {
        final boolean isEmpty = isListEmpty();
        if (isEmpty) {
            setFocusOnList(false);
            return true;
        }

        if (!isGridList()) {
            return true;
        }

        final View focusItem = mDisplayView.findFocus();
        if (focusItem == null) {
            return true;
        }
        boolean isRemoveFocus = true;
        // The focused view's tag must hold an Integer position, or this cast throws.
        final int selectedPosition = (int) focusItem.getTag();
        int spanCount = mDisplayView.getSpanCount();
        final int type = getFragmentType();
        // In the collection view only the first column lets focus out: with span 4, position 8
        // gives 8 % 4 = 0, so true; position 5 gives 1, so false.
        if (type == Constants.Value.FRAGMENT_COLLECTION) {
            isRemoveFocus = (selectedPosition % spanCount == 0);
        } else if (type == Constants.Value.FRAGMENT_LOCAL) {
            // A local card checks its index in the full getAll list, not its display position,
            // because the two can differ. Other focused views always let focus out.
            if (focusItem.getId() == ResourceUtils.getId("card_view")) {
                final MediaWrapper display = (MediaWrapper) mDisplayAdapter.getDisplayItem(selectedPosition);
                int realPosition = mDisplayAdapter.getAll().indexOf(display);
                isRemoveFocus = (realPosition % spanCount == 0);
            } else {
                isRemoveFocus = true;
            }
        }
        return isRemoveFocus;
    }

    /**
     * Returns false when an up move starts in the top row or a down move starts in the bottom row,
     * so the activity handles that key; it returns true for moves that stay inside the list.
     */
    public boolean isUpdateItemFocus(boolean isMoveUp) {
        final boolean isEmpty = isListEmpty();
        if (isEmpty) {
            setFocusOnList(false);
            return false;
        }

        final View focusItem = mDisplayView.findFocus();
        if (focusItem == null) {
            return false;
        }

        int selectedPosition = (int) focusItem.getTag();
        int spanCount = mDisplayView.getSpanCount();

        int realCount, lastRowCount;
        realCount = mDisplayAdapter.getItemCount();
        RecyclerView.LayoutManager manager = mDisplayView.getLayoutManager();
        // With a staggered layout the top edge is position 0 alone.
        if (manager instanceof StaggeredGridLayoutManager) {
            if (selectedPosition == 0 && isMoveUp) {
                return false;
            }
            if (!mDisplayAdapter.isGridList()) {
                if (selectedPosition == realCount - 1 && !isMoveUp) {
                    return false;
                }
            } else if (!(mDisplayAdapter.getDisplayItem(realCount - 1) instanceof StorageItem)) {
                int columnCount = mDisplayAdapter.getAll().size() % spanCount;
                lastRowCount = realCount - (columnCount == 0 ? spanCount : columnCount);
                if (selectedPosition >= lastRowCount && !isMoveUp) {
                    if (selectedPosition <= realCount - 1) {
                        return false;
                    }
                }
            } else if (selectedPosition == realCount - 1 && !isMoveUp) {
                return false;
            }
        } else {
            // Positions 0 to spanCount-1 form the top row.
            if (selectedPosition >= 0 && selectedPosition < spanCount && isMoveUp) {
                return false;
            }
            // Length of the last row. realCount 10 and span 3 give 1, so only position 9 blocks
            // down. realCount 9 gives 0, which becomes 3, so positions 6 to 8 block it.
            if (spanCount > 1) {
                lastRowCount = realCount % spanCount;
                lastRowCount = lastRowCount == 0 ? spanCount : lastRowCount;
            } else {
                lastRowCount = 1;
            }
            if (selectedPosition >= realCount - lastRowCount && selectedPosition <= realCount - 1
                    && !isMoveUp) {
                return false;
            }
        }
        return true;
    }

    public boolean isGridList() {
        return mDisplayAdapter.isGridList();
    }

    public boolean isListEmpty() {
        return mDisplayAdapter.isEmpty();
    }

    public void setFocusOnList(boolean focusOnList) {
        if (mActivity != null) {
            mActivity.setFocusOnList(focusOnList);
        }
    }

    public void updateDisplayMethod() {}

    public AutoFitRecyclerView getDisplayView() {
        return mDisplayView;
    }

    protected abstract void updateDisplayList();

    /**
     * Shows either the list or the empty notice, never both; nothing happens before the list view
     * exists.
     */
    protected void showDisplayView(final boolean isShow) {
        if (mDisplayView != null) {
            mDisplayView.setVisibility(isShow ? View.VISIBLE : View.GONE);
            mEmptyView.setVisibility(isShow ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The notice text is set first, then the list is hidden.
     */
    protected void showEmptyView(int resId) {
        if (mEmptyView != null) {
            mEmptyView.setText(resId);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        showDisplayView(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Needs mActivity from onAttach. The activity refreshes this fragment's list and keeps it
        // as the resumed fragment.
        mActivity.updateList(this);
        mActivity.setResumeFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        mSelectedStorage = null;
    }

    public void loadHistoryList() {}

    /**
     * Records the new path. If a storage is on display, it is shown again and the service's
     * current media is selected in it.
     */
    public void updateMountedStorage(String path) {
        if (mPathsList != null) {
            mPathsList.add(path);
        }
        if (mSelectedStorage != null) {
            displayCurrentStorage(mSelectedStorage);
            // Update selected media.
            selectedCurrentMedia(getCurrentMedia());
        }
    }

    public void displayCurrentStorage(String path) {}

    /**
     * Removes the path's items from the adapter. If the current media's storage differs from the
     * one on display, that storage is shown, its media is selected, and the storage is remembered.
     */
    public void updateUnmountedStorage(String path) {
        if (mPathsList != null) {
            mDisplayAdapter.removePath(true, path);
            mPathsList.remove(path);
        } else {
            mDisplayAdapter.removePath(false, path);
        }
        String storage = MediaRetriever.getStorage(getCurrentMedia());
        if (!TextUtils.equals(storage, mSelectedStorage)) {
            displayCurrentStorage(storage);
            selectedCurrentMedia(getCurrentMedia());
            mSelectedStorage = storage;
        }
    }

    public void bindService(MediaPlayerService service) {
        mService = service;
    }

    /**
     * This and the other service wrappers return false, 0 or null while no service is bound.
     */
    public boolean isScanWorking() {
        if (mService != null) {
            return mService.isScanWorking();
        }
        return false;
    }

    public boolean isScanningMountedPath(String path) {
        if (mService != null) {
            return mService.isScanningPath(path);
        }
        return false;
    }

    public boolean isScanPathFinished(String path) {
        if (mService != null) {
            return mService.isScanFinished(path);
        }
        return false;
    }

    public void selectedCurrentMedia(MediaWrapper media) {}

    public void scrollToPosition() {}

    public long getCurrentTime() {
        if (mService != null) {
            return mService.getTime();
        }
        return 0;
    }

    public MediaWrapper getCurrentMedia() {
        if (mService != null) {
            return mService.getCurrentMedia();
        }
        return null;
    }

    /**
     * Reselects only when the service reports the media as removed.
     */
    public void removeMedia(MediaWrapper media) {
        if (mService != null && mService.removeMedia(media)) {
            selectedCurrentMedia(getCurrentMedia());
        }
    }

    /**
     * A missing file shows the not-exist dialog. With no service, or while the media's storage is
     * being scanned, the request is dropped. Audio starts at once; for other types only the
     * current media is set. Playing from the list also marks play-from-start and closes the
     * activity with no transition.
     */
    public void playCurrentMedia(MediaWrapper media, boolean playFromList) {
        if (!FileUtils.isMediaFileExist(media)) {
            showNotExistDialog();
            return;
        }

        if (mService == null) {
            return;
        }

        String path = MediaRetriever.getStorage(media);
        if (mService.isScanWorking() && mService.isScanningPath(path)) {
            return;
        }
        mService.setCurrentMedia(media);
        if (mService.getMediaType() == Constants.Value.TYPE_AUDIO) {
            mService.playCurrentMedia();
        }
        if (playFromList) {
            mService.setPlayFromStart(true);
            mActivity.finish();
            mActivity.overridePendingTransition(0, 0);
        }
    }

    private void showNotExistDialog() {
        // The message follows the activity's media type. Refresh calls onRefresh on the activity;
        // cancel only closes the dialog.
        int msgId = (mActivity.getCurrentMediaType() == Constants.Value.TYPE_VIDEO) ?
                ResourceUtils.getStringId("video_not_exist_refresh") :
                ResourceUtils.getStringId("audio_not_exist_refresh");
        new AlertDialog.Builder(mActivity)
                .setCancelable(false)
                .setMessage(msgId)
                .setPositiveButton(ResourceUtils.getStringId("refresh"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mActivity.onRefresh();
                            }
                        })
                .setNegativeButton(ResourceUtils.getStringId("cancel"), null).show();
    }

    /**
     * Returns a new list of the collected items, in their original order.
     */
    protected List<MediaWrapper> getCollectionList(List<MediaWrapper> mediaList) {
        List<MediaWrapper> tmpList = new ArrayList<>();
        for (MediaWrapper media : mediaList) {
            if (media.isCollected()) {
                tmpList.add(media);
            }
        }
        return tmpList;
    }

    /**
     * Confirming deletes the item. Cancelling redraws the row at that position through its
     * adapter.
     */
    protected void showDeleteDialog(final int position, final MediaWrapper media) {
        String msg = String.format(
                getString(ResourceUtils.getStringId("delete_file_msg")), MediaRetriever.getPlayName(media));
        new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ResourceUtils.getStringId("confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMedia(position, media);
                    }
                }).setNegativeButton(ResourceUtils.getStringId("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseAdapter adapter = (BaseAdapter)getDisplayView().getAdapter();
                        adapter.notifyItemChanged(position);
                    }
                }).show();
    }

    /**
     * Order: drop the row, let the subclass rebuild its list, start the real delete, then set the
     * adapter again to redraw the view, and show a short notice.
     */
    private void deleteMedia(int position, MediaWrapper media) {
        RecyclerView displayView = getDisplayView();
        BaseAdapter adapter = (BaseAdapter) displayView.getAdapter();
        adapter.removeItem(position);
        updateDisplayList();
        deleteRealMedia(media);
        displayView.setAdapter(adapter);
        Snackbar snackbar = Snackbar.make(getDisplayView(),
                ResourceUtils.getStringId("file_deleted_already"), Snackbar.LENGTH_SHORT);
        snackbar.show();
    }
    
    /**
     * The file and its database record are removed on a background thread, while the service
     * removal runs at once on the calling thread without waiting for it.
     */
    private void deleteRealMedia(final MediaWrapper media) {
        DVDApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteFile(media.getUri().getPath());
                MediaDatabase.getInstance().removeMedia(media.getUri());
            }
        });
        this.removeMedia(media);
    }

    /**
     * Plays the service's current media without closing the activity, then selects it; with no
     * current media it does nothing.
     */
    public void playDefaultMedia() {
        MediaWrapper media = getCurrentMedia();
        if (media != null) {
            playCurrentMedia(media, false);
            selectedCurrentMedia(media);
        }
    }

    /**
     * Reads the media's collected flag as it now stands. An item no longer collected leaves the
     * collection view. The flag is then written to the media list and the database.
     */
    public void dealCollectEvent(int position, MediaWrapper media) {
        boolean isCollected = media.isCollected();
        if (!isCollected) {
            cancelCollect(position);
        }
        mMediaList.update(media);
        MediaDatabase.getInstance().updateMedia(media.getUri(),
                14, isCollected);
    }

    public void clearHistory() {

    }

    /**
     * Only the collection fragment drops the row, from both the display list and the adapter,
     * before the subclass rebuilds its list.
     */
    private void cancelCollect(int position) {
        if (getFragmentType() != Constants.Value.FRAGMENT_COLLECTION) {
            return;
        }
        MediaWrapper media = (MediaWrapper) mDisplayAdapter.getDisplayItem(position);
        mDisplayList.remove(media);
        mDisplayAdapter.removeItem(position);
        updateDisplayList();
    }

    public abstract List<MediaWrapper> getSearchResults(String key);

    public void translateGridToList() {
    }

    public void collapseAllDisplayItem() {
    }
}
