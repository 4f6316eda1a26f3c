package com.norsarel.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of embedded tab screens: pages change only through setCurrentItem (the bottom buttons,
 * which also load the lazy tabs and move the highlight), never by swiping, so horizontal gestures
 * stay with the page content.
 */
public class ScaleViewPager extends ViewPager {

	public ScaleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
