/*
 * Shows one album's photos as a grid. Each cell decodes its photo file scaled to 105 by 105 and
 * shows the check mark only for selected photos.
 */
package com.norsarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norsarel.models.PhotoAibum;
import com.norsarel.models.PhotoItem;
import com.norsarel.util.BitmapUtil;
import com.norsarel.view.R;

/** 一个相册的照片格子，已选中的照片显示勾选标记 */
public class PhotoAdappter extends BaseAdapter {
	private Context context;
	private PhotoAibum aibum;

	public PhotoAdappter(Context context, PhotoAibum aibum) {
		this.context = context;
		this.aibum = aibum;
	}

	@Override
	public int getCount() {
		// The album's list is read on every call, so selection changes appear after
		// notifyDataSetChanged.
		return aibum.getBitList().size();
	}

	@Override
	public Object getItem(int position) {
		return aibum.getBitList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.photoalbum_gridview_item, null);
		}
		PhotoItem item = aibum.getBitList().get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.photo_img_view);
		ImageView select = (ImageView) convertView.findViewById(R.id.photo_select);
		// The file is decoded again on every getView, including for reused cells; nothing is
		// cached here.
		image.setImageBitmap(BitmapUtil.scalePicture(item.getPhotoPath(), 105, 105));
		// Visibility is set both ways because a reused cell keeps the previous photo's state.
		select.setVisibility(item.isSelect() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
