/*
 * Shows a list of the user's coupons whose state is above 1, optionally narrowed to one shop
 * passed in the launching intent. loadData posts the stored user id, plus the shop id when
 * present, from a background thread. It stores the raw response in the shared field result and
 * signals the handler, which runs on the main thread because it is created with the activity. The
 * handler parses the JSON into Preferential objects, rebuilds list, and installs a new adapter
 * that reads that field directly. onCreate, onRestart and onResume each start a fresh load.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.models.Preferential;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.httpclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferentialReturn extends BaseActivity {

	private Context context;
	private ListView listView;
	private LinearLayout ll_loading;
	private TextView empty;
	private String shopId;
	private Preferential preferential;
	private List<Preferential> list;
	private String userId;
	private PreferentialNotUsedAdapter preferentialNotUsedAdapter;
	private String from;

	private RelativeLayout loadsuccess, loadfalse;
	/**
	 * Starts at 20 but is overwritten by each response's count. It is only checked for being below
	 * 1, which ends parsing and shows the empty tip.
	 */
	private int totalCount = 20;
	/**
	 * Written by the worker thread in loadData just before it sends its message, and read by the
	 * handler when that message arrives.
	 */
	private String result = null;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each response first resets the screen to the list layout with the spinner and empty
			// tip hidden, so a retry that earlier showed the failure panel returns to the list.
			ll_loading.setVisibility(View.GONE);
			loadfalse.setVisibility(View.GONE);
			loadsuccess.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);

			if (msg.what == 0) {
				// The response strings "-8" and "-9" are treated as a failed load. The list area
				// is hidden and the retry panel is shown, and tapping that panel calls loadData
				// again.
				if (result.equals("-8") || result.equals("-9")) {
					loadsuccess.setVisibility(View.GONE);
					loadfalse.setVisibility(View.VISIBLE);
					basetoast("加载数据失败");
				} else {
					// A fresh list replaces the old one before parsing. Because the adapter reads
					// this field, notifying an existing adapter afterwards makes it show whatever
					// the new list holds.
					list = new ArrayList<Preferential>();

					try {
						JSONObject jsonObject = new JSONObject(result);
						totalCount = jsonObject.getInt("count");

						if (totalCount < 1) {
							empty.setVisibility(View.VISIBLE);
							// The adapter may already exist from an earlier load, and notifying it
							// here empties the visible rows because list is now empty.
							if (preferentialNotUsedAdapter != null) {
								preferentialNotUsedAdapter.notifyDataSetChanged();
							}
							return;
						}

						JSONArray jsonArray = jsonObject
								.getJSONArray("result");

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);

							if (object != null) {

								// getInt throws when state is missing or not numeric. That aborts
								// the whole parse into the catch below and leaves any rows added
								// so far unshown. Only entries with state 2 or higher are kept, so
								// 1 is skipped while 2 or 3 is added.
								int state = object.getInt("state");
								if (state > 1) {
									preferential = new Preferential();

									// Each optional field maps a JSON null to an empty string, so
									// the adapter can call length() and equals on the values
									// without null checks.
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
									preferential.setCpId(object.isNull("cpid") ? ""
											: object.getString("cpid"));
									preferential.setBdate(object.isNull("bdate") ? ""
											: object.getString("bdate"));
									preferential.setEdate(object.isNull("edate") ? ""
											: object.getString("edate"));
									preferential.setTel(object.isNull("tel") ? ""
											: object.getString("tel"));
									preferential.setAddress(object.isNull("address") ? ""
											: object.getString("address"));
									preferential.setYzcode(object.isNull("yzcode") ? ""
											: object.getString("yzcode"));
									preferential.setTit(object.isNull("tit") ? ""
											: object.getString("tit"));
									preferential.setUsestr(object.isNull("usestr") ? ""
											: object.getString("usestr"));

									// The state is stored again as a string so getView can compare
									// it with "2" and "3".
									preferential.setItem_state(object
											.isNull("state") ? "" : object
											.getString("state"));

									list.add(preferential);
								}

							}
						}

						if (list.size() < 1) {
							empty.setVisibility(View.VISIBLE);
							if (preferentialNotUsedAdapter != null) {
								preferentialNotUsedAdapter.notifyDataSetChanged();
							}
						} else {
							// A new adapter is created on each non-empty load rather than
							// notifying the old one.
							preferentialNotUsedAdapter = new PreferentialNotUsedAdapter();
							listView.setAdapter(preferentialNotUsedAdapter);
						}

					} catch (JSONException e) {
						// Any JSON shape error, such as a missing count or result key, is reported
						// as a toast with the parser's message.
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
		context = PreferentialReturn.this;
		// The user id comes from shared preferences under "userid" and is sent as the id parameter
		// of every request.
		userId = new SharedPreferencesUtils(context, null)
				.loadStringSharedPreference("userid");

		Intent intent = getIntent();
		shopId = intent.getStringExtra("shopid");
		from = intent.getStringExtra("from");
		// init must run before setListener, since the listeners are attached to views that init
		// looks up.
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
				// Starts a new load and shows the spinner at once. The handler hides the spinner
				// again when the response arrives.
				loadData();
				ll_loading.setVisibility(View.VISIBLE);

				loadfalse.setVisibility(View.GONE);
				loadsuccess.setVisibility(View.VISIBLE);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
	}

	private void loadData() {
		Thread thread = new Thread(new Runnable() {
			public void run() {

				try {
					Map<String, String> maps = new HashMap<String, String>();
					maps.put("id", userId);
					maps.put("isyh", "1");
					// The shop filter is only added when the intent supplied a non-empty shopid;
					// otherwise the request is sent without it.
					if (!StringUtil.isEmpty(shopId)) {
						maps.put("shopid", shopId);
					}
					// 连接网络
					result = httpclient.requestByPost(
							"http://203.0.113.10/api/coupon/getcoupon_by.php", maps,
							8);
					// what 0 is the only code the handler acts on.
					Message message = Message.obtain();
					message.what = 0;
					handler.sendMessage(message);

				} catch (Exception e) {
					// If the request throws, no message is sent, so the handler does not run for
					// that attempt and the spinner keeps its current state.
					e.printStackTrace();
				}

			}
		});
		thread.start();
	}

	protected void onRestart() {
		super.onRestart();
		// onRestart is always followed by onResume, so returning to this screen starts two loads,
		// and each response rebuilds the list when it arrives.
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	class PreferentialNotUsedAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the activity's list field at call time, so replacing that field changes what
			// the adapter reports.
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

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Rows are recycled. A new row is inflated, and its views are cached in a ViewHolder
			// tag, only when convertView is null.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.preferential_item, null);
				holder = new ViewHolder();
				holder.preferential_item = (LinearLayout) convertView
						.findViewById(R.id.preferential_item);
				holder.pre_name = (TextView) convertView
						.findViewById(R.id.pre_name);
				holder.pre_shop = (TextView) convertView
						.findViewById(R.id.pre_shop);
				holder.during_time = (TextView) convertView
						.findViewById(R.id.during_time);
				holder.flag_img = (ImageView) convertView
						.findViewById(R.id.flag_img);
				holder.coupon_tit1 = (TextView) convertView
						.findViewById(R.id.coupon_tit1);
				holder.coupon_tit2 = (TextView) convertView
						.findViewById(R.id.coupon_tit2);
				holder.item_state = (TextView) convertView
						.findViewById(R.id.item_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String eventType = list.get(position).getEventtype();
			holder.during_time.setText(list.get(position).getDescr());
			String titleStr = list.get(position).getTitle();
			// Titles over 13 characters are cut to the first 13 plus "...", so a 20-character
			// title becomes 16 characters.
			if (titleStr.length() > 13) {
				titleStr = new StringBuilder(titleStr.substring(0, 13))
						.append("...").toString();
			}
			holder.pre_name.setText(titleStr);
			holder.pre_shop.setText(list.get(position).getShopName());
			// Both branches set the row background, the flag image and the coupon_tit1 visibility,
			// so a recycled row never keeps the other type's look.
			if ("1".equals(eventType)) {// 预约
				holder.preferential_item
						.setBackgroundResource(R.drawable.ticket_bg_03);
				holder.flag_img
						.setBackgroundResource(R.drawable.preferential_click_btn_03);
				holder.coupon_tit1.setVisibility(View.GONE);

			} else { // 优惠券
				holder.preferential_item
						.setBackgroundResource(R.drawable.preferential_ticket_bg_03);
				holder.flag_img
						.setBackgroundResource(R.drawable.preferential_ticket_flag_03);
				String str = list.get(position).getTit();
				holder.coupon_tit1.setText(str);
				holder.coupon_tit1.setVisibility(View.VISIBLE);
			}

			// Runs after the type branch, so a state of "2" or "3" replaces the flag image set
			// above. Any other state keeps the type's flag.
			String state = list.get(position).getItem_state();
			if ("2".equals(state)) {
				holder.flag_img
						.setBackgroundResource(R.drawable.preferential_click_btn_032_1);
			} else if ("3".equals(state)) {
				holder.flag_img
						.setBackgroundResource(R.drawable.preferential_click_btn_032_2);
			}

			return convertView;
		}
		/**
		 * Holds the child views of one inflated row and is stored as the row's tag, so
		 * findViewById runs only once per row.
		 */
		class ViewHolder {
			LinearLayout preferential_item;
			TextView pre_name;
			TextView pre_shop;
			TextView during_time;
			ImageView flag_img;

			TextView coupon_tit1;
			TextView coupon_tit2;
			TextView item_state;

		}

	}

}
