package com.norsarel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.user.UserInfo;
import com.norsarel.util.PhoneData;
import com.norsarel.util.StringUtil;
import com.norsarel.view.R;

import java.util.List;

/**
 * 查找会员的结果：头像、昵称（关键字标红）、手机号；点击进入会员资料页加好友
 */
public class userlistadapter extends BaseAdapter {
	private Context context;
	private List<PhoneData> searchs;
	private String keyword;
	private ImageFetcher fetcher;

	public userlistadapter(Context context, List<PhoneData> searchs, String keyword) {
		this.context = context;
		this.searchs = searchs;
		this.keyword = keyword;
		fetcher = new ImageFetcher(context, 20);
		fetcher.setLoadingImage(R.drawable.user_face);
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.userbooks_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.u_name);
			holder.from = (TextView) convertView.findViewById(R.id.u_from);
			holder.face = (ImageView) convertView.findViewById(R.id.u_booksface);
			holder.gotoinfo = (Button) convertView.findViewById(R.id.u_gotoinfo);
			convertView.findViewById(R.id.alpha).setVisibility(View.GONE);
			convertView.findViewById(R.id.ubook_checked).setVisibility(View.GONE);
			convertView.findViewById(R.id.u_sendmessage).setVisibility(View.GONE);
			convertView.findViewById(R.id.u_sendsms).setVisibility(View.GONE);
			holder.gotoinfo.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PhoneData p = searchs.get(position);
		String name = p.getName();
		if (StringUtil.isNullOrEmpty(name) || name.equals(p.getPhoneNumber())) {
			name = StringUtil.phoneNumb_show(p.getPhoneNumber());
		}
		holder.name.setText(Html.fromHtml(mark(name)));
		holder.from.setText(Html.fromHtml(mark(StringUtil.phoneNumb_show(p.getPhoneNumber()))));
		fetcher.loadImage(p.getImagesrc(), holder.face);

		View.OnClickListener toInfo = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserInfo.class);
				intent.putExtra("uid", p.getFuid());
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		};
		holder.gotoinfo.setOnClickListener(toInfo);
		convertView.setOnClickListener(toInfo);
		return convertView;
	}

	/** 文本中的关键字标红 */
	private String mark(String text) {
		String t = TextUtils.htmlEncode(StringUtil.getString(text));
		if (StringUtil.isNullOrEmpty(keyword)) {
			return t;
		}
		String k = TextUtils.htmlEncode(keyword);
		return t.replace(k, "<font color=\"#FF0000\">" + k + "</font>");
	}

	class ViewHolder {
		TextView name;
		TextView from;
		ImageView face;
		Button gotoinfo;
	}
}
