/*
 * Lists saved drafts. Each row picks its layout from the draft type and shows the title and the
 * saved time. Tapping the title opens one of two review screens with the draft id and shop id.
 * Tapping delete removes the draft from boxcache_op storage and from this list.
 */
package com.norsarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsarel.models.boxinfo;
import com.norsarel.sqlite.boxcache_op;
import com.norsarel.view.R;
import com.norsarel.view.shopinfo_userdp;
import com.norsarel.view.shopinfo_zjdp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** 草稿箱列表：点标题重新打开草稿，点删除删掉草稿 */
public class DraftBoxAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<boxinfo> list;

	public DraftBoxAdapter(Context context, ArrayList<boxinfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final boxinfo info = list.get(position);
		// convertView is never reused because the layout depends on the row's type, and a recycled
		// view may have the other layout.
		convertView = LayoutInflater.from(context).inflate(
				"1".equals(info.type) ? R.layout.draftbox_shop_item : R.layout.draftbox_pl_item, null);
		TextView title = (TextView) convertView.findViewById(R.id.df_item);
		TextView time = (TextView) convertView.findViewById(R.id.time);
		TextView del = (TextView) convertView.findViewById(R.id.df_del);
		title.setText(info.title);
		try {
			// The stored time is seconds and is multiplied by 1000 for Date; text that is not a
			// number is shown as it is.
			time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(info.time) * 1000)));
		} catch (NumberFormatException e) {
			time.setText(info.time);
		}
		title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 达人点评的草稿存有口味等评分，普通点评只有内容
				Intent intent = new Intent(context, info.value.contains("\"s_taste\"")
						? shopinfo_zjdp.class : shopinfo_userdp.class);
				intent.putExtra("hcid", info.id);
				intent.putExtra("hdshopid", info.shopid);
				context.startActivity(intent);
			}
		});
		del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storage is cleared before the row is removed, and notifyDataSetChanged redraws
				// the list without it.
				new boxcache_op(context).cache_delete(info.id);
				list.remove(info);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
