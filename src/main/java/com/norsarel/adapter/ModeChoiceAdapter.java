/*
 * Fixed list of four route modes. names and IMAGES are parallel arrays indexed by position, so
 * positions 0 to 3 each give one label and icon, and getCount follows names.
 */
package com.norsarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsarel.view.R;

/**
 * 路线方式选择列表：0公交，1自驾，2步行，3高德地图
 */
public class ModeChoiceAdapter extends BaseAdapter {
	/**
	 * The order must match names, or a row shows the wrong icon.
	 */
	private static final int[] IMAGES = { R.drawable.ic_bus, R.drawable.ic_drive, R.drawable.ic_walk, R.drawable.ic_gd };
	private Context context;
	private String[] names;

	public ModeChoiceAdapter(Context context) {
		this.context = context;
		names = new String[] { context.getString(R.string.bus_plan), context.getString(R.string.drive_plan),
				context.getString(R.string.walk_plan), "高德地图" };
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing parent with false keeps the layout's own params without attaching the view
			// yet.
			convertView = LayoutInflater.from(context).inflate(R.layout.mode_dialog, parent, false);
		}
		((TextView) convertView.findViewById(R.id.mode)).setText(names[position]);
		((ImageView) convertView.findViewById(R.id.mode_img)).setImageResource(IMAGES[position]);
		return convertView;
	}
}
