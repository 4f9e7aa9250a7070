package com.galvovex.moodle.fragment;

import android.view.View;
import android.widget.ExpandableListView;

import com.galvovex.moodle.CourseActivity;
import com.galvovex.moodle.R;

/**
 * Course section fragment that calls initData with "quiz" and 1 wherever the base class needs its
 * data set up.
 */
public class CourseTestFragment extends CourseAllFragment {

	public CourseTestFragment() {
	}

	public CourseTestFragment(Integer courseId, CourseActivity activity) {
		super(courseId, activity);
	}

	@Override
	protected void refreshInitData() {
		super.refreshInitData();
		// Uses the same arguments as initListView and reloadFromDb, so a refresh keeps
		// showing the same item type.
		initData("quiz", 1);
	}

	@Override
	protected void initListView(View view) {
		initData("quiz", 1);
		courseItemListView = (ExpandableListView) view
				.findViewById(R.id.course_item_list);
	}

	@Override
	public void reloadFromDb() {
		getListData();
		initData("quiz", 1);
		refreshData();
	}
}
