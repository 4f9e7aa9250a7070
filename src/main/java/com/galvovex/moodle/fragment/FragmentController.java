/*
 * Switches the home screen's bottom tabs by hiding and showing fragments in one container, with
 * one controller per activity kept in a static field. Fragments are created on first use and added
 * once, then only shown or hidden; the fourth tab instead starts a separate activity and re-checks
 * the tab that was showing.
 */
package com.galvovex.moodle.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.galvovex.moodle.R;

/**
 * 首页底部五个标签的切换：0课程 1发现 2消息 3本地 4我的。
 * 本地（LocalFragment）是一个Activity，点击时直接启动它，标签栏回到当前显示的页。
 */
public class FragmentController {
	private static FragmentController controller;
	/**
	 * Radio button ids in tab order, so TABS[current] gives the button to re-check.
	 */
	private static final int[] TABS = { R.id.course_btn, R.id.found_btn,
			R.id.message_btn, R.id.local_btn, R.id.my_btn };
	private FragmentActivity activity;
	private int containerId;
	private Fragment[] fragments = new Fragment[5];
	private boolean[] added = new boolean[5];
	private int current = -1;

	private FragmentController(FragmentActivity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
	}

	public static FragmentController getInstance(FragmentActivity activity,
			int containerId) {
		// A call from a different activity replaces the controller, dropping the fragments and
		// flags built for the old one.
		if (controller == null || controller.activity != activity) {
			controller = new FragmentController(activity, containerId);
		}
		return controller;
	}

	/**
	 * Index 3 has no case and would return null; showFragment handles it before reaching here.
	 */
	private Fragment getFragment(int index) {
		if (fragments[index] == null) {
			switch (index) {
			case 0:
				fragments[index] = new CourseListFragment();
				break;
			case 1:
				fragments[index] = new DbFragment();
				break;
			case 2:
				fragments[index] = new MessageFragment();
				break;
			case 4:
				fragments[index] = new MineFragment();
				break;
			}
		}
		return fragments[index];
	}

	public void showFragment(int index) {
		if (index == 3) {
			activity.startActivity(new Intent(activity, LocalFragment.class));
			RadioGroup group = (RadioGroup) activity.findViewById(R.id.button_view_include);
			if (group != null && current >= 0) {
				group.check(TABS[current]);
			}
			return;
		}
		// Re-selecting the visible tab commits no transaction.
		if (index == current) {
			return;
		}
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i != index && added[i]) {
				ft.hide(fragments[i]);
			}
		}
		Fragment f = getFragment(index);
		// added is set only after the first add, so later visits show the same instance and keep
		// its state.
		if (added[index]) {
			ft.show(f);
		} else {
			ft.add(containerId, f);
			added[index] = true;
		}
		ft.commit();
		current = index;
	}

	public void showOpenType(int openType) {
		((MessageFragment) getFragment(2)).setOpenType(openType);
	}

	public static void onDestroy() {
		controller = null;
	}
}
