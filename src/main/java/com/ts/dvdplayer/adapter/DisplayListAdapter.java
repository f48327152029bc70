/*
 * Turns a list of media files into a flat, expandable tree of rows for a RecyclerView: storage
 * rows, then directory rows under them, then media rows under each directory. Both addAll
 * overloads load every media object into mList and group it in maps, but only the top-level rows
 * go into mDisplayList at first. Expanding a row inserts its children into mDisplayList right
 * after it, and collapsing removes them again. Two status maps record which rows are open, and
 * each row's view type follows the class of its display entry. Clicks on rows are passed to the
 * owning fragment for playing, collecting and showing a storage.
 */
package com.ts.dvdplayer.adapter;

import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.base.BaseFragment;
import com.ts.dvdplayer.bean.StorageItem;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.BitmapUtil;
import com.ts.dvdplayer.utils.FileUtils;
import com.ts.dvdplayer.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DisplayListAdapter extends BaseAdapter<MediaWrapper> {

    private static final String TAG = "DVDPLAYER/ListAdapter";

    /**
     * View type codes, chosen per row in getItemViewType from the class of the display entry and
     * used by getLayoutId and bindData.
     */
    private static final int STORAGE_ITEM = 0;
    private static final int GROUP_ITEM = 1;
    private static final int CHILD_ITEM = 2;
    private static final int NOTICE_ITEM = 3;

    // 是否工作在DVD播放模式下
    private boolean isDvdMode = false;

    private BaseFragment mFragment;

    private int mMediaType;
    /**
     * Never attached to a layout itself: it is stored as a display entry for an empty storage, and
     * bindData copies its text into the notice row.
     */
    private TextView mNoticeView;

    /**
     * Visible rows in screen order, mixing StorageItem headers, String directory paths,
     * MediaWrapper children and the notice TextView.
     */
    private List<Object> mDisplayList;
    /**
     * Directory path to the media in it, in the order they appear in mList; every directory seen
     * in mList has an entry even while collapsed.
     */
    private ArrayMap<String, List<MediaWrapper>> mMediasMap;
    /**
     * Storage key to its directory paths. For DVD media the key is the localized "video" or
     * "audio" string instead of the storage path.
     */
    private ArrayMap<String, List<String>> mDirsMap;
    /**
     * Open or closed flag per directory; a missing key reads as closed in isGroupItemExpanded.
     */
    private ArrayMap<String, Boolean> mDirsStatusMap;
    /**
     * Open or closed flag per storage key; addAll sets every storage it creates to closed.
     */
    private ArrayMap<String, Boolean> mStorageStatusMap;

    public DisplayListAdapter(BaseFragment fragment, int mediaType) {
        this(fragment, mediaType, false);
    }

    public DisplayListAdapter(BaseFragment fragment, int mediaType, boolean isDvdMode) {
        mFragment = fragment;
        mMediaType = mediaType;
        this.isDvdMode = isDvdMode;
        mDisplayList = new ArrayList<Object>();
        mMediasMap = new ArrayMap<String, List<MediaWrapper>>();
        mDirsMap = new ArrayMap<String, List<String>>();
        mDirsStatusMap = new ArrayMap<String, Boolean>();
        mStorageStatusMap = new ArrayMap<String, Boolean>();
        // Stable ids are switched on only when the focus-handling option is on, matching the other
        // focus code guarded by the same flag.
        setHasStableIds(Constants.Options.IS_DEAL_WITH_FOCUS_EVENT);
    }

    public void setMediaType(int type) {
        mMediaType = type;
    }

    @Override
    public void addNoticeView(int resourceId) {
        // Only its text is ever read, so the application context is enough here.
        mNoticeView = new TextView(DVDApplication.getAppContext());
        mNoticeView.setText(resourceId);
    }

    @Override
    public boolean hasNoticeView() {
        return mNoticeView != null;
    }

    @Override
    protected int getLayoutId(int viewType) {
        if (viewType == STORAGE_ITEM) {
            return ResourceUtils.getLayoutId("media_storage_item");
        } else if (viewType == GROUP_ITEM) {
            return ResourceUtils.getLayoutId("media_group_item");
        } else if (viewType == CHILD_ITEM) {
            return ResourceUtils.getLayoutId("media_child_item");
        }
        return ResourceUtils.getLayoutId("notice_view_item");
    }

    @Override
    public int getItemViewType(int position) {
        // An index outside the list gives null, which matches no branch and falls through to
        // NOTICE_ITEM.
        Object item = getDisplayItem(position);
        if (item instanceof MediaWrapper) {
            return CHILD_ITEM;
        } else if (item instanceof StorageItem) {
            return STORAGE_ITEM;
        } else if (item instanceof String) {
            return GROUP_ITEM;
        }
        return NOTICE_ITEM;
    }

    @Override
    protected void initViews(ViewHolder holder, int position) {
        super.initViews(holder, position);

        if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT) {
            setFocusEnabled(holder);
        }

        switch (position) {
            case GROUP_ITEM:
                // 片段类型为1时调整目录图标的左边距
                if (mFragment.getFragmentType() == Constants.Value.FRAGMENT_COLLECTION) {
                    holder.setLeftMarginParams(ResourceUtils.getId("group_item_dir"),
                            DVDApplication.getAppResources()
                                    .getDimensionPixelOffset(ResourceUtils.getDimenId("group_item_dir_icon_marginLeft")) - 7);
                }
                break;
            case CHILD_ITEM:
                // 是否是DVD播放模式下
                int visibility = View.VISIBLE;
                if (isDvdMode) {
                    visibility = View.INVISIBLE;
                }
                // 添加收藏事件监听器，并设置是否可见
                int collectArea = ResourceUtils.getId("child_item_collection_area");
                holder.getChild(collectArea).setVisibility(visibility);
                holder.setChildClickListener(collectArea);

                // 片段类型为1时调整子项目图标的左边距
                int audioIcon = ResourceUtils.getId("child_item_audio_icon");
                int videoIcon = ResourceUtils.getId("child_item_video_icon");
                int videoBackground = ResourceUtils.getId("child_item_video_background");

                int videoBgMarginLeft = ResourceUtils.getDimenId("child_item_video_background_marginLeft");
                int videoIconMarginLeft = ResourceUtils.getDimenId("child_item_video_icon_marginLeft");
                int audioIconMarginLeft = ResourceUtils.getDimenId("child_item_audio_icon_marginLeft");
                if (mFragment.getFragmentType() == Constants.Value.FRAGMENT_COLLECTION) {
                    Resources res = DVDApplication.getAppResources();
                    holder.setLeftMarginParams(videoBackground, res.getDimensionPixelOffset(videoBgMarginLeft) - 1);
                    holder.setLeftMarginParams(videoIcon, res.getDimensionPixelOffset(videoIconMarginLeft) - 1);
                    holder.setLeftMarginParams(audioIcon, res.getDimensionPixelOffset(audioIconMarginLeft) - 7);
                }
                break;
            case NOTICE_ITEM:
                int height = mFragment.getDisplayView().getHeight() - 68;
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                lp.height = height;
                holder.itemView.setLayoutParams(lp);
                break;
            default:
                break;
        }
    }

    @Override
    protected void bindData(ViewHolder holder, int position) {
        // The view type is worked out again from the entry, so each fill method can cast the entry
        // to the class it expects.
        switch (getItemViewType(position)) {
            case STORAGE_ITEM:
                fillStorageItem(holder, position);
                break;
            case GROUP_ITEM:
                fillGroupItem(holder, position);
                break;
            case CHILD_ITEM:
                fillChildItem(holder, position);
                break;
            case NOTICE_ITEM:
                // For a notice row the display entry is the TextView itself, and only its text is
                // copied into the row's own notice_text view.
                TextView item = (TextView) getDisplayItem(position);
                holder.setText(ResourceUtils.getId("notice_text"), item.getText().toString());
                break;
            default:
                break;
        }
    }

    private void fillStorageItem(ViewHolder holder, int position) {
        StorageItem item = (StorageItem) getDisplayItem(position);
        holder.setText(ResourceUtils.getId("storage_item_title"), item.getDisplayStorage());
        holder.setImage(ResourceUtils.getId("storage_item_icon"), item.getIconId());
        // The flag is looked up by the raw storage key, not by the display label that is set as
        // the title.
        boolean isExpanded = mStorageStatusMap.get(item.getStorage());
        updateArrowIcon(holder, isExpanded);
    }

    private void fillGroupItem(ViewHolder holder, int position) {
        // 设置本地媒体分组项目-目录标题
        String dirPath = (String) getDisplayItem(position);
        // The count shown is the size of the whole group, whether or not the group is open.
        List<MediaWrapper> list = mMediasMap.get(dirPath);
        holder.setText(ResourceUtils.getId("group_item_title"), FileUtils.getMediaDir(dirPath));
        // 设置本地媒体分组项目-目录下媒体数量
        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            String unit = (DVDApplication.getAppResources()).getString(ResourceUtils.getStringId("video"));
            holder.setText(ResourceUtils.getId("group_item_count"), String.format("%d %s", list.size(), unit));
        } else if (mMediaType == Constants.Value.TYPE_AUDIO) {
            String unit = (DVDApplication.getAppResources()).getString(ResourceUtils.getStringId("song"));
            holder.setText(ResourceUtils.getId("group_item_count"), String.format("%d %s", list.size(), unit));
        }
        // 更新分组项目-目录上文件夹icon
        updateDirIcon(holder, mDirsStatusMap.get(dirPath));
    }

    private void fillChildItem(ViewHolder holder, int position) {
        // 设置本地媒体子项目-媒体文件标题
        MediaWrapper mw = (MediaWrapper) getDisplayItem(position);
        holder.setText(ResourceUtils.getId("child_item_title"), MediaRetriever.getPlayName(mw));

        // 设置UI要素的ID
        int audioIcon = ResourceUtils.getId("child_item_audio_icon");
        int videoIcon = ResourceUtils.getId("child_item_video_icon");
        int videoBg = ResourceUtils.getId("child_item_video_background");
        // Holders are recycled, so both branches set the visibility of all three icon views. Video
        // rows draw the thumbnail on the video icon over its background; every other type uses the
        // audio icon.
        if (mw.getType() == MediaWrapper.TYPE_VIDEO) {
            holder.setVisible(audioIcon, View.INVISIBLE);
            holder.setVisible(videoBg, View.VISIBLE);

            holder.setVisible(videoIcon, View.VISIBLE);
            holder.setBitmap(videoIcon, BitmapUtil.getMediaPicture(mw));
        } else {
            holder.setBitmap(audioIcon, BitmapUtil.getMediaPicture(mw));
            holder.setVisible(audioIcon, View.VISIBLE);

            holder.setVisible(videoIcon, View.INVISIBLE);
            holder.setVisible(videoBg, View.INVISIBLE);
        }

        // 更新收藏标记icon
        updateCollectionIcon(holder, mw.isCollected());

        // 当前项为选中的媒体时，设置当前项的UI样式
        if (mw.equals(mSelectedData)) {
            holder.itemView.setSelected(true);
            holder.setVisible(ResourceUtils.getId("child_item_play_icon"), View.VISIBLE);
            // 在DVD模式下，选中的媒体项获取焦点
            if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT && isDvdMode) {
                // Only the selected row is focusable in touch mode in DVD mode, so requestFocus
                // lands on it and not on some other child row.
                holder.itemView.setFocusableInTouchMode(true);
                holder.itemView.requestFocus();
            }
        } else {
            holder.itemView.setSelected(false);
            holder.setVisible(ResourceUtils.getId("child_item_play_icon"), View.GONE);
            // 取消子项之间的可获焦性（在DVD模式下所有可获焦控件都应该唯一）
            if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT && isDvdMode) {
                holder.itemView.setFocusableInTouchMode(false);
            }
        }
    }

    /**
     * Collected media show the "dn" drawable and the rest show "up"; the storage arrow and folder
     * icons below follow the same pattern for open and closed.
     */
    private void updateCollectionIcon(ViewHolder holder, boolean collected) {
        if (collected) {
            holder.setImage(ResourceUtils.getId("child_item_collection"), ResourceUtils.getDrawableId("ic_collect_dn"));
        } else {
            holder.setImage(ResourceUtils.getId("child_item_collection"), ResourceUtils.getDrawableId("ic_collect_up"));
        }
    }

    private void updateArrowIcon(ViewHolder holder, boolean expanded) {
        if (expanded) {
            holder.setImage(ResourceUtils.getId("storage_item_arrow"), ResourceUtils.getDrawableId("ic_dir_arrow_dn"));
        } else {
            holder.setImage(ResourceUtils.getId("storage_item_arrow"), ResourceUtils.getDrawableId("ic_dir_arrow_up"));
        }
    }

    private void updateDirIcon(ViewHolder holder, boolean expanded) {
        if (expanded) {
            holder.setImage(ResourceUtils.getId("group_item_dir"), ResourceUtils.getDrawableId("ic_dir_folder_dn"));
        } else {
            holder.setImage(ResourceUtils.getId("group_item_dir"), ResourceUtils.getDrawableId("ic_dir_folder_up"));
        }
    }

    @Override
    public int getItemCount() {
        // Counts visible rows, not media, so it changes with every expand and collapse.
        return mDisplayList.size();
    }

    @Override
    public MediaWrapper getItem(int position) {
        // Indexes mList, so position here is an index into all loaded media, not into the visible
        // rows.
        if (position >= 0 && position < mList.size()) {
            return mList.get(position);
        }
        return null;
    }

    @Override
    public Object getDisplayItem(int position) {
        // Out-of-range positions give null rather than throwing.
        if (position >= 0 && position < mDisplayList.size()) {
            return mDisplayList.get(position);
        }
        return null;
    }

    @Override
    public int indexOfDisplay(Object data) {
        return mDisplayList.indexOf(data);
    }

    @Override
    public int indexOf(MediaWrapper data) {
        // Searches visible rows, so media inside a closed group give -1.
        return mDisplayList.indexOf(data);
    }

    @Override
    public void addAll(List<String> storages, List<MediaWrapper> list) {
        // clear also drops the notice view, so a notice view added before addAll is lost.
        clear();
        boolean isStorageSelector = Constants.Options.IS_STORAGE_SELECTOR;
        int save = ResourceUtils.getDrawableId("btn_local_storage_background");
        int internal = ResourceUtils.getDrawableId("ic_local_storage");
        // A storage that matches none of the branches below keeps the label and icon left by the
        // previous storage; for the first storage that is an empty label and the internal icon.
        int iconId = isStorageSelector ? save : internal;
        int sdcard = 0, udisk = 0;
        String unit = "";
        Resources res = DVDApplication.getAppResources();
        String audio = res.getString(ResourceUtils.getStringId("audio"));
        String video = res.getString(ResourceUtils.getStringId("video"));
        // Rows follow the order of storages. SD cards and USB disks are numbered by separate
        // counters: two SD paths and then a USB path are labelled "... 1", "... 2" and "... 1".
        for (String storage : storages) {
            StorageItem item = new StorageItem(storage);
            if (storage.contains(Constants.INTERNAL_PATH)) {
                unit = res.getString(ResourceUtils.getStringId("internal_storage"));
                iconId = isStorageSelector ? save : internal;
            } else if (storage.contains(Constants.SDCARD)) {
                sdcard += 1;
                unit = res.getString(ResourceUtils.getStringId("sdcard_storage")) + " " + sdcard;
                iconId = isStorageSelector ?
                        ResourceUtils.getDrawableId("btn_sdcard_storage_background")
                        : ResourceUtils.getDrawableId("ic_sdcard_storage");
            } else if (storage.contains(Constants.USB)) {
                udisk += 1;
                unit = res.getString(ResourceUtils.getStringId("udisk_storage")) + " " + udisk;
                iconId = isStorageSelector ?
                        ResourceUtils.getDrawableId("btn_usb_storage_background")
                        : ResourceUtils.getDrawableId("ic_usb_storage");
            } else if (storage.equals(audio)) {
                unit = audio;
                iconId = isStorageSelector ?
                        ResourceUtils.getDrawableId("btn_audio_storage_background")
                        : ResourceUtils.getDrawableId("ic_audio_storage");
            } else if (storage.equals(video)) {
                unit = video;
                iconId = isStorageSelector ?
                        ResourceUtils.getDrawableId("btn_video_storage_background")
                        : ResourceUtils.getDrawableId("ic_video_storage");
            }
            item.setDisplayStorage(unit);
            item.setIconId(iconId);
            mDisplayList.add(item);
            // Every storage starts closed with an empty directory list, which fillStorageMaps
            // fills in afterwards.
            mDirsMap.put(storage, new ArrayList<String>());
            mStorageStatusMap.put(storage, false);
        }
        // Media go into mList and the maps only; no directory or media rows are shown until a
        // storage is opened.
        mList.addAll(list);
        fillStorageMaps();
    }

    /**
     * Sorts each media object into its storage's directory list and its directory's media group.
     * DVD media are split into the video and audio buckets, whose keys are the same localized
     * strings addAll uses as storage names.
     */
    private void fillStorageMaps() {
        for (int i = 0; i < mList.size(); i++) {
            MediaWrapper mw = mList.get(i);
            String dir = FileUtils.getMediaDirPath(mw);
            List<String> dirs = null;
            String storage = MediaRetriever.getStorage(mw);
            if (storage.equals(Constants.DVD_PATH)) {
                Resources res = DVDApplication.getAppResources();
                if (mw.getType() == MediaWrapper.TYPE_VIDEO) {
                    dirs = mDirsMap.get(res.getString(ResourceUtils.getStringId("video")));
                } else {
                    dirs = mDirsMap.get(res.getString(ResourceUtils.getStringId("audio")));
                }
            } else {
                dirs = mDirsMap.get(storage);
            }
            // If the storage was not in the storages list, dirs is null; the media is still
            // grouped by directory but no storage row leads to it. Each directory is listed once,
            // in order of first appearance.
            if (dirs != null && !dirs.contains(dir)) {
                dirs.add(dir);
            }

            // A group is created, closed, the first time a directory is seen.
            List<MediaWrapper> medias = mMediasMap.get(dir);
            if (medias == null) {
                medias = new ArrayList<MediaWrapper>();
                mMediasMap.put(dir, medias);
                mDirsStatusMap.put(dir, false);
            }
            medias.add(mw);
        }
    }

    @Override
    public void addAll(List<MediaWrapper> list) {
        clear();
        mList.addAll(list);
        fillDirMaps();
    }

    private void fillDirMaps() {
        for (int i = 0; i < mList.size(); i++) {
            MediaWrapper mw = mList.get(i);
            String dir = FileUtils.getMediaDirPath(mw);
            List<MediaWrapper> medias = null;
            // The display list holds only headers at this point, so this check keeps one header
            // per directory, in order of first appearance.
            if (!mDisplayList.contains(dir)) {
                mDisplayList.add(dir);
                medias = new ArrayList<MediaWrapper>();
                mMediasMap.put(dir, medias);
                mDirsStatusMap.put(dir, false);
            } else {
                medias = mMediasMap.get(dir);
            }
            medias.add(mw);
        }
    }

    @Override
    public void clear() {
        mList.clear();
        mDisplayList.clear();
        mMediasMap.clear();
        mDirsMap.clear();
        mDirsStatusMap.clear();
        mStorageStatusMap.clear();
        mNoticeView = null;
    }

    @Override
    public void addItem(int position, MediaWrapper mw) {

    }

    @Override
    public void addItem(MediaWrapper mw) {

    }

    @Override
    public void removePath(boolean storage, String path) {
        if (storage) {
            StorageItem item = new StorageItem(path);
            // An expanded row closes first, taking its directories and open media with it. The
            // index is taken before removal so the notification reports the row's old position.
            if (isStorageItemExpanded(item)) expandedStorageItem(item, false);
            int index = mDisplayList.indexOf(item);
            mDisplayList.remove(item);
            mDirsMap.remove(path);
            mStorageStatusMap.remove(path);
            if (index != -1) notifyItemRemoved(index);
        } else {
            Set<String> sets = mMediasMap.keySet();
            for (String key : sets) {
                // The trailing slash limits the match to directories inside path. "/a/b" matches
                // "/a/b/x" but not "/a/bc/x". An open group closes first, then its header leaves
                // the display list.
                if (key.startsWith(path + "/")) {
                    if (isGroupItemExpanded(key)) expandedGroupItem(key, false);
                    int index = mDisplayList.indexOf(key);
                    mDisplayList.remove(key);
                    if (index != -1) notifyItemRemoved(index);
                }
            }
        }
    }

    @Override
    public void removeItem(int position) {
        // Only media rows can be removed; storage and directory headers are ignored.
        Object item = getDisplayItem(position);

        if (item instanceof String || item instanceof StorageItem) {
            return;
        }
        MediaWrapper mw = (MediaWrapper) item;
        mList.remove(mw);
        // The media leaves mList and its group by equals, and the display list by index.
        mDisplayList.remove(position);
        String dir = FileUtils.getMediaDirPath(mw);
        List<MediaWrapper> medias = mMediasMap.get(dir);
        medias.remove(mw);
        // An emptied group loses its header too. It was the only child, so its header sits just
        // above it, hence a range of two starting at position - 1: header at 4 and media at 5
        // remove rows 4 and 5.
        if (medias.isEmpty()) {
            mDisplayList.remove(dir);
            mMediasMap.remove(dir);
            mDirsStatusMap.remove(dir);
            for (List<String> dirs : mDirsMap.values()) dirs.remove(dir);
            notifyItemRangeRemoved(position - 1, 2);
        } else {
            // Otherwise the header stays and is rebound, because its count text has changed.
            notifyItemRemoved(position);
            notifyItemChanged(mDisplayList.indexOf(dir));
        }
    }

    @Override
    public void updateItem(MediaWrapper mw) {
        // Works only when the media is visible; if its group is closed, nothing is changed in any
        // list.
        int realPosition = mDisplayList.indexOf(mw);
        if (realPosition != -1) {
            String dir = FileUtils.getMediaDirPath(mw);
            List<MediaWrapper> medias = mMediasMap.get(dir);
            // The media is found by equals, so an updated object equal to the old one takes the
            // old one's slot in the group, in mList and in the display list, without moving.
            int position = medias.indexOf(mw);
            medias.remove(position);
            medias.add(position, mw);

            position = mList.indexOf(mw);
            mList.remove(position);
            mList.add(position, mw);

            mDisplayList.remove(realPosition);
            mDisplayList.add(realPosition, mw);
            notifyItemChanged(realPosition);
        }
    }

    @Override
    public void collapseAllStorageItems() {
        Set<String> keys = mDirsMap.keySet();
        for (String key : keys) {
            StorageItem item = new StorageItem(key);
            boolean isStorageItem = isStorageItemExpanded(item);
            if (isStorageItem) {
                expandedStorageItem(item, false);
            }
        }
    }

    @Override
    public void collapseAllGroupItems() {
        // Each open group is collapsed through expandedGroupItem, which notifies the view once per
        // group.
        Set<String> keys = mMediasMap.keySet();
        for (String key : keys) {
            boolean isGroupItem = isGroupItemExpanded(key);
            if (isGroupItem) {
                expandedGroupItem(key, false);
            }
        }
    }

    @Override
    public boolean hasStorageItemExpanded() {
        Set<String> keys = mDirsMap.keySet();
        for (String key : keys) {
            StorageItem item = new StorageItem(key);
            if (isStorageItemExpanded(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasGroupItemExpanded() {
        Set<String> keys = mMediasMap.keySet();
        for (String key : keys) {
            if (isGroupItemExpanded(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isStorageItemExpanded(StorageItem item) {
        // An unknown storage has no flag and counts as closed.
        Boolean expanded = mStorageStatusMap.get(item.getStorage());
        if (expanded == null) {
            return false;
        }
        return expanded;
    }

    @Override
    public boolean isStorageItemExpanded(MediaWrapper mw) {
        // DVD media map to the video or audio bucket, the same way fillStorageMaps files them.
        String storage = MediaRetriever.getStorage(mw);
        StorageItem item = new StorageItem();
        if (storage.equals(Constants.DVD_PATH)) {
            if (mw.getType() == MediaWrapper.TYPE_VIDEO) {
                item.setStorage(DVDApplication.getAppResources().getString(ResourceUtils.getStringId("video")));
            } else {
                item.setStorage(DVDApplication.getAppResources().getString(ResourceUtils.getStringId("audio")));
            }
        } else {
            item.setStorage(storage);
        }
        return isStorageItemExpanded(item);
    }

    @Override
    public boolean isGroupItemExpanded(MediaWrapper mw) {
        String dir = FileUtils.getMediaDirPath(mw);
        return isGroupItemExpanded(dir);
    }

    private boolean isGroupItemExpanded(String dir) {
        Boolean expanded = mDirsStatusMap.get(dir);
        if (expanded == null) {
            return false;
        }
        return expanded;
    }

    @Override
    public void expandedStorageItem(MediaWrapper mw) {
        String storage = MediaRetriever.getStorage(mw);
        String mediaDir = FileUtils.getMediaDirPath(mw);
        StorageItem item = new StorageItem();

        if (storage.equals(Constants.DVD_PATH)) {
            Resources res = DVDApplication.getAppResources();
            if (mw.getType() == MediaWrapper.TYPE_VIDEO) {
                storage = res.getString(ResourceUtils.getStringId("video"));
            } else {
                storage = res.getString(ResourceUtils.getStringId("audio"));
            }
        }
        item.setStorage(storage);

        // The storage row is found by equals against a new StorageItem that holds only the storage
        // key.
        int index = mDisplayList.indexOf(item);
        List<String> dirList = mDirsMap.get(storage);
        mDisplayList.addAll(index + 1, dirList);

        for (String dir : dirList) {
            if (mediaDir.equals(dir)) {
                int i = mDisplayList.indexOf(dir);
                List<MediaWrapper> list = mMediasMap.get(dir);

                // Media are placed right after their directory header, which was itself just
                // placed after the storage row.
                mDisplayList.addAll(i + 1, list);
                mDirsStatusMap.put(mediaDir, true);
                mStorageStatusMap.put(item.getStorage(), true);

                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public void expandedStorageItem(StorageItem item, boolean expanded) {
        // A storage with no directories gets the notice row instead of children, and its flag is
        // still updated below.
        int index = mDisplayList.indexOf(item);
        List<String> list = mDirsMap.get(item.getStorage());

        if (list == null || list.isEmpty()) {
            expandedNoticeItem(expanded, index);
        } else if (expanded) {
            mDisplayList.addAll(index + 1, list);
        } else {
            // Open groups are emptied first: removing only the directory headers would leave their
            // media rows behind. Their flags are reset so they reopen closed.
            for (String dir : list) {
                boolean isGroupItem = isGroupItemExpanded(dir);
                if (isGroupItem) {
                    mDisplayList.removeAll(mMediasMap.get(dir));
                    mDirsStatusMap.put(dir, false);
                }
            }
            mDisplayList.removeAll(list);
        }
        mStorageStatusMap.put(item.getStorage(), expanded);

        notifyDataSetChanged();
    }

    // 展开无内容的存储项目时显示提示语，收起时移除
    private void expandedNoticeItem(boolean expanded, int index) {
        // Without a notice view nothing is inserted or removed.
        if (mNoticeView != null) {
            if (expanded) {
                mDisplayList.add(index + 1, mNoticeView);
            } else {
                mDisplayList.remove(mNoticeView);
            }
        }
    }

    @Override
    public void expandedGroupItem(MediaWrapper mw) {
        expandedGroupItem(FileUtils.getMediaDirPath(mw), true);
    }

    private void expandedGroupItem(String dir, boolean expanded) {
        // Children go right after the header: a header at 3 with two media puts them at rows 4 and
        // 5. Collapsing removes them by equals.
        int index = mDisplayList.indexOf(dir);
        List<MediaWrapper> list = mMediasMap.get(dir);
        if (expanded) {
            mDisplayList.addAll(index + 1, list);
        } else {
            mDisplayList.removeAll(list);
        }
        mDirsStatusMap.put(dir, expanded);

        notifyDataSetChanged();
    }

    @Override
    protected void onClick(View view, ViewHolder holder, int position) {
        // Position -1 means the holder has no valid row, so the click is ignored.
        if (position == -1) return;

        int type = holder.getViewType();
        // Notice rows never take focus; every other row claims list focus before it is handled.
        if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT && type != NOTICE_ITEM) {
            requestFocus(holder);
            mFragment.setFocusOnList(true);
        }

        if (type == GROUP_ITEM) {
            clickGroupItem(position);
        } else if (type == CHILD_ITEM) {
            clickChildItem(view, holder, position);
        } else if (type == STORAGE_ITEM) {
            clickStorageItem(position);
        }
    }

    private void clickStorageItem(int position) {
        StorageItem item = (StorageItem) getDisplayItem(position);
        // Read before collapseAllStorageItems, which clears the flag. Clicking an open storage
        // only closes it; clicking a closed one closes all the others and opens it.
        boolean expanded = mStorageStatusMap.get(item.getStorage());
        collapseAllStorageItems();
        if (!expanded) {
            // 显示当前分区的媒体列表
            mFragment.displayCurrentStorage(item.getStorage());
            // 展开存储项目
            expandedStorageItem(item, !expanded);

            scrollToPosition(position);
        }
    }

    private void clickChildItem(View view, ViewHolder holder, int position) {
        MediaWrapper mw = (MediaWrapper) getDisplayItem(position);

        if (view.getId() == ResourceUtils.getId("child_item_collection_area")) {
            // The flag is toggled on the shared object and only the icon is redrawn; the fragment
            // receives the new state.
            mw.setCollected(!mw.isCollected());
            updateCollectionIcon(holder, mw.isCollected());
            // 回调交给业务层处理
            mFragment.dealCollectEvent(position, mw);
        } else {
            // 回调交给业务层处理
            mFragment.playCurrentMedia(mw, true);
        }
    }

    private void clickGroupItem(int position) {
        String dir = (String) getDisplayItem(position);
        // Only this group toggles, and other open groups stay open. The scroll happens only when
        // the group opens.
        boolean expanded = mDirsStatusMap.get(dir);
        expandedGroupItem(dir, !expanded);

        if (!expanded) {
            scrollToPosition(position);
        }
    }

    /**
     * Only for a GridLayoutManager: when the clicked header is the last visible row, the list
     * scrolls one row further so the first inserted child comes into view.
     */
    private void scrollToPosition(int position) {
        RecyclerView display = mFragment.getDisplayView();
        RecyclerView.LayoutManager manager = display.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager glm = (GridLayoutManager) manager;
            int endPosition = glm.findLastVisibleItemPosition();
            if (position == endPosition) {
                display.scrollToPosition(position + 1);
            }
        }
    }
}
