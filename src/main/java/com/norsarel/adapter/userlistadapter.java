/*
 * Shows member search results: an avatar through an ImageFetcher, a name and phone number with the
 * search keyword in red, and buttons for the profile and for adding a friend. A tap on the row or
 * its profile button opens UserInfo with the member's uid. Add friend posts a request, and on
 * success records the sent state in the row's PhoneData through SetChecked, so rows drawn later
 * show pending. Each add button carries its current PhoneData as its tag, so a reply that arrives
 * after the row was reused for another member leaves that button alone.
 */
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
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.PhoneData;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 查找会员的结果：头像、昵称（关键字标红）、手机号；“加好友”发出好友请求，点击行进入会员资料页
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
		// Avatars are decoded to a target size of 20 pixels.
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
			// The layout is shared with other lists; the alphabet header, checkbox and message
			// button are hidden once, when the view is inflated.
			convertView = LayoutInflater.from(context).inflate(R.layout.userbooks_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.u_name);
			holder.from = (TextView) convertView.findViewById(R.id.u_from);
			holder.face = (ImageView) convertView.findViewById(R.id.u_booksface);
			holder.gotoinfo = (Button) convertView.findViewById(R.id.u_gotoinfo);
			holder.add = (Button) convertView.findViewById(R.id.u_sendsms);
			convertView.findViewById(R.id.alpha).setVisibility(View.GONE);
			convertView.findViewById(R.id.ubook_checked).setVisibility(View.GONE);
			convertView.findViewById(R.id.u_sendmessage).setVisibility(View.GONE);
			holder.gotoinfo.setVisibility(View.VISIBLE);
			holder.add.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PhoneData p = searchs.get(position);
		String name = p.getName();
		// When there is no name, or the name is just the phone number, the formatted number is
		// shown instead.
		if (StringUtil.isNullOrEmpty(name) || name.equals(p.getPhoneNumber())) {
			name = StringUtil.phoneNumb_show(p.getPhoneNumber());
		}
		// mark escapes the text before inserting the font tag, so characters such as < in a name
		// are shown, not parsed.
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
		// A null checked flag counts as no request sent.
		holder.add.setText(p.getChecked() != null && p.getChecked() ? "待通过" : "加好友");
		holder.add.setEnabled(p.getChecked() == null || !p.getChecked());
		// The tag is compared by identity in the callbacks to tell whether this button still
		// belongs to p.
		holder.add.setTag(p);
		holder.add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Disabled at once so a second tap cannot send twice; it is enabled again only
				// when the request fails.
				v.setEnabled(false);
				addFriend(p, (Button) v);
			}
		});
		return convertView;
	}

	/** 好友请求（同会员资料页的“加好友”）；发出后该行显示“待通过”（借用 checked 记住） */
	private void addFriend(final PhoneData p, final Button button) {
		HashMap<String, String> param = new HashMap<String, String>();
		// The requesting user is the userid saved in shared preferences.
		param.put("uid", new SharedPreferencesUtils(context, null).loadStringSharedPreference("userid"));
		param.put("fuid", p.getFuid());
		new HttpRequestUtil("http://203.0.113.1/api/friend/friend_add.php", param, HttpRequestUtil.POST,
				new HttpRequestUtil.HttpRequestInterface() {
					public void requestSuccess(String result) {
						try {
							JSONObject o = new JSONObject(result);
							// Success needs both no error_code field and a state of "true".
							if (!o.has("error_code") && "true".equals(o.optString("state"))) {
								ToastUtil.toastShort(context, "提交成功");
								p.SetChecked(true);
								if (button.getTag() == p) button.setText("待通过");
								return;
							}
							ToastUtil.toastShort(context, o.has("error") ? o.getString("error") : "已是好友或已发出请求");
						} catch (Exception e) {
							ToastUtil.toastShort(context, "操作失误,请重新操作");
						}
						// Reached after a refused answer or a parse error; the button is enabled
						// again only if the row still shows this member.
						if (button.getTag() == p) button.setEnabled(true);
					}

					public void requestFail() {
						ToastUtil.toastShort(context, "操作失误,请重新操作");
						if (button.getTag() == p) button.setEnabled(true);
					}
				}).execute("");
	}

	/** 文本中的关键字标红 */
	private String mark(String text) {
		// Both text and keyword are escaped before replacing, so they match in the same form: for
		// text "A&B" and keyword "&", "A&amp;B" has "&amp;" wrapped in the red font tag. Every
		// occurrence is marked, and case must match.
		String t = TextUtils.htmlEncode(StringUtil.getString(text));
		if (StringUtil.isNullOrEmpty(keyword)) {
			return t;
		}
		String k = TextUtils.htmlEncode(keyword);
		return t.replace(k, "<font color=\"#FF0000\">" + k + "</font>");
	}

	/**
	 * Caches the row's views in the tag so reused rows skip findViewById.
	 */
	class ViewHolder {
		TextView name;
		TextView from;
		ImageView face;
		Button gotoinfo;
		Button add;
	}
}
