/*
 * Provides a generic RecyclerView adapter base that keeps its rows in one list, inflates each row
 * from a layout id chosen by view type, and routes row clicks and long clicks back to overridable
 * adapter hooks. Subclasses supply getLayoutId and bindData; onCreateViewHolder inflates the row
 * and wires its listeners through initViews, then onBindViewHolder tags the row and delegates to
 * bindData. The nested ViewHolder caches child lookups by id and offers setters for text, images,
 * progress and margins. One selected item is tracked so that a selection change refreshes both the
 * old and the new row.
 */
package com.ts.dvdplayer.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.bean.StorageItem;
import com.ts.dvdplayer.media.MediaWrapper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseAdapter<T>.ViewHolder> {

    protected List<T> mList = new ArrayList<>();
    protected T mSelectedData;

    public BaseAdapter() {
    }


    public BaseAdapter(List<T> list) {
        // Keeps the caller's list reference, so changes made through the adapter and by the caller
        // affect the same list; a null list makes getItemCount throw.
        this.mList = list;
    }

    protected abstract int getLayoutId(int viewType);

    protected abstract void bindData(ViewHolder viewHolder, int position);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    protected void initViews(ViewHolder holder, int viewType) {
        holder.setItemClickListener();
        holder.setItemLongClickListener();
    }

    /**
     * Replaces the contents but sends no change notification, so the view refreshes only once the
     * caller notifies the adapter.
     */
    public void addAll(List<T> mediaList) {
        mList.clear();
        mList.addAll(mediaList);
    }

    public List<T> getAll() {
        return mList;
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public void clear() {
        mList.clear();
    }

    public int indexOf(T item) {
        return mList.indexOf(item);
    }

    /**
     * Default for adapters whose displayed rows map one to one onto mList; subclasses with a
     * different display layout override this and getDisplayItem.
     */
    public int indexOfDisplay(Object item) {
        return -1;
    }

    public void updateItem(T item) {
        // Matching uses equals, so an equal but newer object replaces the stored one in place; for
        // example, a match at index 3 is swapped and row 3 rebinds, while a miss (-1) does
        // nothing.
        int index = mList.indexOf(item);
        if (index != -1) {
            mList.remove(index);
            mList.add(index, item);
            notifyItemChanged(index);
        }
    }

    public void addItem(T item) {
        mList.add(item);
        notifyItemInserted(mList.size() - 1);
    }

    public void addItem(int index, T item) {
        mList.add(index, item);
        notifyItemInserted(index);
    }


    public void removeItem(int index) {
        mList.remove(index);
        notifyItemRemoved(index);
    }

    public T getItem(int index) {
        // Out-of-range indexes, such as -1 from a holder that has no position, give null instead
        // of throwing.
        if (index < 0 || index >= getItemCount()) return null;
        return mList.get(index);
    }

    public Object getDisplayItem(int index) {
        return getItem(index);
    }

    public void setSelectedMedia(T item) {
        if (mSelectedData != null) {
            // Notifications are deferred until the next layout pass, so by the time both rows
            // rebind, mSelectedData already holds the new item.
            notifyItemChanged(indexOf(mSelectedData));  //设置之前的Item更新UI
        }
        mSelectedData = item;
        notifyItemChanged(indexOf(item));             //设置之后的Item更新UI
    }

    /**
     * The methods from here down to removePath are neutral defaults: no grid, no expansion, no
     * notice view. Subclasses override the ones they use.
     */
    public boolean isGridList() {
        return false;
    }

    public boolean isGroupItemExpanded(T data) {
        return false;
    }

    public void expandedGroupItem(T data) {
    }

    public boolean hasGroupItemExpanded() {
        return false;
    }

    public boolean hasStorageItemExpanded() {
        return false;
    }

    public boolean isStorageItemExpanded(StorageItem item) {
        return false;
    }

    public boolean isStorageItemExpanded(T data) {
        return false;
    }

    public void expandedStorageItem(StorageItem item, boolean isExpand) {
    }

    public void expandedStorageItem(T data) {
    }

    public void collapseAllStorageItems() {
    }

    public void collapseAllGroupItems() {
    }


    public void addAll(List<String> pathList, List<MediaWrapper> paths) {
    }

    public void addNoticeView(int index) {
    }

    public boolean hasNoticeView() {
        return false;
    }

    public void removePath(boolean isNet, String path) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself; the view
        // type is stored on the holder for later binding.
        ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false), viewType);
        initViews(holder, viewType); // 初始化View
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The tag holds the position from this bind and is not updated if the row moves without
        // rebinding.
        holder.itemView.setTag(position);
        bindData(holder, position);
    }

    protected void onClick(View v, ViewHolder holder, int position) {
    }

    protected void setFocusEnabled(ViewHolder holder) {
        holder.itemView.setFocusable(true);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusable-in-touch-mode follows focus, so in touch mode the row keeps focus only
                // until focus leaves it.
                v.setFocusableInTouchMode(hasFocus);
            }
        });
    }

    protected void requestFocus(ViewHolder holder) {
        // Set before requesting focus, because in touch mode a view that is not focusable in touch
        // mode cannot take focus.
        holder.itemView.setFocusableInTouchMode(true);
        holder.itemView.requestFocus();
    }

    protected void onLongClick(View v, ViewHolder holder, int position) {
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Child views by id, filled lazily by getChild and kept for the holder's lifetime across
         * rebinds.
         */
        private SparseArray<View> mViews = new SparseArray<>();
        private int mViewType;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public ViewHolder(View itemView, int viewType) {
            this(itemView);
            this.mViewType = viewType;
        }

        public int getViewType() {
            return mViewType;
        }


        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects moves since the bind; it is -1 if
            // the row is no longer in the adapter.
            BaseAdapter.this.onClick(v, this, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            BaseAdapter.this.onLongClick(v, this, getAdapterPosition());
            // Returning false leaves the long press unconsumed, so releasing after a long press
            // can still trigger onClick as well.
            return false;
        }

        // Looks up a child view by id, caching the result
        @SuppressWarnings("unchecked")
        public <T extends View> T getChild(int id) {
            // A null lookup is stored too, but it reads back as a miss, so an absent id is
            // searched again on every call. A view of the wrong type fails with ClassCastException
            // at the caller's assignment.
            View childView = mViews.get(id);
            if (childView == null) {
                childView = itemView.findViewById(id);
                mViews.put(id, childView);
            }
            return (T) childView;
        }

        public void setItemClickListener() {
            itemView.setOnClickListener(this);
        }

        public void setItemLongClickListener() {
            itemView.setOnLongClickListener(this);
        }

        public void setChildClickListener(int id) {
            getChild(id).setOnClickListener(this);
        }

        public void setChildLongClickListener(int id) {
            getChild(id).setOnLongClickListener(this);
        }

        public void setText(int id, String text) {
            TextView textView = getChild(id);
            textView.setText(text);
        }

        public void setTextBackground(int id, int color) {
            TextView textView = getChild(id);
            textView.setBackgroundColor(color);
        }

        public void setImage(int id, int resId) {
            ImageView imageView = getChild(id);
            imageView.setImageResource(resId);
        }

        public void setBitmap(int id, Bitmap bitmap) {
            ImageView imageView = getChild(id);
            imageView.setImageBitmap(bitmap);
        }

        public void setBackground(int id, Bitmap bitmap) {
            ImageView imageView = getChild(id);
            // Wrapping with the application's resources lets the drawable scale the bitmap for the
            // screen density.
            imageView.setBackground(new BitmapDrawable(DVDApplication.getAppResources(), bitmap));
        }

        public void setProgress(int id, int max, int progress) {
            ProgressBar progressBar = getChild(id);
            progressBar.setMax(max);
            progressBar.setProgress(progress);
            // A progress of 0 hides the bar but keeps its layout space, because INVISIBLE is used
            // rather than GONE.
            progressBar.setVisibility(progress == 0 ? View.INVISIBLE : View.VISIBLE);
        }

        public void setLeftMarginParams(int id, int leftMargin) {
            View childView = getChild(id);
            // Only RelativeLayout parents are handled; any other layout params are left untouched.
            // setMargins also zeroes the top, right and bottom margins.
            if (childView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) childView.getLayoutParams();
                lp.setMargins(leftMargin, 0, 0, 0);
                childView.setLayoutParams(lp);
            }

        }

        public void setVisible(int id, int visibility) {
            View childView = getChild(id);
            childView.setVisibility(visibility);
        }
    }


}
