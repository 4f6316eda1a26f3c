/*
 * Shows an Android screen listing one event's coupons and running a timed prize draw. onCreate
 * reads the event id, binds views and calls loadData, whose HTTP reply fills the list and sets
 * drawState; drawState chooses whether the draw button or the countdown panel is visible. Pressing
 * the button posts a draw through getTicket, and unless a prize is won, the reply restarts the
 * countdown. A Timer thread decrements Sec each second and passes the formatted time to a Handler,
 * which updates the label and re-enables drawing at zero. onPause cancels the timer, and onResume
 * restarts it while drawState is 0.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.map.AMapUtil;
import com.norsarel.models.Coupon;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;
import com.norsarel.widget.CommonListView;
import com.norsarel.widget.VersionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopETicketActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private CommonListView listView;
	private List<Coupon> coupons;
	private SharedPreferencesUtils spu;
	private String userId;
	private Context context;
	private ProgressDialog dialog;
	/**
	 * Reset to 0 on every load and then summed from each coupon's stock; it is only ever compared
	 * against 1.
	 */
	private int totalstock = 0;// 优惠券总数
	/**
	 * Taken once in init from the last known position; it may be null, and the distances then stay
	 * 0.
	 */
	private Location location;
	private ImageFetcher imageFetcher;
	HttpRequestUtil hru;
	VersionDialog vdialog;

	private TextView title_name, ticket_desc;
	TextView cjtxt;
	private ImageButton goback;
	Button cjbtn;
	// 0:有倒计时 ，1:没有倒计时 2:抽到奖励
	private int drawState = 1;
	String eventid = "";
	LinearLayout cjwait;
	/**
	 * Written by the Timer thread in MyTimerTask and by the HTTP callbacks, and read back through
	 * Handler messages.
	 */
	private int Sec;// 剩余时间(秒)
	private String Secstr;// 剩余时间(00:00:00)
	private Timer mTimer;// 倒计时
	private MyTimerTask mTimerTask;
	/**
	 * Only TimeLeft assigns this; it holds a per-user preference file named with the user id.
	 */
	private SharedPreferences spf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_eticket);
		Intent intent = getIntent();
		try {
			// getStringExtra returns null when the extra is absent, so eventid then becomes null
			// rather than keeping its empty default.
			eventid = intent.getStringExtra("eventid");
		} catch (Exception e) {
		}
		// init must run first, because loadData uses the dialog and the views that init binds.
		init();
		setListener();
		loadData();

	}

	private void loadData() {
		dialog.setMessage("数据加载中");
		dialog.show();
		// The user id is re-read on every load, so a login made on another screen is picked up
		// when onRestart reloads.
		spu = new SharedPreferencesUtils(context, null);
		userId = spu.loadStringSharedPreference("userid");
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		param.put("eventid", eventid);
		String url = "http://203.0.113.10/api/coupon/ecoupon_list.php?";
		hru = new HttpRequestUtil(url, param, "GET",
				new HttpRequestUtil.HttpRequestInterface() {

					@Override
					public void requestSuccess(String result) {
						try {
							JSONObject json = new JSONObject(result);
							String desc = json.isNull("showtext") ? ""
									: json.getString("showtext");
							String showtitle = json.isNull("showtitle") ? ""
									: json.getString("showtitle");
							ticket_desc.setText(desc);
							title_name.setText(showtitle);
							JSONArray jsonArray = json.getJSONArray("result");
							coupons = new ArrayList<Coupon>();
							totalstock = 0;
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray
										.getJSONObject(i);
								Coupon coupon = new Coupon();
								coupon.setContent(jsonObject
										.getString("contents"));
								// The value is read as a string first so that an empty latitude
								// gives 0.0; a missing key throws JSONException and aborts the
								// whole list.
								double slat = StringUtil.isNullOrEmpty(jsonObject
										.getString("latitude"))? 0.0:jsonObject
										.getDouble("latitude");
								double slng = StringUtil.isNullOrEmpty(jsonObject
										.getString("longitude"))? 0.0:jsonObject
										.getDouble("longitude");
								// distanceBetween writes metres into [0]; without a fix the array
								// stays zero. The cast truncates the value, for example 1234.7
								// becomes 1234.
								float[] distances = new float[2];
								// 没有定位结果时距离为0
								if (location != null) {
									Location.distanceBetween(location
											.getLatitude(), location.getLongitude(),
											slat, slng, distances);
								}
								coupon.setDistance(AMapUtil
										.getFriendlyLength((int) distances[0]));
								coupon.setStock(jsonObject.getInt("stock"));
								totalstock = totalstock
										+ jsonObject.getInt("stock");
								coupon.setTownName(jsonObject.isNull("townname") ? ""
										: jsonObject.getString("townname"));
								coupon.setShopName(jsonObject.isNull("SHOPNAME") ? ""
										: jsonObject.getString("SHOPNAME"));
								coupon.setImage(jsonObject.isNull("yhimage") ? ""
										: jsonObject.getString("yhimage"));
								coupon.setShopid(jsonObject.isNull("shopid") ? ""
										: jsonObject.getString("shopid"));
								coupon.setCouponid(jsonObject.isNull("couponid") ? ""
										: jsonObject.getString("couponid"));
								coupons.add(coupon);
							}
							// 重新计算时间
							String cjstate = json.isNull("cjstate") ? "0" : json
									.getString("cjstate");
							if ("1".equals(cjstate)) {
								drawState = 1;
								cjbtn.setVisibility(View.VISIBLE);
								cjwait.setVisibility(View.GONE);
							} else if ("-2".equals(cjstate)) {
								drawState = 1;
								cjbtn.setVisibility(View.VISIBLE);
								cjwait.setVisibility(View.GONE);
							} else {
								drawState = 0;
								Sec = json.isNull("cjtimes") ? 4 * 60 * 60
										: json.getInt("cjtimes");
								newtimeleft();
								cjbtn.setVisibility(View.GONE);
								cjwait.setVisibility(View.VISIBLE);
							}
							// A fresh adapter is set on each load, so the list always reflects the
							// newest coupons field.
							listView.setAdapter(new TicketAdapter());
							// This block can only show the button when drawing is allowed; it
							// never hides it.
							if (totalstock >1) {
								if (drawState == 1) {
									cjbtn.setVisibility(View.VISIBLE);
									cjwait.setVisibility(View.GONE);
								} 
							}

						} catch (JSONException e) {
							e.printStackTrace();
							basetoast("数据加载失败");
						}
						// The dialog is dismissed after both a parsed reply and a JSON failure;
						// requestFail dismisses it separately.
						dialog.dismiss();

					}

					@Override
					public void requestFail() {
						dialog.dismiss();
						basetoast("数据加载失败");

					}
				});
		hru.execute("");
	}

	private void init() {
		context = this;
		dialog = new ProgressDialog(context);
		LocationManagerProxy lmp = LocationManagerProxy.getInstance(context);
		lmp.setGpsEnable(true);
		location = lmp.getLastKnownLocation("lbs");
		imageFetcher = new ImageFetcher(this, 120);
		imageFetcher.setExitTasksEarly(false);
		imageFetcher.setLoadingImage(R.drawable.empty_photo);
		ticket_desc = (TextView) findViewById(R.id.ticket_desc);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setVisibility(View.VISIBLE);
		listView = (CommonListView) findViewById(R.id.listview);
		goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		cjbtn = (Button) findViewById(R.id.cjbtn);
		cjwait = (LinearLayout) findViewById(R.id.cjwait);
		cjtxt = (TextView) findViewById(R.id.cjtxt);
	}

	private void setListener() {
		goback.setOnClickListener(this);
		cjbtn.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	// 开始倒计时
	private void newtimeleft() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer(true);
		mTimerTask = new MyTimerTask();
		mTimer.schedule(mTimerTask, 1000, 1000);// 延时1000ms后执行，1000ms执行一次
	}

	// 获取剩余时间
	private void TimeLeft() {
		spu = new SharedPreferencesUtils(context, null);
		userId = spu.loadStringSharedPreference("userid");
		if (!StringUtil.isEmpty(userId)) {
			spf = getSharedPreferences("eticket_count" + userId,
					MODE_PRIVATE);
			Long lastTime = spf.getLong("lasttime", 0);
			String result[] = StringUtil.TimeLeft(4f,
					lastTime + ""); // 时间剩余结果。
			if (Long.parseLong(result[0]) > 0) {
				drawState = 0;
			} else {
				drawState = 1;
			}
		}

	}

	/**
	 * Closes the screen with a slide-to-the-right animation; onClick and onKeyDown both use it.
	 */
	private void back() {
		this.finish();
		this.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			back();
			break;
		case R.id.cjbtn:
			TicketHandle();
			break;

		default:
			break;
		}

	}

	/**
	 * Without a stored user id this goes to noLogin. State 1 draws, state 2 opens the prize list,
	 * and state 0 is ignored.
	 */
	private void TicketHandle() {
		if (StringUtil.isEmpty(userId)) {
			noLogin();
		} else {
			if (drawState == 1) {
				getTicket();
			} else if (drawState == 2) {
				Intent intent = new Intent(this,
						NewPreferentialActivity.class);
				this.startActivity(intent);
				this.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}

		}
	}

	/**
	 * 抽奖
	 */
	private void getTicket() {
		// This replaces the field's ProgressDialog, so any later loadData call shows and dismisses
		// this dialog instead.
		dialog = ShowDialog.showDialog(context, "正在抽奖...");
		String urlStr = "http://203.0.113.10/api/coupon/ecoupon_draw.php";
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("userid", userId);
		param.put("jid",  eventid);
		hru = new HttpRequestUtil(urlStr, param, "POST",
				new HttpRequestUtil.HttpRequestInterface() {

					@Override
					public void requestSuccess(String result) {
						System.out.println(result);
						if (dialog.isShowing()) {
							dialog.dismiss();
							dialog.cancel();
						}
						try {
							JSONObject json = new JSONObject(result);
							String error_code = json.isNull("error_code") ? ""
									: json.getString("error_code");
							// Error 10020 only shows the server's message, then falls through to
							// the countdown restart below.
							if ("10020".equals(error_code)) {
								String s = json.isNull("error") ? "" : json
										.getString("error");
								basetoast(s);
							} else {
								// A missing state key throws, and the catch block then shows the
								// frequency toast.
								String state = json.getString("state");
								if ("1".equals(state)) {
									vdialog = new VersionDialog(
											context,
											R.style.commondialog,
											"抽奖结果",
											"恭喜你抽中奖了！！！",
											new VersionDialog.CommonDialogListener() {

												public void onClick(View view) {
													switch (view.getId()) {
													case R.id.dialog_ok:
														Intent intent = new Intent(
																context,
																NewPreferentialActivity.class);
														startActivity(intent);
														overridePendingTransition(
																R.anim.push_left_in,
																R.anim.push_left_out);
														vdialog.dismiss();
														break;
													case R.id.dialog_cancel:
														vdialog.dismiss();
														break;
													default:
														break;
													}
												}
											}, 0, "去看看");
									vdialog.show();
									cjbtn.setVisibility(View.VISIBLE);
									cjwait.setVisibility(View.GONE);
									// State 2 makes the next button press open
									// NewPreferentialActivity; the return skips the countdown
									// restart.
									drawState = 2;
									return;
								} else {
									vdialog = new VersionDialog(context,
											R.style.commondialog, "抽奖结果",
											"oh no！！没抽中！别放弃，出去逛逛转个运再回来！",
											new VersionDialog.CommonDialogListener() {

												public void onClick(View view) {
													switch (view.getId()) {
													case R.id.dialog_ok:
														vdialog.dismiss();
														break;
													case R.id.dialog_cancel:
														vdialog.dismiss();
														break;
													default:
														break;
													}
												}
											}, 0, "确定");
									vdialog.show();
								}
							}

							// Reached after a losing draw or error 10020. The countdown restarts
							// from times, or from 4 hours when that key is absent.
							drawState = 0;
							Sec = json.isNull("times") ? 4 * 60 * 60
									: json.getInt("times");
							newtimeleft();
							cjbtn.setVisibility(View.GONE);
							cjwait.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							e.printStackTrace();
							basetoast("抽奖时间过于频繁");
						}
					}

					@Override
					public void requestFail() {
						Log.e("http_error", "get data in error");
						if (dialog.isShowing()) {
							dialog.dismiss();
							dialog.cancel();
						}
						basetoast("异常故障");
					}
				});
		hru.execute("");
	}

	/**
	 * Reads the activity's coupons field directly, so it must only be set after loadData has
	 * filled that list.
	 */
	class TicketAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return coupons.size();
		}

		@Override
		public Object getItem(int position) {
			return coupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A new row is inflated on every call and convertView is never reused. Because of
			// that, no view state carries over between positions.
			view = LayoutInflater.from(context).inflate(R.layout.ticket_item,
					null);
			TextView shop_name = (TextView) view
					.findViewById(R.id.shop_name);
			TextView shop_area = (TextView) view
					.findViewById(R.id.shop_area);
			TextView shop_preferential = (TextView) view
					.findViewById(R.id.shop_preferential);
			TextView shop_distance = (TextView) view
					.findViewById(R.id.shop_distance);
			ImageView mainpic = (ImageView) view.findViewById(R.id.mainpic);
			ImageView is_used = (ImageView) view.findViewById(R.id.is_used);
			Coupon coupon = coupons.get(position);
			shop_name.setText(coupon.getShopName());
			shop_area.setText(coupon.getTownName());
			shop_preferential.setText(coupon.getContent());
			shop_distance.setText(coupon.getDistance());
			// The distance is computed during load but is always hidden here.
			shop_distance.setVisibility(View.GONE);
			// Marks coupons with no stock left; rows are fresh, so the indicator never needs
			// resetting.
			if (coupon.getStock() < 1) {
				is_used.setVisibility(View.VISIBLE);
			}
			imageFetcher.loadImage(coupon.getImage(), mainpic);
			System.out.println("coupon.getImage()->" + coupon.getImage());
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the tapped coupon's shop id and coupon id as the sid and cpid extras.
		Intent intent = new Intent(this, coupon_use.class);
		intent.putExtra("sid", coupons.get(position).getShopid());
		intent.putExtra("cpid", coupons.get(position).getCouponid());
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press runs back(); held-key repeats are still consumed by the return
		// below.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
		}
		return keyCode == KeyEvent.KEYCODE_BACK
				|| super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes from the Sec value kept when the screen was paused, so time spent away is not
		// subtracted until onRestart reloads from the server.
		if (drawState == 0) {
			newtimeleft();
		}
	}

	@Override
	protected void onRestart() {
		// Reloads after returning from another activity, which refreshes the list and the
		// server-side countdown.
		loadData();
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// mTimer is null if no countdown ever started; the resulting exception is swallowed.
		try {
			mTimer.purge(); 
			mTimer.cancel();// 退出计时器
		} catch (Exception e) { 
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		try {
			mTimer.purge(); 
			mTimer.cancel();// 退出计时器
		} catch (Exception e) {
		}
		super.onPause();
	}

	/**
	 * 倒计时计算
	 * */
	private String calculatTime(int totalSeconds) {
		int hour = 0;// 小时
		int minute = 0;// 分钟
		int seconds = 0;// 秒
		hour = totalSeconds / 60 / 60 / 1;
		minute = (totalSeconds - hour * 60 * 60 * 1) / 60;
		seconds = (totalSeconds - hour * 60 * 60 * 1 - minute * 60 * 1) / 1;
		if (seconds >= 60) {
			seconds = seconds % 60;
			minute += seconds / 60;
		}
		if (minute >= 60) {
			minute = minute % 60;
			hour += minute / 60;
		}
		String sh = "", sm = "", ss = "";
		if (hour < 10) {
			sh = "0" + String.valueOf(hour);
		} else {
			sh = String.valueOf(hour);
		}
		if (minute < 10) {
			sm = "0" + String.valueOf(minute);
		} else {
			sm = String.valueOf(minute);
		}
		if (seconds < 10) {
			ss = "0" + String.valueOf(seconds);
		} else {
			ss = String.valueOf(seconds);
		}
		System.out.println(sh + ":" + sm + ":" + ss);
		return sh + ":" + sm + ":" + ss;
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and can
	 * touch the views. arg1 carries the seconds and obj the formatted text.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int sec = msg.arg1;
			System.out.println(sec + "");
			// Negative counts are ignored. At exactly zero the timer stops and drawing is allowed
			// again.
			if (sec >= 0) {
				cjtxt.setText(msg.obj + "");
				if (sec == 0) {
					mTimer.cancel();
					drawState = 1;
					cjbtn.setVisibility(View.VISIBLE);
					cjwait.setVisibility(View.GONE);
				}
			}

		}
	};

	/**
	 * Runs on the Timer's background thread. It only updates Sec and formats the text, leaving all
	 * view changes to the handler.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			Sec--;
			Secstr = calculatTime(Sec);
			handler.obtainMessage(0, Sec, 0, Secstr).sendToTarget();
		}

	}
}
