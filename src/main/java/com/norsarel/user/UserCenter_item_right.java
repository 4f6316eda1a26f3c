/*
 * Builds one right-side entry card for the personal center page by inflating usercenter_item_right
 * into itself and exposing its name, area, type and date text views for callers in this package.
 * The constructor casts the context to Activity to get the inflater.
 */
package com.norsarel.user;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsarel.util.DensityUtil;
import com.norsarel.view.R;

public class UserCenter_item_right extends LinearLayout {
	TextView name;
	TextView area;
	TextView type;
	TextView dateline;

	public UserCenter_item_right(Context context) {
		super(context);
		((Activity) getContext()).getLayoutInflater().inflate(R.layout.usercenter_item_right,
				this);
		name = (TextView) findViewById(R.id.ushop_name_r);
		area = (TextView) findViewById(R.id.ushop_area_r);
		type = (TextView) findViewById(R.id.ushop_type_r);
		dateline = (TextView) findViewById(R.id.ushop_dateline_r);
		this.setBackgroundResource(R.drawable.usercenter_item_tbright);
		this.setOrientation(LinearLayout.VERTICAL);
		// A wider 20dp left padding and 9dp top and bottom padding are converted to pixels. The
		// right padding is 0, and the top margin is the same 30dp as the left card.
		int paddingLeft=DensityUtil.dip2px(context, 20);
		int paddingTopAndBotton=DensityUtil.dip2px(context, 9);
		this.setPadding(paddingLeft, paddingTopAndBotton, 0, paddingTopAndBotton);
		
		int marginTop=DensityUtil.dip2px(context, 30);
		LinearLayout.LayoutParams lp=new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, marginTop, 0, 0);
		this.setLayoutParams(lp);
		
	}
}
