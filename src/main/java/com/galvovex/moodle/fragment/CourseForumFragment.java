/*
 * Makes the course fragment it extends show forum entries: refreshInitData, initListView and
 * reloadFromDb each call initData with "forum" and 2.
 */
package com.galvovex.moodle.fragment;

import android.view.View;
import android.widget.ExpandableListView;

import com.galvovex.moodle.CourseActivity;
import com.galvovex.moodle.R;

public class CourseForumFragment extends CourseAllFragment {

    public CourseForumFragment() {
    }

    public CourseForumFragment(Integer courseId, CourseActivity activity) {
        super(courseId, activity);
    }

    @Override
    protected void refreshInitData() {
        super.refreshInitData();
        initData("forum", 2);
    }

    @Override
    protected void initListView(View view) {
        // Unlike refreshInitData, this override skips the parent's version and binds the
        // expandable list view itself after initData.
        initData("forum", 2);
        this.courseItemListView = (ExpandableListView) view.findViewById(R.id.course_item_list);
    }

    @Override
    public void reloadFromDb() {
        getListData();
        initData("forum", 2);
        refreshData();
    }
}
