/*
 * Fills member rows from the item list and context that FBaseAdapter provides. As the list's
 * item-click listener, it opens UserMessage for the tapped member, passing that member's id and
 * type 2. Child views in each row are found through ViewHolder.get, which caches them in the row's
 * tag.
 */
package com.galvovex.moodle.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.moodle.R;
import com.galvovex.moodle.activity.UserMessage;
import com.galvovex.moodle.adapter.viewholder.ViewHolder;
import com.galvovex.moodle.entities.User;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 课程成员列表：头像和姓名，点击打开成员资料
 */
public class MemberAdapter extends FBaseAdapter<User> implements AdapterView.OnItemClickListener {

	public MemberAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.member_item, parent, false);
		}
		User user = mItemLists.get(position);
		ImageView img = ViewHolder.get(convertView, R.id.member_item_img);
		TextView name = ViewHolder.get(convertView, R.id.member_item_name);
		name.setText(user.fullname);
		// Clears the old picture first, so a recycled row does not show the previous member while
		// the new image loads.
		img.setImageDrawable(null);
		ImageLoader.getInstance().displayImage(user.getSmallImageUrl(), img);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 列表头（下拉刷新）占位置0
		int index = position - ((ListView) parent).getHeaderViewsCount();
		// The position includes header rows, so with one header a tap at position 3 maps to item
		// 2. Taps on headers, or past the last item, fall outside the range and are ignored.
		if (index < 0 || index >= getCount()) {
			return;
		}
		Intent intent = new Intent(mContext, UserMessage.class);
		intent.putExtra("id", mItemLists.get(index).userId);
		intent.putExtra("type", 2);
		mContext.startActivity(intent);
	}
}
