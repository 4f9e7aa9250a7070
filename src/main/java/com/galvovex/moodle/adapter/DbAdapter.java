/*
 * Shows courses in a list. Each row has the course's full name, a fixed "试题" label and a fixed
 * icon, and rows are reused through a ViewHolder kept in the view's tag.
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
import com.galvovex.moodle.entities.Course;

import java.util.ArrayList;
import java.util.List;

public class DbAdapter extends BaseAdapter{
	
	List<Course> list = new ArrayList<Course>();
	Context context;
	
	/**
	 * With this constructor the list stays empty, so no rows show.
	 */
	public DbAdapter(Context context){
		this.context = context;
	}
	
	public DbAdapter(List<Course> list,Context context) {
		super();
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Items are not exposed: this returns null and getItemId returns 0.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h;
		if(convertView==null){
			h = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.db_sort_item, null);
			h.course_name = (TextView)convertView.findViewById(R.id.db_name);
			h.content_size = (TextView)convertView.findViewById(R.id.db_size);
			h.img = (ImageView)convertView.findViewById(R.id.db_img);
			
			// The tag keeps the holder so that a recycled row skips the findViewById lookups.
			convertView.setTag(h);
		}else{
			h = (ViewHolder) convertView.getTag();
		}
		
		h.course_name.setText(list.get(position).getFullName());
		h.content_size.setText("试题");
		h.img.setImageResource(R.drawable.gonggao);
		
		return convertView;
	}

	class ViewHolder{
		TextView course_name;
		TextView content_size;
		ImageView img;
	}
}
