/*
 * Shows one course's report as an expandable list. Each Recard is a group row with its text and an
 * up or down arrow, and each RecardData in its data list is a child row with text, last access and
 * view count. The course id comes from the arguments set by newInstance, and the report is read
 * from the cache file recordDIR/userId_courseId that UserRecard writes. With no file, the list has
 * no groups.
 */
package com.galvovex.moodle.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.entities.Recard;
import com.galvovex.moodle.entities.RecardData;
import com.galvovex.moodle.utils.FileHelper;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VpSimpleFragment extends Fragment {
	/**
	 * Key under which the course id is stored in the arguments, even though its value is "title".
	 */
	public static final String BUNDLE_COURSE_ID = "title";
	ExpandableListView expandableList = null;
	private View view;
	private Integer mCourseId;
	private Recard[] recard;
	List<Recard> list = new ArrayList<Recard>();
	List<String> list1 = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.user_recard_sort_list,
				(ViewGroup) getActivity().findViewById(R.id.ExpandableListView01), false);

		expandableList = (ExpandableListView) view.findViewById(R.id.ExpandableListView01);// 获取到可展开的ExpandableListView
		// The adapter reads list only when rows are drawn, so setting it before list is filled
		// below still shows the data.
		expandableList.setAdapter(new TreeViewAdapter(getActivity()));// 设置默认的显示adapter

		Bundle bundle = getArguments();
		if (bundle != null) {
			// getInt gives 0 when the key is absent, and the file name then becomes userId_0.
			mCourseId = bundle.getInt(BUNDLE_COURSE_ID);
			String fileName = MoodleApplication.recordDIR + File.separator
					+ MoodleApplication.userId + "_" + mCourseId.toString();
			File f = new File(fileName);
			if (f.exists()) {
				String str = FileHelper.readSDFile(fileName);
				try {
					recard = new Gson().fromJson(str, Recard[].class);
				} catch (Exception e) {
					// A file that does not parse becomes an empty array, so the list shows no
					// groups.
					recard = new Recard[0];
				}
			}
		}
		// Cleared before refilling, so a view created again for the same fragment does not repeat
		// groups.
		list.clear();
		list1.clear();

		if (recard != null && recard.length != 0) {
			for (Recard re : recard) {
				list.add(re);
			}
			System.out.println(list + ":list");
		}
		return view;
	}

	public class TreeViewAdapter extends BaseExpandableListAdapter {

		private LayoutInflater inflater;
		private LayoutInflater inflater1;

		public TreeViewAdapter(Context c) {
			super();
			inflater = LayoutInflater.from(c);
			inflater1 = LayoutInflater.from(c);
		}

		// 取得给定分组中位置为childPosition的子项
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the position itself, not the data; getChildView reads list directly.
			return childPosition;
		}

		// 取得用于显示给定分组中的给定子元素的数据的ID
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		/**
		 * 取得显示给定分组给定子位置的数据用的视图
		 * 
		 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
		 */
		 public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		 {
		 View myView = inflater1.inflate(R.layout.child, null);
		 TextView textview = (TextView) myView.findViewById(R.id.TextView001);
		 TextView sort_times = (TextView)myView.findViewById(R.id.sort_times);
		 TextView sort_data = (TextView)myView.findViewById(R.id.sort_data);
		 RecardData recardData= (RecardData) list.get(groupPosition).getData().get(childPosition);
		 textview.setText(recardData.getText());
		 sort_data.setText(recardData.getLastaccess());
		 // A numviews of "-" shows the not-read label; otherwise a value such as "3" shows "阅读3次".
		 if(recardData.getNumviews().equals("-")){
			 sort_times.setText("未阅读");
			 
		 }else{
			 sort_times.setText("阅读"+recardData.getNumviews()+"次");
		 }
		 return myView;
		 }

		// 取得给定分组中包含的子项的数量
		public int getChildrenCount(int groupPosition) {
			// Groups map one to one to list entries, and the child count is the size of that
			// group's data list.
			return list.get(groupPosition).getData().size();
		}

		public Object getGroup(int groupPosition) {
			return "dd";
		}

		public int getGroupCount() {
			return list.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public boolean hasStableIds() {
			// Ids are positions, so they do not stay stable when the data changes.
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {// 取得显示给定分组的视图
			// 获取第groupPosition行的view
			View myView = inflater.inflate(R.layout.parent, null);
			// 获取第groupPosition行中的第一列的控件
			TextView textview = (TextView) myView.findViewById(R.id.TextView01);
			ImageView img = (ImageView) myView.findViewById(R.id.img);
			// 设置第一列的文本内容
			textview.setText(list.get(groupPosition).getText());
			// The arrow follows the expansion state: narrow_up when open, narrow_down when closed.
			if (isExpanded) {
				img.setImageResource(R.drawable.narrow_up);
			} else {
				img.setImageResource(R.drawable.narrow_down);
			}
			return myView;
		}
	}

	/**
	 * Stores the course id in the arguments, which Android keeps when it recreates the fragment,
	 * so onCreateView can still read it then.
	 */
	public static VpSimpleFragment newInstance(Integer courseId) {
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_COURSE_ID, courseId);
		VpSimpleFragment fragment = new VpSimpleFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

}
