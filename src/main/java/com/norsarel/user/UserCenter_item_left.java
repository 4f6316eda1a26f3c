/*
 * Builds one left-side entry card for the personal center page by inflating usercenter_item_left
 * into itself and exposing its name, area, type and date text views for callers in this package to
 * fill. The context must be an Activity, because the constructor casts it to get the inflater.
 */
package com.norsarel.user;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsarel.util.DensityUtil;
import com.norsarel.view.R;

// 个人中心页面    填写左菜单
public class UserCenter_item_left extends LinearLayout {
	TextView name;
	TextView area;
	TextView type;
	TextView dateline;

	public UserCenter_item_left(Context context) {
		super(context);
		((Activity) getContext()).getLayoutInflater().inflate(
				R.layout.usercenter_item_left, this);
		name = (TextView) findViewById(R.id.ushop_name_l);
		area = (TextView) findViewById(R.id.ushop_area_l);
		type = (TextView) findViewById(R.id.ushop_type_l);
		dateline = (TextView) findViewById(R.id.ushop_dateline_l);
		this.setBackgroundResource(R.drawable.usercenter_item_tbleft);
		this.setOrientation(LinearLayout.VERTICAL);
		// Padding of 9dp is converted to pixels and applied on the left, top and bottom sides. The
		// right padding is 0, and the card gets a 30dp top margin.
		int padding=DensityUtil.dip2px(context, 9);
		this.setPadding(padding, padding, 0, padding);

		int marginTop=DensityUtil.dip2px(context, 30);
		LinearLayout.LayoutParams lp=new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, marginTop, 0, 0);
		this.setLayoutParams(lp);
	}
}
