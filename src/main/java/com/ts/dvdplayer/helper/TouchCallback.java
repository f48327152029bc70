/*
 * An ItemTouchHelper callback that allows horizontal swipes in both directions but no dragging,
 * and only on rows whose display item is a MediaWrapper. The adapter must be set through the
 * constructor or setAdapter before the helper asks for movement flags, because that method reads
 * it directly. Swipes are forwarded with the row's current adapter position. Selection and clear
 * switch the row background between a pressed and a normal drawable, and are passed on to an
 * optional listener.
 */
package com.ts.dvdplayer.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.ts.dvdplayer.adapter.BaseAdapter;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.ResourceUtils;

public class TouchCallback<T> extends ItemTouchHelper.SimpleCallback {
	private BaseAdapter<T> mBaseAdapter;
	private OnSwipedListener mSwipeListener;
	private OnSelectedListener mSelectedListener;

	public interface OnSwipedListener {
		void onSwiped(RecyclerView.ViewHolder viewHolder, int pos);
	}

	public interface OnSelectedListener {
		void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);

		void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
	}

	public void setOnSwipedListener(OnSwipedListener swipedListener) {
		mSwipeListener = swipedListener;
	}
	
	public void setOnSelectedListener(OnSelectedListener selectedListener) {
		mSelectedListener = selectedListener;
	}

	private TouchCallback(int dragDirs, int swipeDirs) {
		super(dragDirs, swipeDirs);
	}

	public TouchCallback() {
		// Zero drag directions disable reordering, which is why onMove never reports a move.
		this(0, ItemTouchHelper.END | ItemTouchHelper.START);
	}

	public TouchCallback(BaseAdapter<T> adapter) {
		this();
		mBaseAdapter = adapter;
	}

	public void setAdapter(BaseAdapter<T> baseAdapter) {
		mBaseAdapter = baseAdapter;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		int position = viewHolder.getAdapterPosition();
		Object object = mBaseAdapter.getDisplayItem(position);
		// Rows holding anything other than a MediaWrapper get no movement flags, so they cannot be
		// swiped.
		if (object == null || !(object instanceof MediaWrapper)) {
			return makeMovementFlags(0, 0);
		} else {
			return super.getMovementFlags(recyclerView, viewHolder);
		}
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		if (mSwipeListener != null) {
			// The position is read when the swipe completes, so the listener gets the row's
			// current adapter position rather than the direction.
			mSwipeListener.onSwiped(viewHolder, viewHolder.getAdapterPosition());
		}
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// The super call keeps ItemTouchHelper's own handling. When the gesture goes idle the view
		// holder is null, and that case is skipped.
		super.onSelectedChanged(viewHolder, actionState);
		if (viewHolder != null) {
			viewHolder.itemView.setBackgroundResource(ResourceUtils.getDrawableId("ic_media_list_item_dn"));
			if (mSelectedListener != null) {
				mSelectedListener.onSelectedChanged(viewHolder, actionState);
			}
		}
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// Restores the normal background set in onSelectedChanged once the gesture's animation is
		// done.
		super.clearView(recyclerView, viewHolder);
		if (viewHolder != null) {
			viewHolder.itemView.setBackgroundResource(ResourceUtils.getDrawableId("btn_media_list_item_background"));
			if (mSelectedListener != null) {
				mSelectedListener.clearView(recyclerView, viewHolder);
			}
		}
	}
}
