/*
 * A horizontal tab strip kept in step with a ViewPager. setTabItemTitles builds one clickable
 * TextView per course, each a fixed share of the screen width, and setViewPager hooks the pager's
 * page events. Page selection recolors the tabs through highLight, and paging drags scroll the
 * strip through scroll, so the current tab stays in view. Either setup call may come first, and
 * tab clicks before a pager is set do nothing.
 */
package com.galvovex.moodle;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvovex.moodle.entities.Course;

import java.util.List;

/**
 * 课程标题指示器：每门课程一个标签，与ViewPager联动，同时可见visible_tab_count个
 */
public class ViewPagerIndicator extends LinearLayout {
	private int mTabVisibleCount;
	private int mTabWidth;
	private ViewPager mViewPager;

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
		mTabVisibleCount = a.getInt(R.styleable.ViewPagerIndicator_visible_tab_count, 4);
		a.recycle();
		// Replaces a zero or negative attribute, which would break the width division below.
		if (mTabVisibleCount < 1) {
			mTabVisibleCount = 4;
		}
		setOrientation(HORIZONTAL);
		// The width comes from the full screen, not from this view: on a 1080px-wide screen with 4
		// visible tabs, each tab is 270px.
		mTabWidth = getResources().getDisplayMetrics().widthPixels / mTabVisibleCount;
	}

	public void setTabItemTitles(List<Course> datas) {
		removeAllViews();
		if (datas == null) {
			return;
		}
		for (int i = 0; i < datas.size(); i++) {
			TextView tv = new TextView(getContext());
			tv.setText(datas.get(i).getFullName());
			tv.setGravity(Gravity.CENTER);
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setTextSize(16);
			final int page = i;
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mViewPager != null) {
						mViewPager.setCurrentItem(page);
					}
				}
			});
			addView(tv, new LayoutParams(mTabWidth, LayoutParams.MATCH_PARENT));
		}
		// Recolors the new tabs to match the pager's current page, or the first tab when no pager
		// is attached yet.
		highLight(mViewPager == null ? 0 : mViewPager.getCurrentItem());
	}

	public void setViewPager(ViewPager viewPager, int pos) {
		mViewPager = viewPager;
		// setOnPageChangeListener replaces any listener already set on this pager.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				highLight(position);
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				scroll(position, offset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		viewPager.setCurrentItem(pos);
		highLight(pos);
	}

	/** 当前页超出可见标签时，标签栏随之滚动 */
	private void scroll(int position, float offset) {
		// Scrolling starts once the page passes the last visible slot. With 4 tabs of 270px, page
		// 5 at offset 0.5 gives (5.5 - 3) * 270 = 675px, and pages 0 to 3 clamp to 0.
		int x = (int) ((position + offset - (mTabVisibleCount - 1)) * mTabWidth);
		scrollTo(Math.max(x, 0), 0);
	}

	private void highLight(int pos) {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(getResources().getColor(
					i == pos ? R.color.top_blue : R.color.text_gray));
		}
		scroll(pos, 0);
	}
}
