/*
 * Caches child views by id in a SparseArray kept as the row's tag, so each id is looked up only
 * once per row. Any other object in that tag makes the cast fail.
 */
package com.galvovex.moodle.adapter.viewholder;

import android.util.SparseArray;
import android.view.View;

/**
 * 通用ViewHolder：子View缓存在convertView的tag中
 */
public class ViewHolder {
	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		SparseArray<View> holder = (SparseArray<View>) view.getTag();
		if (holder == null) {
			holder = new SparseArray<View>();
			view.setTag(holder);
		}
		View child = holder.get(id);
		if (child == null) {
			child = view.findViewById(id);
			holder.put(id, child);
		}
		return (T) child;
	}
}
