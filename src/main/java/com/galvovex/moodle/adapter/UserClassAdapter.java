/*
 * An adapter over a caller-owned user list that is also the list's click listener. Each row shows
 * an avatar, a name and the last access time, and a tap opens UserMessage for that user with type
 * 2. Rows are reused through the inner holder kept in each row's tag. Images go through the shared
 * ImageLoader with one set of options.
 */
package com.galvovex.moodle.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvovex.moodle.R;
import com.galvovex.moodle.activity.UserMessage;
import com.galvovex.moodle.entities.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 班级成员列表：头像、姓名、最后访问时间；点击查看成员信息
 */
public class UserClassAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private Context context;
	private List<User> list;
	private DisplayImageOptions options;

	public UserClassAdapter(Context context, List<User> list) {
		this.context = context;
		// Kept by reference, so changes the caller makes to the list show up only after
		// notifyDataSetChanged.
		this.list = list;
		// RGB_565 uses 2 bytes per pixel instead of 4, and an empty or failing URL shows the
		// default person drawable.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(R.drawable.person)
				.showImageOnFail(R.drawable.person).build();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, which also keeps getItem and getView from being called on
		// it.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.user_class_sort_list, null);
			h = new ViewHolder();
			h.img = (ImageView) convertView.findViewById(R.id.user_class_item_image);
			h.name = (TextView) convertView.findViewById(R.id.user_class_item_name);
			h.time = (TextView) convertView.findViewById(R.id.user_class_item_time);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}
		User user = list.get(position);
		h.name.setText(user.fullname);
		// lastaccess为秒，0表示从未访问
		h.time.setText(user.lastaccess == 0 ? "从未访问" : new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(new Date(user.lastaccess * 1000L)));
		ImageLoader.getInstance().displayImage(user.smallImageUrl, h.img, options);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(context, UserMessage.class);
		// Uses the position as given, so this assumes the list view has no header rows above the
		// items.
		intent.putExtra("id", list.get(position).userId);
		intent.putExtra("type", 2);
		context.startActivity(intent);
	}

	/**
	 * Holds the three child views, which are found once per inflated row.
	 */
	class ViewHolder {
		ImageView img;
		TextView name;
		TextView time;
	}
}
