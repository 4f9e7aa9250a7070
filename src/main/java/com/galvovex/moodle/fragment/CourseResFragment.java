package com.galvovex.moodle.fragment;

import android.view.View;
import android.widget.ExpandableListView;

import com.galvovex.moodle.CourseActivity;
import com.galvovex.moodle.R;

/**
 * Course section fragment that calls initData with "resource" and 0 wherever the base class needs
 * its data set up.
 */
public class CourseResFragment extends CourseAllFragment {

	public CourseResFragment() {
	}

	public CourseResFragment(Integer courseId, CourseActivity activity) {
		super(courseId, activity);
	}

	@Override
	protected void refreshInitData() {
		super.refreshInitData();
		// Uses the same arguments as initListView and reloadFromDb, so a refresh keeps
		// showing the same item type.
		initData("resource", 0);
	}

	@Override
	protected void initListView(View view) {
		initData("resource", 0);
		courseItemListView = (ExpandableListView) view
				.findViewById(R.id.course_item_list);
	}

	@Override
	public void reloadFromDb() {
		getListData();
		initData("resource", 0);
		refreshData();
	}
}
