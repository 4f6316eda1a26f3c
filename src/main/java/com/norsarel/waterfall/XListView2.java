package com.norsarel.waterfall;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The offers tab's list (layout index_sale): the same pull-to-refresh waterfall as XListView,
 * with the same listener and headers.
 */
public class XListView2 extends XListView {

	public XListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
