/*
 * Lists Search results in recycled rows built from the search_item layout. The keyword is wrapped
 * in a red font tag in the name, cuisine, area and address, and each is rendered through
 * Html.fromHtml. Rows with an empty cuisine or area hide that view; other rows make it visible
 * again.
 */
package com.norsarel.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsarel.models.Search;
import com.norsarel.util.StringUtil;
import com.norsarel.view.R;

import java.util.List;

public class searchAdapter extends BaseAdapter {
	private Context context;
	private List<Search> searchs;
	private String keyword;
	public searchAdapter(Context context,List<Search> searchs,String keyword){
		this.context = context;
		this.searchs = searchs;
		this.keyword = keyword;
	}
	@Override
	public int getCount() {
		return searchs.size();
	}

	@Override
	public Object getItem(int position) {
		return searchs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new view is inflated and has its holder stored in its tag; a recycled view reuses
		// that holder.
		if (convertView==null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.search_item, null);
			holder.shopid = (TextView) convertView.findViewById(R.id.shopid);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.caixi = (TextView) convertView.findViewById(R.id.caixi);
			holder.area = (TextView) convertView.findViewById(R.id.area);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.shopid.setText(searchs.get(position).getShopid()+"");
		String n = searchs.get(position).getName();
		// replaceString is called without checking that the keyword is present; when it is absent,
		// the text comes back unchanged.
		n = replaceString(n);
		holder.name.setText(Html.fromHtml(n));
		
		String c = searchs.get(position).getCaixi();
		// Only an empty string hides the cuisine. Other rows set the view back to VISIBLE, because
		// a recycled row may have hidden it.
		if ("".equals(c)) {
			holder.caixi.setVisibility(View.GONE);
		}else{
			holder.caixi.setVisibility(View.VISIBLE);
			c = replaceString(c);
			holder.caixi.setText(Html.fromHtml(c));
		}
		
		String a = searchs.get(position).getArea();
		// Area is hidden when it is null or empty and made visible again otherwise, for the same
		// recycling reason.
		if (StringUtil.isNullOrEmpty(a)) {
			holder.area.setVisibility(View.GONE);
		}else{
			holder.area.setVisibility(View.VISIBLE);
			a = replaceString(a);
			holder.area.setText(Html.fromHtml(a));
		}
		
		String addr = searchs.get(position).getAddress();
		addr = replaceString(addr);
		holder.address.setText(Html.fromHtml(addr));

		return convertView;
	}
	class ViewHolder{
		TextView shopid;
		TextView name;
		TextView caixi;
		TextView area;
		TextView address;
	}
	/**
	 * Wraps every case-sensitive occurrence of keyword in a red font tag. With keyword "pizza",
	 * "pizza & pizza" gets two red spans.
	 */
	private String replaceString(String str){
		return str.replace(keyword, "<font color=\"#FF0000\">"+keyword+"</font>");
	}

}
