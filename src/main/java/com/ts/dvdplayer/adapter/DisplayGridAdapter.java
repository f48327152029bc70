/*
 * Builds a grid of media cards under expandable storage headers, driven by four collections that
 * must stay in step. mList holds every media item, mMediasMap groups those items by storage key,
 * and mStorageStatusMap records whether each header is open. mDisplayList is what the RecyclerView
 * shows: StorageItem headers, MediaWrapper cards and at most one notice view. The two-list addAll
 * builds collapsed headers and then groups the media. Clicking a header collapses every group and,
 * if that header was closed, splices its media (or the notice row when it has none) right after
 * it.
 */
package com.ts.dvdplayer.adapter;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.bean.StorageItem;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.BitmapUtil;
import com.ts.dvdplayer.utils.ResourceUtils;
import com.ts.dvdplayer.utils.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DisplayGridAdapter extends BaseAdapter<MediaWrapper> {
    private static final String TAG = "HOOCCHI/GridAdapter";

    /**
     * View types chosen by getItemViewType from the class of the display entry at a position.
     */
    private static final int STORAGE_ITEM = 0;
    private static final int GRID_ITEM = 1;
    private static final int NOTICE_ITEM = 2;

    private BaseFragment mFragment;
    /**
     * Rows as shown, mixing StorageItem, MediaWrapper and the notice TextView; adapter positions
     * index this list, not mList.
     */
    private List<Object> mDisplayList;
    /**
     * Storage key to its media; the keys are the strings passed to addAll plus any storage first
     * seen in fillMediasMap.
     */
    private ArrayMap<String, List<MediaWrapper>> mMediasMap;
    /**
     * Storage key to expanded flag; only headers built by addAll get an entry, and all start
     * collapsed.
     */
    private ArrayMap<String, Boolean> mStorageStatusMap;
    /**
     * Notice row shown under an expanded header whose group is empty; null until addNoticeView is
     * called.
     */
    private TextView mNoticeView;

    public DisplayGridAdapter(BaseFragment fragment) {
        this.mFragment = fragment;
        mDisplayList = new ArrayList<Object>();
        mMediasMap = new ArrayMap<String, List<MediaWrapper>>();
        mStorageStatusMap = new ArrayMap<String, Boolean>();
        // Stable ids are requested only when focus handling is switched on.
        setHasStableIds(Constants.Options.IS_DEAL_WITH_FOCUS_EVENT);
    }

    @Override
    public void addNoticeView(int resource) {
        // The TextView is never attached to a layout; it is stored in mDisplayList as data, and
        // bindData copies its text into the inflated notice layout.
        mNoticeView = new TextView(DVDApplication.getAppContext());
        mNoticeView.setText(resource);
    }

    @Override
    public boolean hasNoticeView() {
        return (mNoticeView != null);
    }

    /**
     * Does nothing; media enters only through the addAll overloads.
     */
    @Override
    public void addItem(int index, MediaWrapper item) {
    }

    @Override
    public void addItem(MediaWrapper item) {
    }

    /**
     * Also drops the notice view, so addNoticeView has to be called again after either addAll,
     * since both start by clearing.
     */
    @Override
    public void clear() {
        mList.clear();
        mDisplayList.clear();
        mMediasMap.clear();
        mStorageStatusMap.clear();
        mNoticeView = null;
    }

    /**
     * Flat mode with no headers: both lists hold the same items in the same order, so display
     * positions match mList positions.
     */
    @Override
    public void addAll(List<MediaWrapper> list) {
        clear();
        mList.addAll(list);
        mDisplayList.addAll(list);
    }

    @Override
    public void addAll(List<String> storageList, List<MediaWrapper> dataSet) {
        clear();
        // An entry that matches none of the branches below reuses the label and icon left by the
        // previous entry.
        String storage = "";
        boolean isSelectorStyle = Constants.Options.IS_STORAGE_SELECTOR;
        int localSelectorId = ResourceUtils.getDrawableId("btn_local_storage_background");
        int localIconId = ResourceUtils.getDrawableId("ic_local_storage");
        int iconId = (isSelectorStyle) ? localSelectorId : localIconId;
        // Counters are per type and follow list order, so two SD card paths get labels ending in "
        // 1" and " 2".
        int sdcardIndex = 0;
        int usbIndex = 0;
        // add storage item
        Resources resource = DVDApplication.getAppResources();
        String categoryAudio = resource.getString(ResourceUtils.getStringId("audio"));
        String categoryVideo = resource.getString(ResourceUtils.getStringId("video"));
        // Each entry string becomes a header and the key in both maps, so
        // MediaRetriever.getStorage must return the same string for media to land under that
        // header.
        for (String item : storageList) {
            StorageItem temp = new StorageItem(item);
            // Branch order matters: an entry containing the internal path is labelled internal
            // even if it also contains the SD card or USB marker.
            if (item.contains(Constants.INTERNAL_PATH)) {
                // local storage
                storage = resource.getString(ResourceUtils.getStringId("internal_storage"));
                iconId = (isSelectorStyle) ? localSelectorId : localIconId;
            } else if (item.contains(Constants.SDCARD)) {
                // sdcard storage
                sdcardIndex++;
                storage = resource.getString(ResourceUtils.getStringId("sdcard_storage")) + " " + sdcardIndex;
                iconId = (isSelectorStyle) ? ResourceUtils.getDrawableId("btn_sdcard_storage_background")
                        : ResourceUtils.getDrawableId("ic_sdcard_storage");
            } else if (item.contains(Constants.USB)) {
                // udisk storage
                usbIndex++;
                storage = resource.getString(ResourceUtils.getStringId("udisk_storage")) + " " + usbIndex;
                iconId = (isSelectorStyle) ? ResourceUtils.getDrawableId("btn_usb_storage_background")
                        : ResourceUtils.getDrawableId("ic_usb_storage");
            } else if (item.equals(categoryAudio)) {
                iconId = (isSelectorStyle) ? ResourceUtils.getDrawableId("btn_audio_storage_background")
                        : ResourceUtils.getDrawableId("ic_audio_storage");
                storage = item;
            } else if (item.equals(categoryVideo)) {
                iconId = (isSelectorStyle) ? ResourceUtils.getDrawableId("btn_video_storage_background")
                        : ResourceUtils.getDrawableId("ic_video_storage");
                storage = item;
            }
            temp.setDisplayStorage(storage);
            temp.setIconId(iconId);
            mDisplayList.add(temp);
            mMediasMap.put(item, new ArrayList<MediaWrapper>());
            mStorageStatusMap.put(item, false);
        }
        // add all media item.
        mList.addAll(dataSet);
        fillMediasMap();
    }

    /**
     * Groups every media item by storage key, skipping DVD media. A storage with no header gets a
     * new group list but no header row and no status entry.
     */
    private void fillMediasMap() {
        String storage;
        List<MediaWrapper> medias;
        for (MediaWrapper item : mList) {
            storage = MediaRetriever.getStorage(item);
            if (storage.equals(Constants.DVD_PATH))
                continue;
            medias = mMediasMap.get(storage);
            if (medias == null) {
                medias = new ArrayList<MediaWrapper>();
                mMediasMap.put(storage, medias);
            }
            medias.add(item);
        }
    }

    @Override
    public int getItemCount() {
        return mDisplayList.size();
    }

    /**
     * Indexes mList, which differs from adapter positions once headers exist; use getDisplayItem
     * for those.
     */
    @Override
    public MediaWrapper getItem(int position) {
        if (position < 0 || position >= mList.size()) {
            return null;
        }
        return mList.get(position);
    }

    @Override
    public Object getDisplayItem(int position) {
        if (position < 0 || position >= mDisplayList.size())
            return null;
        return mDisplayList.get(position);
    }

    @Override
    public void removePath(boolean isFileDeleted, String path) {
        int position;
        // The lookup uses a fresh StorageItem, so it relies on StorageItem equality. An expanded
        // header closes first, taking its media rows with it. The position is read before removal
        // so the notification points at the old slot.
        StorageItem item = new StorageItem(path);
        if (isStorageItemExpanded(item)) expandedStorageItem(item, false);
        position = mDisplayList.indexOf(item);
        mDisplayList.remove(item);
        // Media of the removed storage stay in mList; only the header, its status and its group
        // are dropped.
        mStorageStatusMap.remove(path);
        mMediasMap.remove(path);
        if (position != -1) notifyItemRemoved(position);
    }

    /**
     * Media rows are removed from mList, mDisplayList and their storage group, with the group
     * found by the item's storage key.
     */
    @Override
    public void removeItem(int position) {
        // Notice: Need to ensure only media data which can be removed.
        Object item = getDisplayItem(position);
        if (item instanceof StorageItem) {
            return;
        }
        MediaWrapper media = (MediaWrapper) item;
        mList.remove(media);
        mDisplayList.remove(position);
        String storage = MediaRetriever.getStorage(media);
        List<MediaWrapper> temps = mMediasMap.get(storage);
        if (temps != null) {
            temps.remove(media);
        }
        notifyItemRemoved(position);
    }

    /**
     * Swaps the passed instance in at the old index of each collection, using equals to find the
     * old one, so the new object replaces an equal but stale copy. Nothing happens unless the item
     * is currently on screen.
     */
    @Override
    public void updateItem(MediaWrapper item) {
        // firstly: find the item in displayList.
        int position = mDisplayList.indexOf(item);
        if (position == -1)
            return;
        // secondly: update storage list.
        String storage = MediaRetriever.getStorage(item);
        List<MediaWrapper> temps = mMediasMap.get(storage);
        if (temps != null) {
            int index = temps.indexOf(item);
            temps.remove(index);
            temps.add(index, item);
        }
        // third: update media list.
        int index = mList.indexOf(item);
        mList.remove(index);
        mList.add(index, item);
        // last: update displayList.
        mDisplayList.remove(position);
        mDisplayList.add(position, item);
        notifyItemChanged(position);
    }

    /**
     * Returns a display position, not an index into mList.
     */
    @Override
    public int indexOf(MediaWrapper item) {
        return mDisplayList.indexOf(item);
    }

    @Override
    public int indexOfDisplay(Object item) {
        return mDisplayList.indexOf(item);
    }

    /**
     * Anything that is neither media nor a header is taken to be the notice view.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getDisplayItem(position);
        int type;
        if (item instanceof MediaWrapper) {
            type = GRID_ITEM;
        } else if (item instanceof StorageItem) {
            type = STORAGE_ITEM;
        } else {
            type = NOTICE_ITEM;
        }
        return type;
    }

    @Override
    protected int getLayoutId(int viewType) {
        int layoutId;
        if (viewType == GRID_ITEM) {
            layoutId = ResourceUtils.getLayoutId("video_grid_item");
        } else if (viewType == STORAGE_ITEM) {
            layoutId = ResourceUtils.getLayoutId("media_storage_item");
        } else {
            layoutId = ResourceUtils.getLayoutId("notice_view_item");
        }
        return layoutId;
    }

    /**
     * Runs once when a holder is created, so sizes set here stay fixed through rebinding.
     */
    @Override
    protected void initViews(ViewHolder holder, int viewType) {
        super.initViews(holder, viewType);
        if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT) {
            setFocusEnabled(holder);
        }
        if (viewType == GRID_ITEM) {
            setCardAndThumbnailSize(holder);
            holder.itemView.setBackgroundResource(ResourceUtils.getDrawableId("grid_item_background"));
            // set click listener for collection icon
            holder.setChildClickListener(ResourceUtils.getId("grid_item_collection_area"));
        } else if (viewType == STORAGE_ITEM) {
            setItemFullSpan(holder);
        } else if (viewType == NOTICE_ITEM) {
            // set the full span and item height
            View view = mFragment.getDisplayView();
            // The height is read from the display view when the holder is created, so a later
            // resize of that view does not change the notice row.
            int height = view.getHeight() - 68;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
            }
            params.height = height;
            holder.itemView.setLayoutParams(params);
        }
    }

    /**
     * Makes a header span every column of a staggered grid and adds its bottom margin to its
     * height, e.g. height 80 and margin 8 give 88.
     */
    private void setItemFullSpan(ViewHolder holder) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
        }
        if (params.bottomMargin != 0) {
            params.height = params.height + params.bottomMargin;
        }
        holder.itemView.setLayoutParams(params);
    }

    /**
     * Local cards take the dimen size, collection cards are 10 pixels smaller each way, and other
     * fragment types keep the layout's size. The thumbnail width is always the full dimen width.
     */
    private void setCardAndThumbnailSize(ViewHolder holder) {
        // 1. set card size
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        Resources resources = DVDApplication.getAppResources();
        int widthSizeId = ResourceUtils.getDimenId("grid_item_card_width");
        int heightSizeId = ResourceUtils.getDimenId("grid_item_card_height");
        int type = mFragment.getFragmentType();
        if (type == Constants.Value.FRAGMENT_LOCAL) {
            params.width = resources.getDimensionPixelOffset(widthSizeId);
            params.height = resources.getDimensionPixelOffset(heightSizeId);
        } else if (type == Constants.Value.FRAGMENT_COLLECTION) {
            params.width = resources.getDimensionPixelOffset(widthSizeId) - 10;
            params.height = resources.getDimensionPixelOffset(heightSizeId) - 10;
        }
        // 2. set thumbnail
        ImageView thumbnail = (ImageView) holder.itemView.findViewById(ResourceUtils.getId("grid_item_thumbnail"));
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
        linearParams.width = resources.getDimensionPixelOffset(widthSizeId);
        thumbnail.setLayoutParams(linearParams);
    }

    @Override
    protected void bindData(ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == GRID_ITEM) {
            fillGridItem(holder, position);
        } else if (viewType == STORAGE_ITEM) {
            fillStorageItem(holder, position);
        } else if (viewType == NOTICE_ITEM) {
            TextView view = (TextView) getDisplayItem(position);
            holder.setText(ResourceUtils.getId("notice_text"), view.getText().toString());
        }
    }

    private void fillStorageItem(ViewHolder holder, int position) {
        StorageItem item = (StorageItem) getDisplayItem(position);
        holder.setText(ResourceUtils.getId("storage_item_title"), item.getDisplayStorage());
        holder.setImage(ResourceUtils.getId("storage_item_icon"), item.getIconId());
        // The status lookup unboxes the flag stored for this header's storage key.
        updateArrowIcon(holder, mStorageStatusMap.get(item.getStorage()));
    }

    private void fillGridItem(ViewHolder holder, int position) {
        MediaWrapper item = (MediaWrapper) getDisplayItem(position);
        holder.setBitmap(ResourceUtils.getId("grid_item_thumbnail"), BitmapUtil.getMediaPicture(item));
        fillItemValue(holder, item);
        // update collection icon
        updateCollectionIcon(holder, item.isCollected());
        // updated selected media
        updateSelectedMedia(holder, item);
    }

    /**
     * Selection is decided by equality with mSelectedData, so an equal but different instance
     * still shows as selected.
     */
    private void updateSelectedMedia(ViewHolder holder, MediaWrapper item) {
        if (item.equals(mSelectedData)) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

    // update the arrow icon of storage item.
    private void updateArrowIcon(ViewHolder holder, boolean expanded) {
        if (expanded) {
            holder.setImage(ResourceUtils.getId("storage_item_arrow"), ResourceUtils.getDrawableId("ic_dir_arrow_dn"));
        } else {
            holder.setImage(ResourceUtils.getId("storage_item_arrow"), ResourceUtils.getDrawableId("ic_dir_arrow_up"));
        }
    }

    private void updateCollectionIcon(ViewHolder holder, boolean selected) {
        if (selected) {
            holder.setImage(ResourceUtils.getId("grid_item_collection"), ResourceUtils.getDrawableId("ic_collect_dn"));
        } else {
            holder.setImage(ResourceUtils.getId("grid_item_collection"), ResourceUtils.getDrawableId("ic_collect_up"));
        }
    }

    /**
     * Only videos get resolution and time text. When the selected video has a playback position,
     * the time reads current / total and the progress is in whole seconds, e.g. 90500 ms of 600000
     * gives progress 90 and max 600. Otherwise max and progress stay 0.
     */
    private void fillItemValue(ViewHolder holder, MediaWrapper item) {
        String title = null;
        String resolution = "";
        String duration = "";
        int max = 0;
        int progress = 0;
        int type = item.getType();
        long currentTime = 0;
        if (type == MediaWrapper.TYPE_VIDEO) {
            if (item.getWidth() > 0 && item.getHeight() > 0) {
                resolution = String.format("%dx%d", item.getWidth(), item.getHeight());
            }
            if (item.getLength() > 0) {
                if (item.equals(mSelectedData)) {
                    currentTime = mFragment.getCurrentTime();
                }
                if (currentTime > 0) {
                    duration = String.format("%s / %s", Strings.millisToText(currentTime), Strings.millisToText(item.getLength()));
                    progress = (int) (currentTime / 1000L);
                    max = (int) (item.getLength() / 1000L);
                } else {
                    duration = Strings.millisToString(item.getLength(), true, true);
                }
            }
        }
        title = MediaRetriever.getPlayName(item);
        holder.setText(ResourceUtils.getId("grid_item_title"), title);
        holder.setText(ResourceUtils.getId("grid_item_resolution"), resolution);
        holder.setText(ResourceUtils.getId("grid_item_time"), duration);
        holder.setProgress(ResourceUtils.getId("grid_item_progress"), max, progress);
    }

    @Override
    protected void onClick(View v, ViewHolder holder, int position) {
        // Ignores -1, the RecyclerView value for a holder no longer bound to a position.
        if (position == -1)
            return;
        int viewType = holder.getViewType();
        // set the focused view
        if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT && viewType != NOTICE_ITEM) {
            requestFocus(holder);
            mFragment.setFocusOnList(true);
        }
        if (viewType == GRID_ITEM) {
            clickGridItem(v, holder, position);
        } else if (viewType == STORAGE_ITEM) {
            clickStorageItem(position);
        }
    }

    /**
     * Reading the flag before collapseAllStorageItems is required because collapsing resets it. An
     * open header therefore just closes, and a closed one closes the others and then opens. The
     * scroll target is looked up after collapsing, so it matches the new row order.
     */
    private void clickStorageItem(int position) {
        StorageItem item = (StorageItem) getDisplayItem(position);
        boolean expanded = mStorageStatusMap.get(item.getStorage());
        collapseAllStorageItems();
        if (!expanded) {
            mFragment.displayCurrentStorage(item.getStorage());
            expandedStorageItem(item, !expanded);
            mFragment.getDisplayView().scrollToPosition(mDisplayList.indexOf(item));
        }
    }

    /**
     * A card tap plays the item. A collection tap flips the flag on the model and redraws the icon
     * in place without a rebind, then passes the position to the fragment.
     */
    private void clickGridItem(View view, ViewHolder holder, int position) {
        MediaWrapper item = (MediaWrapper) getDisplayItem(position);
        if (view.getId() == ResourceUtils.getId("card_view")) {
            mFragment.playCurrentMedia(item, true);
        } else if (view.getId() == ResourceUtils.getId("grid_item_collection_area")) {
            item.setCollected(!item.isCollected());
            // set icon
            updateCollectionIcon(holder, item.isCollected());
            // update collect event
            mFragment.dealCollectEvent(position, item);
        }
    }

    /**
     * A storage with no status entry counts as collapsed.
     */
    @Override
    public boolean isStorageItemExpanded(StorageItem item) {
        Boolean value = mStorageStatusMap.get(item.getStorage());
        return (value == null) ? false : value;
    }

    /**
     * DVD media never belong to a header, so they never count as expanded.
     */
    @Override
    public boolean isStorageItemExpanded(MediaWrapper mw) {
        String storage = MediaRetriever.getStorage(mw);
        if (storage.equals(Constants.DVD_PATH))
            return false;
        return isStorageItemExpanded(new StorageItem(storage));
    }

    /**
     * Expanding inserts the group right after its header, e.g. rows [A, B] with A holding m1 and
     * m2 become [A, m1, m2, B]. Collapsing removes them by equality. Callers check the status
     * first, since expanding an open header would insert the group twice. Every change refreshes
     * the whole list.
     */
    @Override
    public void expandedStorageItem(StorageItem item, boolean isExpanded) {
        int index = mDisplayList.indexOf(item);
        List<MediaWrapper> temps = mMediasMap.get(item.getStorage());
        if (temps == null || temps.isEmpty()) {
            expandedNoticeItem(isExpanded, index);
        } else {
            if (isExpanded) {
                mDisplayList.addAll(index + 1, temps);
            } else {
                mDisplayList.removeAll(temps);
            }
        }
        mStorageStatusMap.put(item.getStorage(), isExpanded);
        notifyDataSetChanged();
    }

    /**
     * There is one shared notice instance, placed below the expanding header; if addNoticeView was
     * never called, an empty group shows nothing.
     */
    private void expandedNoticeItem(boolean isExpanded, int index) {
        if (mNoticeView != null) {
            if (isExpanded)
                mDisplayList.add(index + 1, mNoticeView);
            else
                mDisplayList.remove(mNoticeView);
        }
    }

    /**
     * Opens the header of the media's storage without closing other open groups.
     */
    @Override
    public void expandedStorageItem(MediaWrapper mw) {
        String storage = MediaRetriever.getStorage(mw);
        if (storage.equals(Constants.DVD_PATH))
            return;
        expandedStorageItem(new StorageItem(storage), true);
    }

    /**
     * expandedStorageItem only overwrites values for keys that already exist, so the key set being
     * iterated keeps its size.
     */
    @Override
    public void collapseAllStorageItems() {
        Iterator<String> it = mStorageStatusMap.keySet().iterator();
        StorageItem item;
        while (it.hasNext()) {
            item = new StorageItem(it.next());
            if (isStorageItemExpanded(item)) {
                expandedStorageItem(item, false);
            }
        }
    }

    @Override
    public boolean hasStorageItemExpanded() {
        Iterator<String> it = mStorageStatusMap.keySet().iterator();
        StorageItem item;
        while (it.hasNext()) {
            item = new StorageItem(it.next());
            if (isStorageItemExpanded(item))
                return true;
        }
        return false;
    }

    /**
     * Always true for this adapter.
     */
    @Override
    public boolean isGridList() {
        return true;
    }
}
