/*
 * Shows UShopInfoEntity records as a two-sided list, using a left or right row layout chosen by
 * each entity's get_ViewType flag. getViewTypeCount and getItemViewType tell the ListView about
 * the two kinds, so it only hands back a recycled view of the same side. getView can therefore
 * trust the cached ViewHolder, whose views were looked up with that side's ids. Every row shows
 * the shop name, type, area and date.
 */
package com.norsarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsarel.models.UShopInfoEntity;
import com.norsarel.view.R;

import java.util.List;

public class UserLineAdapter extends BaseAdapter {

	Context context;
	List<UShopInfoEntity> iList;
	LayoutInflater mInflater;

	public UserLineAdapter(Context context, List<UShopInfoEntity> iList) {
		this.context = context;
		this.iList = iList;
		this.mInflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return iList.size();
	}

	@Override
	public Object getItem(int position) {
		return iList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// ViewRight is 1, so this gives two view types, 0 and 1.
		return UserLineAdapter.EntityViewType.ViewRight + 1;
	}

	@Override
	public int getItemViewType(int posistion) {
		UShopInfoEntity entity = iList.get(posistion);
		// true maps to ViewLeft (0) and false maps to ViewRight (1). getView uses the same flag to
		// pick the layout, and the two must agree for recycling to work.
		return entity.get_ViewType() ? EntityViewType.ViewLeft
				: EntityViewType.ViewRight;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		UShopInfoEntity entity = iList.get(position);
		boolean Ltype = entity.get_ViewType();
		ViewHolder viewholder = null;
		// A new view is inflated from the left or right layout. A recycled one already matches
		// this side because of getItemViewType.
		if (convertView == null) {
			if (Ltype) {
				convertView = mInflater.inflate(R.layout.usercenter_item_left,
						null);
			} else {
				convertView = mInflater.inflate(
						R.layout.usercenter_item_right, null);
			}
			viewholder = new ViewHolder();
			// The view ids differ per side, with an _l or _r suffix, so each lookup picks the id
			// that matches the inflated layout.
			viewholder.shop_name = (TextView) convertView.findViewById(Ltype ? R.id.ushop_name_l : R.id.ushop_name_r);
			viewholder.shop_type = (TextView) convertView.findViewById(Ltype ? R.id.ushop_type_l : R.id.ushop_type_r);
			viewholder.shop_area = (TextView) convertView.findViewById(Ltype ? R.id.ushop_area_l : R.id.ushop_area_r);
			viewholder.dateline = (TextView) convertView.findViewById(Ltype ? R.id.ushop_dateline_l : R.id.ushop_dateline_r);
			convertView.setTag(viewholder);
			
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		
		viewholder.shop_name.setText(entity.get_Shopname());
		viewholder.shop_type.setText(entity.get_Shoptype());
		viewholder.shop_area.setText(entity.get_Shoparea());
		viewholder.dateline.setText(entity.get_Dateline());
		
		return convertView;
	}

	public interface EntityViewType {
		int ViewLeft = 0;
		int ViewRight = 1;
	}

	class ViewHolder {
		public TextView shop_name;
		public TextView shop_type;
		public TextView shop_area;
		public TextView dateline;
	}
}
