/*
 * Shows notices as offer rows built from the notice_item layout. The shop name goes into the title
 * view, the notice title into descr and the description into duringTime. Rows alternate in
 * background colour, and a used offer gets a marker image.
 */
package com.norsarel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.models.Notice;
import com.norsarel.view.R;

import java.util.List;

public class PreferentialAdapter extends BaseAdapter {
	private Context context;
	private List<Notice> notices;
	public PreferentialAdapter(Context context,List<Notice> notices){
		this.context = context;
		this.notices = notices;
	}

	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so no holder is
		// stored. This also means the used image's visibility never carries over from another row.
		convertView = LayoutInflater.from(context).inflate(R.layout.notice_item, null);
		ViewHolder holder = new ViewHolder();
		holder.notice_item = (RelativeLayout) convertView.findViewById(R.id.notice_item);
		holder.title = (TextView) convertView.findViewById(R.id.notice_title);
		holder.descr = (TextView) convertView.findViewById(R.id.notice_descr);
		holder.duringTime = (TextView) convertView.findViewById(R.id.during_time);
		holder.ll_notice_enter = (LinearLayout) convertView.findViewById(R.id.ll_notice_enter);
		holder.used_img = (LinearLayout) convertView.findViewById(R.id.used_img);
		// Even positions are white and odd positions are #F1F1F1.
		if (position%2==0) {
			holder.notice_item.setBackgroundColor(Color.WHITE);
		}
		else{
			holder.notice_item.setBackgroundColor(Color.parseColor("#F1F1F1"));
		}
		String isUsed = notices.get(position).getIsUsed();
		holder.title.setText(notices.get(position).getShopName());
		holder.descr.setText(notices.get(position).getTitle());
		holder.duringTime.setText(notices.get(position).getDescr());
		// isUsed must not be null. Only "1" shows the new_isuse_yh image; other values leave
		// used_img as the layout defines it.
		if (isUsed.equals("1")) {
			holder.used_img.setVisibility(View.VISIBLE);
			holder.used_img.setBackgroundResource(R.drawable.new_isuse_yh);
		}
		return convertView;
	}
	
	class ViewHolder{
		RelativeLayout notice_item;
		TextView title;
		TextView descr;
		TextView duringTime;
		LinearLayout ll_notice_enter;
		LinearLayout used_img;
	}

}
