/*
 * Passes each scroll change to an optional OnBorderListener: onBottom when the view cannot scroll
 * further down, otherwise onTop when it cannot scroll further up.
 */
package com.norsarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener when a scroll reaches its top or its bottom.
 */
public class CommonScrollView extends ScrollView {

	public interface OnBorderListener {
		void onTop();

		void onBottom();
	}

	private OnBorderListener onBorderListener;

	public CommonScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBorderListener(OnBorderListener onBorderListener) {
		this.onBorderListener = onBorderListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onBorderListener == null) {
			return;
		}
		// Bottom is checked first, so content too short to scroll reports only onBottom. Every
		// scroll step at a border reports again.
		if (!canScrollVertically(1)) {
			onBorderListener.onBottom();
		} else if (!canScrollVertically(-1)) {
			onBorderListener.onTop();
		}
	}
}
