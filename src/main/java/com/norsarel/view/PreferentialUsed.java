/*
 * Shows the user's used coupons. It sends the same request as the unused list but keeps only
 * entries whose isused is "1". loadData posts the stored user id from a worker thread into the
 * shared result field and messages the handler, which runs on the main thread, rebuilds list and
 * installs a new adapter. Tapping a row of coupon type "1" opens shopinfo for that row's shop.
 * Loads start in onCreate, onRestart and onResume.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.models.Preferential;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.httpclient;
import com.norsarel.widget.VersionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferentialUsed extends BaseActivity {

	private Context context;
	private ListView listView;
	private LinearLayout ll_loading;
	private TextView empty;
	private Preferential preferential;
	private List<Preferential> list;
	private String userId;
	VersionDialog vdialog;
	private PreferentialUsedAdapter preferentialUsedAdapter;

	private RelativeLayout loadsuccess, loadfalse;
	private int totalCount = 20;
	/**
	 * Set by the worker thread in loadData just before it sends the message, and read by the
	 * handler when that message arrives.
	 */
	private String result = null;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the spinner is hidden up front. The success and failure panels are switched
			// inside each branch below.
			ll_loading.setVisibility(View.GONE);

			if (msg.what == 0) {
				if (result.equals("-8") || result.equals("-9")) {
					loadsuccess.setVisibility(View.GONE);
					loadfalse.setVisibility(View.VISIBLE);
					basetoast("加载数据失败");
				} else {
					loadfalse.setVisibility(View.GONE);
					loadsuccess.setVisibility(View.VISIBLE);
					// Replacing list and notifying the old adapter straight away clears the
					// visible rows before parsing, since the adapter reads this field.
					list = new ArrayList<Preferential>();
					if (preferentialUsedAdapter != null) {
						preferentialUsedAdapter.notifyDataSetChanged();
					}

					try {
						JSONObject jsonObject = new JSONObject(result);
						// A missing count throws into the catch below. A count under 1 shows the
						// empty tip and stops, leaving the rows cleared above.
						totalCount = jsonObject.getInt("count");

						if (totalCount < 1) {
							empty.setVisibility(View.VISIBLE);
							return;
						}

						JSONArray jsonArray = jsonObject
								.getJSONArray("result");

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);

							if (object != null) {
								// getString throws when isused is absent, which ends the parse for
								// all later entries. Only the value "1" is kept.
								String isUsed = object.getString("isused");

								if ("1".equals(isUsed)) {
									preferential = new Preferential();
									preferential
											.setTitle(object.isNull("title") ? ""
													: object.getString("title"));
									preferential
											.setDescr(object.isNull("descr") ? ""
													: object.getString("descr"));
									preferential.setShopId(object
											.isNull("shopid") ? "" : object
											.getString("shopid"));
									preferential
											.setShopName(object
													.isNull("shopname") ? ""
													: object.getString("shopname"));

									preferential
											.setOwnerId(object
													.isNull("ownerid") ? ""
													: object.getString("ownerid"));
									preferential
											.setEventtype(object
													.isNull("coupontype") ? ""
													: object.getString("coupontype"));
									// The phone value is read from the mobile key.
									preferential.setPhone(object
											.isNull("mobile") ? "" : object
											.getString("mobile"));
									preferential.setUseTime(object
											.isNull("usetime") ? ""
											: object.getString("usetime"));

									preferential.setBdate(object.isNull("bdate") ? ""
											: object.getString("bdate"));
									preferential.setEdate(object.isNull("edate") ? ""
											: object.getString("edate"));
									preferential.setUseTime2(object.isNull("usetime2") ? ""
											: object.getString("usetime2"));
									preferential
											.setUsestr(object.isNull("usestr") ? ""
													: object.getString("usestr"));
									list.add(preferential);
								}
							}
						}

						if (list.size() < 1) {
							empty.setVisibility(View.VISIBLE);
						} else {
							// Unlike the empty branch, this hides the empty tip, which may still
							// be visible from an earlier empty load.
							empty.setVisibility(View.GONE);
							preferentialUsedAdapter = new PreferentialUsedAdapter();
							listView.setAdapter(preferentialUsedAdapter);
						}

					} catch (JSONException e) {
						basetoast(e.getMessage());
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_preferential_list);
		context = PreferentialUsed.this;
		userId = new SharedPreferencesUtils(context, null)
				.loadStringSharedPreference("userid");
		init();
		setListener();
		loadData();
	}

	private void init() {
		listView = (ListView) findViewById(R.id.preferential_list);
		empty = (TextView) findViewById(R.id.empty_tip);
		ll_loading = (LinearLayout) findViewById(R.id.preferential_loading);
		loadsuccess = (RelativeLayout) this.findViewById(R.id.rl_loadsuccess);
		loadfalse = (RelativeLayout) this.findViewById(R.id.rl_loadfalse);
	}

	private void setListener() {
		loadfalse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadData();
				ll_loading.setVisibility(View.VISIBLE);

				loadfalse.setVisibility(View.GONE);
				loadsuccess.setVisibility(View.VISIBLE);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped row's position, which indexes list directly because the
				// adapter returns rows in list order.
				String eventtype = list.get(arg2).getEventtype();
				if ("1".equals(eventtype)) {
					Intent intent = new Intent(context, shopinfo.class);

					// shopinfo receives scroll "2" and the row's shop id as sid.
					intent.putExtra("scroll", "2");

					intent.putExtra("sid", list.get(arg2).getShopId() + "");
					startActivity(intent);
					// The slide transition is applied through getParent(), the activity this
					// screen is embedded in.
					getParent()
							.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

				}
			}
		});
	}

	private void loadData() {
		Thread thread = new Thread(new Runnable() {
			public void run() {

				try {

					Map<String, String> maps = new HashMap<String, String>();
					maps.put("id", userId);
					// Unlike the unused list, no shopid is sent, so the response is not narrowed
					// to one shop.
					maps.put("isyh", "1");

					// 连接网络
					result = httpclient.requestByPost(
							"http://203.0.113.10/api/coupon/getcoupon_by.php", maps,
							8);
					Message message = Message.obtain();
					message.what = 0;
					handler.sendMessage(message);

				} catch (Exception e) {
					// If the request throws, no message is sent and the handler does not run for
					// that attempt.
					e.printStackTrace();
				}

			}
		});
		thread.start();
	}

	protected void onRestart() {
		super.onRestart();

		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	class PreferentialUsedAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.preferential_used_item, null);
				holder = new ViewHolder();
				holder.pre_name = (TextView) convertView
						.findViewById(R.id.pre_name);
				holder.pre_shop = (TextView) convertView
						.findViewById(R.id.pre_shop);
				holder.during_time = (TextView) convertView
						.findViewById(R.id.during_time);
				holder.used_detail = (TextView) convertView
						.findViewById(R.id.used_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String titleStr = list.get(position).getTitle();
			// Titles over 13 characters are cut to the first 13 plus "...", so a 20-character
			// title becomes 16 characters.
			if (titleStr.length() > 13) {
				titleStr = new StringBuilder(titleStr.substring(0, 13))
						.append("...").toString();
			}
			String mobile = list.get(position).getPhone();
			StringBuilder showMobile = new StringBuilder();
			if (mobile.length() == 11) {
				showMobile.append(mobile.substring(0, 3));
				showMobile.append("****");
				showMobile.append(mobile.substring(7, 11));
			}
			holder.pre_name.setText(titleStr);
			holder.pre_shop.setText(list.get(position).getShopName());

			// usestr is parsed as HTML, so any markup in it is rendered as styled text.
			holder.used_detail.setText(Html.fromHtml(list.get(position)
					.getUsestr()));
			// Joins bdate and edate between the fixed labels. When both dates are empty strings,
			// only the labels are shown.
			holder.during_time.setText("有效期："
					+ list.get(position).getBdate() + "到"
					+ list.get(position).getEdate());

			return convertView;
		}

		class ViewHolder {
			TextView pre_name;
			TextView pre_shop;
			TextView during_time;
			TextView used_detail;
		}

	}

}
