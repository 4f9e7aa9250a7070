/*
 * Shows courses in a list with name, file count and course image. Images load through Universal
 * Image Loader with memory and disk caching and fall back to course_default when the URL is empty
 * or loading fails. The constructors fill different subsets of course list, file counts and
 * offline sizes, and any field not given keeps its empty default.
 */
package com.galvovex.moodle.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvovex.moodle.R;
import com.galvovex.moodle.entities.Course;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LocalAdapter extends BaseAdapter{
	
	List<Course> list = new ArrayList<Course>();
	List<Long> fileCounts = new ArrayList<Long>();
	List<Long> offline_list_size = new ArrayList<Long>();
	Context context;
	private DisplayImageOptions options;
	/**
	 * The context stays null here, but getView inflates from the parent's context, so rows still
	 * build.
	 */
	public LocalAdapter(List<Course> list) {
		super();
		this.list = list;
		initImageLoaderOption();
		
	}
	
	/**
	 * Without a list, getCount returns 0 and no rows show.
	 */
	public LocalAdapter(Context context) {
		super();
		this.context = context;
		initImageLoaderOption();
	}

	public LocalAdapter(Context context,List<Long> fileCounts) {
		super();
		this.context = context;
		this.fileCounts = fileCounts;
		initImageLoaderOption();
	}
	
	public LocalAdapter(Context context, List<Course> list,List<Long> fileCounts) {
		super();
		this.context = context;
		this.list = list;
		this.fileCounts = fileCounts;
		initImageLoaderOption();
	}
	
	public LocalAdapter(Context context, List<Course> list,List<Long> fileCounts,List<Long> offline_list_size) {
		super();
		this.context = context;
		this.list = list;
		this.fileCounts = fileCounts;
		this.offline_list_size = offline_list_size;
		initImageLoaderOption();
	}
	
	private void initImageLoaderOption() {
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves the memory of
		// cached bitmaps.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(R.drawable.course_default)
				.showImageOnFail(R.drawable.course_default).build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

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
			// Inflating from the parent's context means rows don't depend on the context field.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_sort_item, null);
			h.courseName = (TextView)convertView.findViewById(R.id.local_name);
			h.contentSize = (TextView)convertView.findViewById(R.id.local_size);
			h.img = (ImageView)convertView.findViewById(R.id.local_img);
			convertView.setTag(h);
		}else{
			h = (ViewHolder) convertView.getTag();
		}
		h.courseName.setText(list.get(position).getFullName());
		if(offline_list_size != null && position < fileCounts.size()){
			// fileCounts holds each course's file count at the same position as list; a course
			// without one (the constructor taking only the list leaves fileCounts empty) shows no count.
			h.contentSize.setText("包含文件:"+String.valueOf(fileCounts.get(position))+"个");
		}

		// Runs for every bound row, so a recycled view gets the image of its new course.
		ImageLoader.getInstance().displayImage(list.get(position).getImageurl(), h.img,options);
		return convertView;
	}

	class ViewHolder{
		TextView courseName;
		TextView contentSize;
		ImageView img;
	}
}
