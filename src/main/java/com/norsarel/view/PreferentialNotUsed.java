/*
 * Lists the user's coupons that are unused and usable, optionally limited to one shop, and opens
 * the matching detail screen on tap. loadData posts the user id, a fixed flag and the optional
 * shop id from a worker thread, stores the response in result and messages the handler. The
 * handler keeps only entries with isused 0 and state 1 and replaces list. The inner adapter
 * renders list directly, so list must be reassigned before the adapter is notified or rebuilt.
 * Loading runs in onCreate, again in onResume, and also in onRestart.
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

public class PreferentialNotUsed extends BaseActivity {

	private int totalCount = 20;// 后台返回条数
	/**
	 * As a field initializer it is created when the activity is constructed on the main thread, so
	 * it binds to the main looper and handleMessage runs on the UI thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ll_loading.setVisibility(View.GONE);
			if (msg.what == 0) {
				// These two response strings mark a failed load; anything else is parsed as JSON.
				if (result.equals("-8") || result.equals("-9")) {
					// 加载数据失败
					loadsuccess.setVisibility(View.GONE);
					loadfalse.setVisibility(View.VISIBLE);
					basetoast("加载数据失败");
				} else {
					// 成功加载
					loadfalse.setVisibility(View.GONE);
					loadsuccess.setVisibility(View.VISIBLE);
					// 解析数据
					List<Preferential> parsed = new ArrayList<Preferential>();
					try {
						JSONObject jo = new JSONObject(result);
						totalCount = jo.getInt("count");// 返回数据的个数，如若不为零才显示在界面上
						if (totalCount >= 1) {
							JSONArray ja = jo.getJSONArray("result");// 返回的json数组
							for (int i = 0; i < ja.length(); i++) {
								JSONObject o = ja.getJSONObject(i);// 遍历json数组
								if (o != null) {
									// 解析没有使用的并且可以使用状态的卡券与优惠券
									String isUsed = o.getString("isused");
									int state = o.getInt("state");
									// Example: an entry with isused 0 and state 1 is kept, while
									// one with isused 1 or state 0 is skipped. As a result count
									// can be above zero while the parsed list ends up empty.
									if ("0".equals(isUsed) && state == 1) {
										preferential = new Preferential();
										// Missing or null JSON fields are stored as empty strings,
										// and isbuy and price as 0, so none of these values is
										// stored as null.
										preferential.setTitle(o.isNull("title") ? "" : o.getString("title"));
										preferential.setDescr(o.isNull("descr") ? "" : o.getString("descr"));
										preferential.setShopId(o.isNull("shopid") ? "" : o.getString("shopid"));
										preferential.setShopName(o.isNull("shopname") ? "" : o.getString("shopname"));
										preferential.setOwnerId(o.isNull("ownerid") ? "" : o.getString("ownerid"));
										// 优惠券类型，2是卡券
										preferential.setEventtype(o.isNull("coupontype") ? "" : o.getString("coupontype"));
										preferential.setCpId(o.isNull("cpid") ? "" : o.getString("cpid"));
										preferential.setBdate(o.isNull("bdate") ? "" : o.getString("bdate"));
										preferential.setEdate(o.isNull("edate") ? "" : o.getString("edate"));
										preferential.setTel(o.isNull("tel") ? "" : o.getString("tel"));
										preferential.setAddress(o.isNull("address") ? "" : o.getString("address"));
										preferential.setYzcode(o.isNull("yzcode") ? "" : o.getString("yzcode"));
										preferential.setTit(o.isNull("tit") ? "" : o.getString("tit"));
										preferential.setUsestr(o.isNull("usestr") ? "" : o.getString("usestr"));
										preferential.setItem_isbuy(o.isNull("isbuy") ? "0" : o.getString("isbuy"));
										preferential.setPrice(o.isNull("price") ? "0" : o.getString("price"));
										parsed.add(preferential);
									}
								}
							}
							list = parsed;
							// The existing adapter is notified after the swap because its getCount
							// and getView read list directly.
							if (preferentialNotUsedAdapter != null) {
								preferentialNotUsedAdapter.notifyDataSetChanged();
							}
							if(list.size() < 1) {
								empty.setVisibility(View.VISIBLE);
							} else {
								empty.setVisibility(View.GONE);
								// A new adapter is set whenever rows exist, so the ListView
								// rebinds to the fresh list.
								preferentialNotUsedAdapter = new PreferentialNotUsedAdapter();
								listView.setAdapter(preferentialNotUsedAdapter);
							}
						} else {
							// With count below 1 the list is still replaced by the empty one, so
							// rows from an earlier load stop showing.
							list = parsed;
							if (preferentialNotUsedAdapter != null) {
								preferentialNotUsedAdapter.notifyDataSetChanged();
							}
							empty.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						basetoast(e.getMessage());
					}
				}
			}
		}
	};
	private String result = null;
	private Context context;
	private ListView listView;
	private PreferentialNotUsedAdapter preferentialNotUsedAdapter;
	private TextView empty;
	private List<Preferential> list;
	private Preferential preferential;
	private String userId;
	private LinearLayout ll_loading;// 加载进度
	private RelativeLayout loadsuccess, loadfalse;
	/**
	 * When not empty it is added as the shopid parameter; otherwise the request leaves it out.
	 */
	private String shopId; // 当前商铺Id 根据此ID来过滤优惠卷
	/**
	 * Decides the from extra passed on tap: qrcode_coupon is forwarded as is, and any other value,
	 * including null, becomes coupon.
	 */
	private String from;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_preferential_list);
		context = this;
		SharedPreferencesUtils sp = new SharedPreferencesUtils(context, null);
		userId = sp.loadStringSharedPreference("userid");
		Intent it = getIntent();
		shopId=it.getStringExtra("shopid");
		from=it.getStringExtra("from");
		init();
		setListener();
		loadData();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		listView = (ListView) findViewById(R.id.preferential_list);
		empty = (TextView) findViewById(R.id.empty_tip);
		ll_loading = (LinearLayout) findViewById(R.id.preferential_loading);
		loadsuccess = (RelativeLayout) findViewById(R.id.rl_loadsuccess);
		loadfalse = (RelativeLayout) findViewById(R.id.rl_loadfalse);
	}
	
	/**
	 * 设置监听
	 */
	private void setListener() {
		loadfalse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
				ll_loading.setVisibility(View.VISIBLE);
				loadfalse.setVisibility(View.GONE);
				loadsuccess.setVisibility(View.VISIBLE);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// eventtype holds the parsed coupontype; a value of 2 opens coupon_use, and
				// anything else opens shopinfo_yh_new.
				String eventtype = list.get(position).getEventtype();
				Intent it = new Intent(context, coupon_use.class);
				if ("qrcode_coupon".equals(from)) {
					it.putExtra("from", "qrcode_coupon");
				} else {
					it.putExtra("from", "coupon");
				}
				it.putExtra("sid", list.get(position).getShopId());
				it.putExtra("ownerid", list.get(position).getOwnerId());
				it.putExtra("cpid", list.get(position).getCpId());
				it.putExtra("yzcode_jb", list.get(position).getYzcode());
				it.putExtra("isbuy", list.get(position).getItem_isbuy());
				it.putExtra("price", list.get(position).getPrice());
				// setClass replaces the component given in the constructor, so this branch alone
				// decides which screen opens.
				if("2".equals(eventtype)) {
					it.setClass(context, coupon_use.class);
				} else {
					it.setClass(context, shopinfo_yh_new.class);
				}
				startActivity(it);
				// The transition is applied through the parent activity, so this screen is
				// expected to run embedded in one.
				getParent().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
	}
	
	/**
	 * 加载数据
	 */
	private void loadData() {
		Thread loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> HttpParams = new HashMap<String, String>();
					HttpParams.put("id", userId);
					HttpParams.put("isyh", "1");
					if(!StringUtil.isEmpty(shopId)) {
						HttpParams.put("shopid", shopId);
					}
					
					String url = "http://203.0.113.10/api/coupon/getcoupon_by.php";// 接口地址
					// Blocking POST on the worker thread with third argument 8; an exception is
					// only logged, and no message then reaches the handler.
					result = httpclient.requestByPost(url, HttpParams, 8);// 调用post方法
					Message msg = Message.obtain();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		loadThread.start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs before onResume, which also calls loadData, so returning here starts two requests
		// whose responses the handler processes in turn.
		loadData();
	}

	/**
	 * Reads the activity's list field on every call instead of holding its own copy, so
	 * reassigning list changes what it shows.
	 */
	class PreferentialNotUsedAdapter extends BaseAdapter {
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
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then reused; the ViewHolder keeps their child views so
			// findViewById is not repeated for a recycled row.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.preferential_item, null);
				holder = new ViewHolder();
				holder.preferential_item = (LinearLayout) convertView.findViewById(R.id.preferential_item);
				holder.pre_name = (TextView) convertView.findViewById(R.id.pre_name);
				holder.pre_shop = (TextView) convertView.findViewById(R.id.pre_shop);
				holder.during_time = (TextView) convertView.findViewById(R.id.during_time);
				holder.flag_img = (ImageView) convertView.findViewById(R.id.flag_img);
				holder.coupon_tit1 = (TextView) convertView.findViewById(R.id.coupon_tit1);
				holder.coupon_tit2 = (TextView) convertView.findViewById(R.id.coupon_tit2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String eventType = list.get(position).getEventtype();
				holder.during_time.setText("有效期：" + list.get(position).getBdate()
						+ "到" + list.get(position).getEdate());
			String titleStr = list.get(position).getTitle();
			// Titles over 13 characters are cut to 13 plus an ellipsis, so a 20-character title
			// shows as 16 characters.
			if (titleStr.length() > 13) {
				titleStr = titleStr.substring(0, 13) + "...";
			}
			holder.pre_name.setText(titleStr);
			holder.pre_shop.setText(list.get(position).getShopName());
			// Type 2 rows get the card background and show tit in coupon_tit1, while other rows
			// hide coupon_tit1. Hiding it matters because a recycled view may still have it
			// visible from a type 2 row.
			if("2".equals(eventType)) {
				holder.preferential_item.setBackgroundResource(R.drawable.preferential_ticket_bg_03);
				holder.flag_img.setBackgroundResource(R.drawable.preferential_ticket_flag_03);				
				
				holder.coupon_tit1.setVisibility(View.VISIBLE);
				String tit = list.get(position).getTit();
				holder.coupon_tit1.setText(tit);
				
			} else {
				holder.preferential_item.setBackgroundResource(R.drawable.ticket_bg_03);
				holder.flag_img.setBackgroundResource(R.drawable.preferential_click_btn_03);
				holder.coupon_tit1.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class ViewHolder {
			LinearLayout preferential_item; // 优惠数据头部
			ImageView flag_img;
			TextView pre_name;// 优惠券名称
			TextView pre_shop; // 优惠券所属店铺名称
			TextView during_time; // 有效时间
			TextView coupon_tit1, coupon_tit2; // 优惠券折扣信息
		}
	}
	
	/**
	 * Also runs right after onCreate on first start, so the first display requests the data twice.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 返回界面时重新加载列表
		loadData();
	}
}
