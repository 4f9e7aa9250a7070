/*
 * Binds a list of Content items to rows that show a file name, a size in KB or MB, a type icon and
 * a selection checkbox. displayMode decides whether the icon or the checkbox is visible. Ticking a
 * checkbox marks the row's item for deletion, saves its progress in progressOf, sets the progress
 * to -1 and adds the item to checkedList, which getChecks hands out; unticking reverses each step.
 * The row's current item travels as the checkbox tag, so the one listener attached when a row is
 * inflated acts on whichever item that recycled row shows now.
 */
package com.galvovex.moodle.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvovex.moodle.R;
import com.galvovex.moodle.entities.Content;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalCourseAdapter extends BaseAdapter {
	Context context;
	/**
	 * Items shown by the rows; setList only swaps this reference and does not trigger a redraw.
	 */
	List<Content> list;
	/**
	 * Starts true: icons shown, checkboxes hidden.
	 */
	private boolean displayMode=true;
    /**
     * Items ticked through this adapter, in tick order; getChecks returns this same list, not a
     * copy.
     */
    List<Content> checkedList=new ArrayList<Content>();
	// progress of each checked item before checking set it to -1
	Map<Content, Integer> progressOf=new HashMap<Content, Integer>();
	private DisplayImageOptions options;
	
	public void setList(List<Content> list) {
		this.list = list;
	}

	public LocalCourseAdapter(Context context) {
		this.context = context;
		list = new ArrayList<Content>();
		// Cache in memory and on disk, show the launcher icon while loading and on failure, and
		// decode bitmaps as RGB_565.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageOnLoading(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(R.drawable.ic_launcher).build();
	}

	/**
	 * Keeps the given list by reference.
	 */
	public LocalCourseAdapter(Context context, List<Content> list) {

		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns null only when list is null; an out-of-range position throws from List.get.
	 */
	@Override
	public Object getItem(int position) {
		Content offline = null;
		if (list != null) {
			offline = list.get(position);
		}
		return offline;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Content offline = (Content) getItem(position);
		ViewHolder holder;
		// A new row is inflated, its views looked up once into a ViewHolder stored as the row tag,
		// and the checkbox listener attached; recycled rows reuse that holder and listener.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.local_course_sort_item, null);
			holder.courseName = (TextView) convertView
					.findViewById(R.id.local_course_name);
			holder.contentSize = (TextView) convertView
					.findViewById(R.id.local_course_size);
			holder.img = (ImageView) convertView
					.findViewById(R.id.local_course_img);
			holder.localCheck = (CheckBox) convertView
					.findViewById(R.id.local_check);
			final ViewHolder viewHolder = holder;
			holder.localCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton v, boolean isChecked) {
					// The item comes from the tag, not from the captured offline, because the row
					// may since have been recycled for another position.
					Content info = (Content) viewHolder.localCheck.getTag();
					if (info.isSelected() == isChecked) {// a bind showing the item's own state
						return;
					}
					info.setSelected(v.isChecked());
					int progress = info.getProgress();
					// Checking marks the item for deletion, sets its progress to -1 and adds it to
					// checkedList. Unchecking clears the mark, restores the progress and removes the
					// item from checkedList.
					if (isChecked) {
						info.isDelete = 1;
						// The pre-tick value is kept so that unticking can restore it.
						progressOf.put(info, progress);
						info.setProgress(-1);
						checkedList.add(info);
					System.out.println(checkedList+"000000000000000000000");
					} else {
						info.isDelete = 0;
						Integer old = progressOf.remove(info);
						// If nothing was saved for this item, the current progress stays; e.g.
						// progress 40, tick gives progressOf {item: 40} and progress -1, untick
						// restores 40.
						info.setProgress(old != null ? old : progress);
					checkedList.remove(info);
						System.out.println("888888888888888");
					}
				}
			});
			convertView.setTag(holder);
			// The tag is set after the listener is attached so that the listener resolves this
			// row's item.
			holder.localCheck.setTag(offline);
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.localCheck.setTag(offline);
		}
		// With a null or empty name, fileType stays empty and the icon block below is skipped, so
		// the background is left unchanged.
		String fileType="";
		if(list.get(position).getFileName()==null||list.get(position).getFileName().equals("")){
			holder.courseName.setText("默认为空!");
		}else{
			holder.courseName.setText(list.get(position).getFileName());
			// Takes the text after the last dot, lowercased; "notes.PDF" gives "pdf", while
			// "readme" has no dot, so lastIndexOf gives -1 and the whole name "readme" is used,
			// falling to the last branch.
			fileType=list.get(position).getFileName().substring(list.get(position).getFileName().lastIndexOf(".")+1,list.get(position).getFileName().length()).toLowerCase();
		}
		if(!TextUtils.isEmpty(fileType)){
			// Only doc/wps, pdf, ppt and mp4 get distinct icons; every other extension gets the
			// word icon.
			if ("doc".equalsIgnoreCase(fileType) || "wps".equalsIgnoreCase(fileType)) {
				holder.img.setBackgroundResource(R.drawable.word);
			}else if ("pdf".equalsIgnoreCase(fileType)) {
				holder.img.setBackgroundResource(R.drawable.pdf);
			}else if ("ppt".equalsIgnoreCase(fileType)) {
				holder.img.setBackgroundResource(R.drawable.ppt);
			}else if ("mp4".equalsIgnoreCase(fileType)) {
				holder.img.setBackgroundResource(R.drawable.video);
			}else if ("rar".equalsIgnoreCase(fileType) || "zip".equalsIgnoreCase(fileType)) {
				holder.img.setBackgroundResource(R.drawable.word);
			}else if ("jpg".equalsIgnoreCase(fileType) || "gif".equalsIgnoreCase(fileType) || "png".equalsIgnoreCase(fileType)
				    || "jpeg".equalsIgnoreCase(fileType)) {
				holder.img.setBackgroundResource(R.drawable.word);
			}else if ("txt".equalsIgnoreCase(fileType)) {
				holder.img.setBackgroundResource(R.drawable.word);
			}else{
				holder.img.setBackgroundResource(R.drawable.word);
			}
		}
		// The size is parsed as a byte count and divided by 1024 in integer math; 3,145,728 gives
		// 3072 KB, which is over 1024, so "3.00MB", while 1,048,576 gives exactly 1024 and shows
		// "1024KB". A non-numeric size makes Long.parseLong throw.
		if (Long.parseLong(list.get(position).getFileSize()
				.toString()) / 1024 > 1024) {
			DecimalFormat df3 = new DecimalFormat(".00");
			float f= (float) (Long.parseLong(list.get(position)
					.getFileSize().toString()) / 1024.0 / 1024.0);
			String str=df3.format(f);
			
			holder.contentSize
					.setText(str+"MB");
		} else {
			
			holder.contentSize
					.setText(Long.parseLong(list.get(position)
							.getFileSize().toString()) / 1024
							+ "KB");
		}
		
		// The tag is set before this call, so if setChecked fires the listener, the listener sees
		// this row's item, whose selection already matches, and changes nothing.
		holder.localCheck.setChecked(offline.isSelected());
		if(displayMode){// true: show the file icon, hide the selection checkbox
			holder.img.setVisibility(View.VISIBLE);
			holder.localCheck.setVisibility(View.INVISIBLE);
		}else{// false: hide the file icon, show the selection checkbox
			holder.img.setVisibility(View.INVISIBLE);
			holder.localCheck.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	/**
	 * Only stores the flag; rows pick it up the next time getView binds them.
	 */
	public void setDisplayMode(boolean displayMode){
		this.displayMode=displayMode;
	}

	class ViewHolder {
		TextView courseName;
		ImageView img;
		TextView contentSize;
		CheckBox localCheck;
	}
	/**
	 * Returns the live checkedList, so later ticks and unticks show up in the caller's reference.
	 */
	public List<Content> getChecks() {
		return checkedList;
	}
}
