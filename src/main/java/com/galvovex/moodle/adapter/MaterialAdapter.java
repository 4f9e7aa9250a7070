/*
 * Shows Material items as rows with a fixed image and the item's resource name, reusing inflated
 * rows through a ViewHolder kept in the row tag. The one-argument constructor keeps the empty
 * default list, and no setter exists, so that adapter shows no rows.
 */
package com.galvovex.moodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvovex.moodle.R;
import com.galvovex.moodle.entities.Material;

import java.util.ArrayList;
import java.util.List;

public class MaterialAdapter extends BaseAdapter {
	private List<Material> list = new ArrayList<Material>();
	private Context mContext;

	public MaterialAdapter(Context context) {
		mContext = context;
	}

	public MaterialAdapter(Context context, List<Material> list) {
		mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, and getItemId returns 0, so neither identifies a row.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sort_list, null);
			holder.text = (TextView) convertView.findViewById(R.id.sort_text);
			holder.img = (ImageView) convertView.findViewById(R.id.sort_image);
			// The image is the same for every row, so it is set once when the row is inflated and
			// not on reuse.
			holder.img.setImageResource(R.drawable.jrsc);

			convertView.setTag(holder);

		} else {
			// On reuse only the name is rebound below.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(list.get(position).getResourceName());// 课程资料列表的textview的资源名
		return convertView;
	}

	class ViewHolder {
		TextView text;
		ImageView img;
	}
}
