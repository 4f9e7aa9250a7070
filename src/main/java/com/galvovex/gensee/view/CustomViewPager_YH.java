/*
 * Gates the pager's touch handling on one flag. While it is set, both touch hooks return false
 * without calling the superclass, so drags go to the children instead of turning pages.
 */
package com.galvovex.gensee.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; setCurrentItem still works.
 */
public class CustomViewPager_YH extends ViewPager {
	/**
	 * False by default, so the pager swipes normally until setDisableScroll(true) is called.
	 */
	private boolean disableScroll = false;

	public CustomViewPager_YH(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisableScroll(boolean disableScroll) {
		this.disableScroll = disableScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !disableScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !disableScroll && super.onTouchEvent(ev);
	}
}
