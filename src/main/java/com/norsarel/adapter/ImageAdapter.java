/*
 * Shows each bitmap of the given list as one thumbnail cell, reusing the inflated image_item view
 * when the grid offers one.
 */
package com.norsarel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norsarel.view.R;

import java.util.List;

/** 点评页已选图片的缩略图（最后一格是加号） */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private List<Bitmap> bitmaps;

	public ImageAdapter(Context context, List<Bitmap> bitmaps) {
		this.context = context;
		this.bitmaps = bitmaps;
	}

	@Override
	public int getCount() {
		// The count follows the shared list, so the caller must call notifyDataSetChanged after
		// changing it.
		return bitmaps.size();
	}

	@Override
	public Object getItem(int position) {
		return bitmaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused cell only needs its bitmap replaced.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.image_item, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.image_item);
		image.setImageBitmap(bitmaps.get(position));
		return convertView;
	}
}
