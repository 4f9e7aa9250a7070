/*
 * Base list adapter that keeps its items in a LinkedList and can replace, append, prepend, clear
 * and delete them, while subclasses supply getView. An OnDeleteListener can veto deletes.
 */
package com.galvovex.moodle.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public abstract class FBaseAdapter<T> extends BaseAdapter {
	protected LinkedList<T> mItemLists = new LinkedList<T>();
	protected Context mContext;
	protected OnDeleteListener mOnDeleteListener;

	public FBaseAdapter() {

	}

	public FBaseAdapter(Context context) {
		super();
		this.mContext = context;
	}

	protected Context getContext() {
		return mContext;
	}

	public LinkedList<T> getItemLists() {
		return mItemLists;
	}

	public void setItemLists(LinkedList<T> itemLists) {
		this.mItemLists = itemLists;

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItemLists.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A null or empty list clears all items instead of appending.
	 */
	public void addToLast(List<T> listDatas) {
		if (listDatas != null && listDatas.size() > 0) {
			mItemLists.addAll(listDatas);
		} else {
			mItemLists.clear();
		}
		notifyDataSetChanged();
	}

	public void addToFirst(List<T> listDatas) {
		if (listDatas != null) {
			// Each item goes to the front in turn, so the order is reversed: adding [a, b] to [c]
			// gives [b, a, c].
			for (T data : listDatas) {
				mItemLists.addFirst(data);
			}
		}

		notifyDataSetChanged();
	}

	public void clear() {
		mItemLists.clear();
		notifyDataSetChanged();
	}

	// //////////////////////////////////////////删除数据//////////////////////////
	public void deleteForIndex(int index) {
		// A listener that returns false vetoes the delete. Indexes at or above the count are
		// ignored, and no change notification is sent here.
		if (mOnDeleteListener == null || mOnDeleteListener.onDeleteItem(index)) {
			if (index < getCount()) {
				mItemLists.remove(index);
			}
		}
	}

	public void deleteForIndex(int[] indexes) {
		if (indexes.length > 0) {
			// Sorts the caller's array, then deletes from the highest index down so earlier
			// removals don't shift later ones: [3, 1] removes 3, then 1.
			Arrays.sort(indexes);
			for (int i = indexes.length - 1; i >= 0; i--) {
				deleteForIndex(indexes[i]);
			}
		}

	}

	public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
		mOnDeleteListener = onDeleteListener;
	}

	public interface OnDeleteListener {
		/**
		 * 删除列表项
		 */
		public boolean onDeleteItem(int index);

	}
}
