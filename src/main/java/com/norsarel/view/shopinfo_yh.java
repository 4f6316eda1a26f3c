/*
 * Shows one coupon of one shop and lets the user claim it, redeem it, call or map the shop, or
 * browse other shops that offer it. init reads the launching Intent to set sid, cpId and ownerid,
 * then either fills the shop views from a passed ShopInfo or fetches it on a worker thread. Every
 * worker thread posts its result to the one Handler under a message code, and the handler updates
 * the views on the main thread. The action views get this activity as click listener only when
 * coupon details arrive (code 3). stock_num is shared by the handler and getyh: 0 blocks claiming
 * and -1 means unlimited.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.norsarel.api.op_prefferential;
import com.norsarel.api.op_shopinfo;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.map.AMapUtil;
import com.norsarel.models.Coupon;
import com.norsarel.models.ShopInfo;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;
import com.norsarel.view.CommonGetPosition.ICallBack;
import com.norsarel.widget.ItemsDialog;
import com.norsarel.widget.ScaleImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class shopinfo_yh extends BaseActivity implements OnClickListener {

	private ScaleImageView shop_img;

	private TextView name, address, tel, content, title, duringtime, popular,
			stock, distance, other_shops;

	private LinearLayout position, call, shopinfo_yh_outside, get_other_shops,
			ll_popular, shopinfo_loading;

	private ListView shopsList;

	private RelativeLayout shopinfo_yh_main, rl_loadfalse, rl_loading_success;

	private Button extra_button;
	private PopupWindow popupWindow;

	private ImageView getyh;

	private LinearLayout ll_largeimg;

	private ImageFetcher imageFetcher;

	private ShopInfo shopInfo;

	private Handler handler;

	/**
	 * from decides the mode: "shop", "qrcode" or "coupon"; it is switched to "coupon" once the
	 * ownership check reports that the user already holds this coupon, so the coupon button then
	 * redeems instead of claims.
	 */
	private String cpId, tels, sid, from, ownerid;

	private ImageButton goback, goshare, gocollect;

	private Context ctx;

	/**
	 * Last known network fix, taken once in init; while it is null, every distance shown stays at
	 * 0.
	 */
	private Location location;

	/**
	 * Time of the last successful claim, read from spf in getyh for the 10-second guard.
	 */
	private long lastTime;

	/**
	 * Private preferences file "yh", used only for the "lasttime" timestamp written after a
	 * successful claim.
	 */
	private SharedPreferences spf;

	/**
	 * Latest distance in metres from getDistance; redeeming needs it below 500.
	 */
	private float di;

	/**
	 * Created showing in init and dismissed by codes 3 and 4, or by code 5 when the shop fetch
	 * fails; useryh replaces it with its own dialog.
	 */
	private ProgressDialog pdialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so it binds to the main looper; workers send it code 0 (other
		// shops), 1 (claim), 3 (coupon detail), 4 (redeem), 5 (shop fetch) or 6 (ownership).
		handler = new Handler() {
			public void dispatchMessage(android.os.Message msg) {
				super.dispatchMessage(msg);
				if (msg.what == 0) {
					shopinfo_loading.setVisibility(View.GONE);
					// shops is filled by the getShops worker before it sends code 0; code 0 is
					// also sent after an exception, so the list may be empty and the tip shows.
					if (shops.size() > 0) { // the first shop (this one) is already left out
						shopsAdapter = new ShopsAdapter(shops);
						shopsList.setAdapter(shopsAdapter);
					} else {
						tip.setVisibility(View.VISIBLE);
					}
				}
				if (msg.what == 1) {
					String res = (String) msg.obj;
					if (res.equals("true")) {
						basetoast("优惠券获取成功");
						// Shown stock is stock_num minus the qty the claim worker parsed, e.g. 10
						// and 3 show 7; stock_num itself is left as it was.
						stock.setText(new StringBuilder(stock_num - qty + "")
								.toString());
						// This timestamp feeds the 10-second repeat guard in getyh.
						Editor editor = spf.edit();
						editor.putLong("lasttime", System.currentTimeMillis());
						editor.commit();
						Intent intent = new Intent(shopinfo_yh.this,
								NewPreferentialActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					} else {
						basetoast("优惠券获取失败");
					}
				}
				if (msg.what == 3) {
					if (pdialog.isShowing()) {
						pdialog.dismiss();
					}
					Coupon cp = (Coupon) msg.obj;
					if (cp != null) {
						// d stays {0,0} when there is no fix or no shop coordinates, so the
						// distance text is the friendly form of 0.
						float d[] = new float[2];
						if (location != null
								&& !StringUtil.isNullOrEmpty(shopInfo.getLatitude())
								&& !StringUtil.isNullOrEmpty(shopInfo
										.getLongitude())) {
							Location.distanceBetween(
									location.getLatitude(),
									location.getLongitude(),
									Double.parseDouble(shopInfo.getLatitude()),
									Double.parseDouble(shopInfo.getLongitude()),
									d);
						}
						String dis = AMapUtil.getFriendlyLength((int) d[0]);
						stock_num = cp.getStock();
						title.setText(cp.getTitle());
						// Copied into shopInfo so that getimg previews the coupon's image.
						shopInfo.setYhimg(cp.getYhimg());
						content.setText(cp.getContent());
						duringtime.setText("有效期：" + cp.getStartdate() + " 至 "
								+ cp.getEnddate());
						if (cp.getViewnum() == 0) {
							ll_popular.setVisibility(View.GONE);
						} else {
							popular.setText(new StringBuilder(cp.getViewnum()
									+ "").toString());
						}
						// shopqty counts this shop too, so 4 shops are shown as 3 others.
						String otherShopsHtml = "此优惠适用其它商户(共<font color=\"#FF0000\">"
								+ (cp.getShopqty() - 1) + "</font>家)";
						other_shops.setText(Html.fromHtml(otherShopsHtml));
						// -1 is the unlimited-stock sentinel; any other value is shown as a count.
						if (stock_num == -1) {
							stock.setText("不限");
						} else {
							stock.setText(new StringBuilder(cp.getStock() + "")
									.toString());
						}
						distance.setText(dis);
						// An empty stock only swaps the button image; getyh itself refuses the
						// claim.
						if (stock_num == 0) {
							getyh.setBackgroundResource(R.drawable.getyh_no_03);
						}
						call.setOnClickListener(shopinfo_yh.this);
						position.setOnClickListener(shopinfo_yh.this);
						getyh.setOnClickListener(shopinfo_yh.this);
						ll_largeimg.setOnClickListener(shopinfo_yh.this);
						get_other_shops.setOnClickListener(shopinfo_yh.this);
					} else {
						basetoast("加载数据失败");
					}
				}
				if (msg.what == 4) {
					if (pdialog.isShowing()) {
						pdialog.dismiss();
					}
					String result = (String) msg.obj;

					if (result.equals("true")) {

						ToastUtil.toastShort(ctx, "使用优惠券成功");
						// The preferential list is opened only when both ids are known; the
						// activity finishes either way.
						if (cpId != null && sid != null) {
							Intent intent = new Intent(shopinfo_yh.this,PreferentialActivity.class);
							startActivity(intent);
						}
						finish();
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					} else {
						basetoast("使用优惠券失败");
					}
				}
				if (msg.what == 5) {
					// Code 5 ends the shop fetch started by init when no ShopInfo was passed; on
					// failure the retry panel calls init again, which re-inflates the layout and
					// restarts every load.
					if (shopInfo == null) {
						rl_loadfalse.setVisibility(View.VISIBLE);
						rl_loading_success.setVisibility(View.GONE);
						rl_loadfalse.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								rl_loadfalse.setVisibility(View.GONE);
								rl_loading_success.setVisibility(View.VISIBLE);
								init();
							}
						});
						pdialog.dismiss();
					} else {
						// cpId comes from the fetched shop and replaces what init set, then the
						// coupon detail is requested.
						cpId = shopInfo.getCpid();
						getYHDetail(cpId);
						name.setText(shopInfo.getShopname());
						String addre = shopInfo.getAddress();
						if (StringUtil.isNullOrEmpty(addre)) {
							addre = "地址暂无";
						}
						address.setText(addre);
						tels = shopInfo.getTel();
						tel.setText(tels);
						imageFetcher.loadImage(shopInfo.getMainpic(), shop_img);
						if (StringUtil.isNullOrEmpty(shopInfo.getLatitude())
								|| StringUtil.isNullOrEmpty(shopInfo
										.getLongitude())) {
							position.setEnabled(false);
						}
					}
				}
				if (msg.what == 6) {
					String result[] = (String[]) msg.obj;
					// result[0] "true" means the user already holds the coupon; result[1] is the
					// owner id that useryh sends when redeeming.
					if ("true".equals(result[0])) {
						getyh.setImageResource(R.drawable.yh_user_img_03);
						from = "coupon";
						ownerid = result[1];
					}
				}
			}
		};
		init();
	}

	/**
	 * Builds the views and starts the loads; it runs from onCreate and again from the retry panel.
	 */
	private void init() {
		setContentView(R.layout.yh_detail);
		ctx = this;
		LocationManagerProxy lmp = LocationManagerProxy.getInstance(ctx);
		lmp.setGpsEnable(true);
		location = lmp.getLastKnownLocation(LocationProviderProxy.AMapNetwork);
		Intent intent = getIntent();
		shopInfo = (ShopInfo) intent.getSerializableExtra("shopInfo");
		from = intent.getStringExtra("from");
		// Only "shop" takes both ids from the passed ShopInfo; "coupon" reads no cpid from the
		// Intent, and an unknown from sets neither id.
		if ("shop".equals(from)) {
			sid = new StringBuilder(shopInfo.getShopid() + "").toString();
			cpId = shopInfo.getCpid();
		} else if ("qrcode".equals(from)) {
			sid = intent.getStringExtra("sid");
			cpId = intent.getStringExtra("cpid");
		} else if ("coupon".equals(from)) {
			sid = intent.getStringExtra("sid");
			ownerid = intent.getStringExtra("ownerid");
		}
		spf = ctx.getSharedPreferences("yh", Context.MODE_PRIVATE);

		imageFetcher = new ImageFetcher(ctx, 120);
		imageFetcher.setExitTasksEarly(false);
		imageFetcher.setLoadingImage(R.drawable.empty_photo);
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(this.getTitle());
		goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new listener_goback());
		goshare = (ImageButton) findViewById(R.id.title_btn_share);
		goshare.setVisibility(View.VISIBLE);
		gocollect = (ImageButton) findViewById(R.id.title_btn_like);
		gocollect.setVisibility(View.VISIBLE);

		name = (TextView) findViewById(R.id.yh_name);
		address = (TextView) findViewById(R.id.yh_address);
		tel = (TextView) findViewById(R.id.yh_tel);
		content = (TextView) findViewById(R.id.yh_content);
		title = (TextView) findViewById(R.id.yh_title);
		duringtime = (TextView) findViewById(R.id.yh_duringtime);
		popular = (TextView) findViewById(R.id.yh_popular);
		stock = (TextView) findViewById(R.id.yh_stock);
		position = (LinearLayout) findViewById(R.id.yh_position);
		call = (LinearLayout) findViewById(R.id.yh_call);
		getyh = (ImageView) findViewById(R.id.yh_getyh);
		ll_largeimg = (LinearLayout) findViewById(R.id.ll_largeimg);
		shopinfo_yh_main = (RelativeLayout) findViewById(R.id.shopinfo_yh_main);
		shopinfo_yh_outside = (LinearLayout) findViewById(R.id.shopinfo_yh_outside);
		extra_button = (Button) findViewById(R.id.extra_button);
		distance = (TextView) findViewById(R.id.yh_distance);
		shop_img = (ScaleImageView) findViewById(R.id.shop_img);
		get_other_shops = (LinearLayout) findViewById(R.id.yh_other_shops);
		other_shops = (TextView) findViewById(R.id.other_shops);
		ll_popular = (LinearLayout) findViewById(R.id.ll_popular);

		rl_loadfalse = (RelativeLayout) findViewById(R.id.rl_loadfalse);
		rl_loading_success = (RelativeLayout) findViewById(R.id.rl_loading_success);
		pdialog = ShowDialog.showDialog(ctx, "数据加载中...");

		// With a passed ShopInfo the views fill at once and the coupon detail is requested
		// directly; otherwise code 5 does the same after the fetch by sid.
		if (shopInfo != null) {
			name.setText(shopInfo.getShopname());
			String addre = shopInfo.getAddress();
			if (StringUtil.isNullOrEmpty(addre)) {
				addre = "地址暂无";
			}
			address.setText(addre);
			tels = shopInfo.getTel();
			tel.setText(tels);
			imageFetcher.loadImage(shopInfo.getMainpic(), shop_img);
			if (StringUtil.isNullOrEmpty(shopInfo.getLatitude())
					|| StringUtil.isNullOrEmpty(shopInfo.getLongitude())) {
				position.setEnabled(false);
			}
			getYHDetail(cpId);
		} else {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					shopInfo = op_shopinfo.getshopinfobyid(sid);
					Message message = Message.obtain();
					message.what = 5;
					handler.sendMessage(message);
				}
			});
			thread.start();

		}
		// Prefixing "" turns a null from into "null", so equals cannot throw; the ownership check
		// runs only for a logged-in user who did not open a held coupon.
		if (!("" + from).equals("coupon")) {
			final String userId = new SharedPreferencesUtils(ctx, null)
					.loadStringSharedPreference("userid");
			if (!StringUtil.isNullOrEmpty(userId)) {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						String result[] = op_prefferential.haveCoupon(userId,
								sid, cpId);
						Message message = Message.obtain();
						message.what = 6;
						message.obj = result;
						handler.sendMessage(message);
					}
				});
				thread.start();
			}
		} else {
			// Coupon mode shows the use image straight away, without an ownership check.
			getyh.setImageResource(R.drawable.yh_user_img_03);
		}
	}

	/**
	 * The worker reads the cpId field when it runs and ignores the parameter; both callers pass
	 * that same field.
	 */
	private void getYHDetail(String cpId) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Coupon cp = op_prefferential.getYHDetail(shopinfo_yh.this.cpId, "", "");
				Message message = Message.obtain();
				message.obj = cp;
				message.what = 3;
				handler.sendMessage(message);
			}
		});
		thread.start();
	}

	/**
	 * Finishes with the right-slide transition, the same one the back key uses.
	 */
	class listener_goback implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			shopinfo_yh.this.finish();
			shopinfo_yh.this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	private ShopsAdapter shopsAdapter;
	private List<ShopInfo> shops;

	private TextView tip;

	/**
	 * The popup spans from (x, y) to the bottom-right of the screen, e.g. on a 1080-wide screen
	 * with x 216 it is 864 wide. The shop list is requested before the popup shows and fills in
	 * when code 0 arrives.
	 */
	public void showpopup(int x, int y) {
		View view = LayoutInflater.from(ctx).inflate(
				R.layout.shopinfo_yh_right, null);
		popupWindow = new PopupWindow(ctx);
		LinearLayout shopinfo_yh_goback = (LinearLayout) view
				.findViewById(R.id.shopinfo_yh_goback);
		shopsList = (ListView) view.findViewById(R.id.shops_list);
		shopinfo_loading = (LinearLayout) view
				.findViewById(R.id.shopinfo_loading);
		tip = (TextView) view.findViewById(R.id.tip);
		shopinfo_yh_goback.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bg_hide();
				popupWindow.dismiss();
			}
		});
		getShops();
		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		popupWindow.setBackgroundDrawable(cd);
		popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth()
				- x);
		popupWindow.setHeight(getWindowManager().getDefaultDisplay()
				.getHeight() - y);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		popupWindow.setContentView(view);
		popupWindow.showAtLocation(shopinfo_yh_main, Gravity.LEFT
				| Gravity.TOP, x, y);
		popupWindow.setAnimationStyle(R.style.shopinfo_dp_popup_animation);
		popupWindow.update();
		// Any dismissal, including an outside touch, hides the dimmed background.
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				bg_hide();
			}
		});

	}

	/**
	 * getView inflates a new row on every call and does not reuse convertView; each row shows the
	 * shop's name, town, distance, offer text and picture.
	 */
	class ShopsAdapter extends BaseAdapter {
		private List<ShopInfo> shops;

		public ShopsAdapter(List<ShopInfo> shops) {
			this.shops = shops;
		}

		@Override
		public int getCount() {
			return shops.size();
		}

		@Override
		public Object getItem(int position) {
			return shops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ShopInfo s = shops.get(position);
			View view = LayoutInflater.from(shopinfo_yh.this).inflate(
					R.layout.shopinfo_yh_item, null);
			LinearLayout top = (LinearLayout) view.findViewById(R.id.ll_yhtop);
			LinearLayout pos = (LinearLayout) view
					.findViewById(R.id.ll_position);
			TextView name = (TextView) view.findViewById(R.id.yh_shop_name);
			TextView area = (TextView) view.findViewById(R.id.yh_shop_area);
			TextView distance = (TextView) view
					.findViewById(R.id.yh_shop_distance);
			TextView content = (TextView) view.findViewById(R.id.yh_title);
			ScaleImageView imageView = (ScaleImageView) view
					.findViewById(R.id.yh_shop_pic);
			name.setText(s.getShopname());
			area.setText(s.getTownname());
			float d[] = new float[2];
			// A shop without coordinates hides its map row and shows a distance of 0; one with
			// coordinates also shows 0 while there is no fix.
			if (!StringUtil.isNullOrEmpty(s.getLatitude())
					&& !StringUtil.isNullOrEmpty(s.getLongitude())) {
				if (location != null) {
					Location.distanceBetween(location.getLatitude(),
							location.getLongitude(),
							Double.parseDouble(s.getLatitude()),
							Double.parseDouble(s.getLongitude()), d);
				}
			} else {
				pos.setVisibility(View.GONE);
			}
			distance.setText(AMapUtil.getFriendlyLength((int) d[0]));
			content.setText(s.getYhstr());
			imageFetcher.loadImage(s.getMainpic(), imageView);
			// Tapping a row's top opens the shop page by its id; the map row opens the map with
			// the whole ShopInfo.
			top.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					Intent intent = new Intent(shopinfo_yh.this,
							shopinfo.class);
					intent.putExtra("sid",
							new StringBuilder(s.getShopid() + "").toString());
					startActivity(intent);
					shopinfo_yh.this.overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);

				}
			});
			pos.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					Intent intent = new Intent(shopinfo_yh.this,
							shopinfo_map.class);
					intent.putExtra("shopInfo", s);
					intent.putExtra("isFinish", "false");
					startActivity(intent);
					shopinfo_yh.this.overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			return view;

		}
	}

	/**
	 * bg_show and bg_hide toggle the overlay behind the popup with enter and exit animations.
	 */
	public void bg_show() {
		Animation animtion = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.shopinfo_dp_bj_in);
		shopinfo_yh_outside.setVisibility(View.VISIBLE);
		shopinfo_yh_outside.startAnimation(animtion);
	}

	public void bg_hide() {
		Animation animtion = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.shopinfo_dp_bj_out);
		shopinfo_yh_outside.setVisibility(View.GONE);
		shopinfo_yh_outside.startAnimation(animtion);
	}

	/**
	 * Returns the distance in metres from (lat, lng) to the shop; the shop coordinates must parse
	 * as doubles, which useryh checks for emptiness first.
	 */
	public float getDistance(double lat, double lng) {
		float[] results = new float[2];
		Location.distanceBetween(lat, lng,
				Double.parseDouble(shopInfo.getLatitude()),
				Double.parseDouble(shopInfo.getLongitude()), results);
		System.out.println("distance--->" + results[0]);
		return results[0];
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press, with repeat count 0, finishes with the slide; repeats while the
		// key is held go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yh_getyh:
			// The same button redeems in coupon mode and claims otherwise.
			if (("" + from).equals("coupon")) {
				useryh();
			} else {
				getyh();
			}
			break;
		case R.id.yh_call:
			call();
			break;
		case R.id.yh_position:
			Intent intent = new Intent(shopinfo_yh.this, shopinfo_map.class);
			intent.putExtra("shopInfo", shopInfo);
			intent.putExtra("isFinish", "false");
			startActivity(intent);
			shopinfo_yh.this.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.ll_largeimg:
			getimg();
			break;
		case R.id.yh_other_shops:
			bg_show();
			// The popup starts at a fifth of the screen width and half of extra_button's bottom
			// edge.
			showpopup(getWindowManager().getDefaultDisplay().getWidth() / 5,
					extra_button.getBottom() / 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Needs shop coordinates, then waits for a fresh position fix; within 500 m the coupon is
	 * redeemed (e.g. 320 m proceeds) and beyond that (e.g. 800 m) an out-of-range toast shows.
	 */
	private void useryh() {
		if (!StringUtil.isNullOrEmpty(shopInfo.getLatitude())
				&& !StringUtil.isNullOrEmpty(shopInfo.getLongitude())) {
			pdialog = ShowDialog.showDialog(ctx, "正在处理，请稍候...");
			commonGetPosition = new CommonGetPosition(ctx);
			commonGetPosition.getPosition(new ICallBack() {

				@Override
				public void getLatlng(double lat, double lng) {

					di = getDistance(lat, lng);
					if (di < 500) {
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								String result = op_prefferential.useCoupon(
										ownerid, 0, 0, sid, "");
								Message message = Message.obtain();
								message.what = 4;
								message.obj = result;
								handler.sendMessage(message);
							}
						});
						thread.start();
					} else {
						pdialog.dismiss();
						ToastUtil.toastShort(ctx, "未进入该优惠券使用范围内！");
					}
				}
			});
		} else {
			basetoast("商家坐标有误，请提交商家反馈！");
		}
	}

	/**
	 * Set from the coupon detail in code 3: -1 is unlimited and 0 means none left.
	 */
	private int stock_num = 0;

	private CommonGetPosition commonGetPosition;

	/**
	 * Written by the claim worker and read by the code 1 handler to lower the shown stock.
	 */
	private int qty = 0;

	/**
	 * Checks run in order: stock, login, then in the form a non-empty phone, a non-empty count, a
	 * valid phone, a count of at least 1, a count within stock (e.g. 6 against 5 is refused;
	 * unlimited takes any), and 10 s since the last claim, before a confirm dialog starts the
	 * request.
	 */
	private void getyh() {// 如果登录了，使用当前用户的手机号和张数，否则，提示登录
		if (stock_num == 0) {
			basetoast("亲，没有优惠券了哦！");
		} else {
			SharedPreferencesUtils spf1 = new SharedPreferencesUtils(ctx, null);
			String userId = spf1.loadStringSharedPreference("userid");
			final String mobile = spf1.loadStringSharedPreference("mobile");
			if (StringUtil.isNullOrEmpty(userId)) {// 没有登录
				noLogin();
			} else {
				View view = LayoutInflater.from(ctx).inflate(R.layout.yh_form,
						null);
				final EditText phone = (EditText) view.findViewById(R.id.phone);
				phone.setText(mobile);
				final EditText num = (EditText) view.findViewById(R.id.num);
				ShowDialog.showAlert(ctx, view,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								closeKeyboard(phone);
								final String phoneStr = phone.getText()
										.toString();
								// An empty count parses to 0 here, but the empty check below
								// reports it first.
								int yh_num = StringUtil.isNullOrEmpty(num
										.getText().toString()) ? 0 : Integer
										.parseInt(num.getText().toString());
								if (StringUtil.isNullOrEmpty(phoneStr)) {
									basetoast("手机号不能为空");
									phone.requestFocus();
									phone.setFocusable(true);
									phone.setFocusableInTouchMode(true);
								} else {
									if (StringUtil.isNullOrEmpty(num.getText()
											.toString())) {
										basetoast("张数不能为空");
										num.requestFocus();
										num.setFocusable(true);
										num.setFocusableInTouchMode(true);
									} else {
										if (!StringUtil.isMobile(phoneStr)) {
											basetoast("请输入有效的手机号");
										} else {
											if (yh_num < 1) {
												basetoast("请输入有效的张数");
											} else {
												if (yh_num > stock_num
														&& stock_num != -1) {
													basetoast("输入的张数不能大于当前库存"
															+ stock_num);
												} else {
													// The default of 0 lets the first claim pass the
													// guard.
													lastTime = spf.getLong(
															"lasttime", 0);
													if (System
															.currentTimeMillis()
															- lastTime < 10000) {
														basetoast("10秒内不能重复获取优惠券");
													} else {
														ShowDialog
																.showAlert(
																		ctx,
																		"确认手机号",
																		phoneStr,
																		new DialogInterface.OnClickListener() {

																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				// The device id is read on the UI thread and sent as
																				// "iden".
																				final String IMEI = getIMEI(ctx);
																				Thread thread = new Thread(
																						new Runnable() {

																							@Override
																							public void run() {
																								// qty is set from the form so the code 1 handler can
																								// subtract it.
																								qty = Integer
																										.parseInt(num
																												.getText()
																												.toString());
																								String url = "http://203.0.113.10/api/shop/shop_yh_get.php";
																								// The claim posts cpid, mobile, iden, shopid and
																								// getqty; the result string "true" means success in
																								// the handler.
																								Map<String, String> maps = new HashMap<String, String>();
																								maps.put(
																										"cpid",
																										cpId);
																								maps.put(
																										"mobile",
																										phoneStr);
																								maps.put(
																										"iden",
																										IMEI);
																								maps.put(
																										"shopid",
																										new StringBuilder(
																												shopInfo.getShopid()
																														+ "")
																												.toString());
																								maps.put(
																										"getqty",
																										num.getText()
																												.toString());
																								String result = op_prefferential
																										.getPrefential(
																												url,
																												maps);
																								Message message = Message
																										.obtain();
																								message.what = 1;
																								message.obj = result;
																								handler.sendMessage(message);
																							}
																						});
																				thread.start();
																			}
																		});
													}
												}
											}
										}
									}
								}
							}
						});
			}
		}
	}

	/**
	 * Previews the coupon image that code 3 copied into shopInfo.
	 */
	private void getimg() {
		Intent intent = new Intent(ctx, CommonPicturePre.class);
		intent.putExtra("imagePath", shopInfo.getYhimg());
		System.out.println("shopInfo.getYhimg()--->" + shopInfo.getYhimg());
		ctx.startActivity(intent);
	}

	private ItemsDialog itemdialog;

	/**
	 * Numbers are split on "、", e.g. "111、222" lists two choices, and a string without the
	 * separator gives one; picking a number opens the dialer without placing the call.
	 */
	private void call() {
		final String tel[] = tels.split("、");
		if (tel != null && tel.length > 0) {
			itemdialog = new ItemsDialog(ctx, R.style.commondialog, "请选择", tel,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							itemdialog.dismiss();
						}
					}, new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							String t = tel[arg2];
							Intent intent = new Intent(Intent.ACTION_DIAL,
									Uri.parse("tel:" + t));
							startActivity(intent);
							itemdialog.dismiss();
						}
					});
			itemdialog.show();

		}
	}

	/**
	 * Each call replaces shops with a new list filled on a worker thread; the POST sends only
	 * cpid, and "-8" or "-9" counts as failure.
	 */
	private void getShops() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				shops = new ArrayList<ShopInfo>();
				String url = "http://203.0.113.10/api/shop/shop_yh_all.php";
				Map<String, String> maps = new HashMap<String, String>();
				maps.put("cpid", cpId);
				try {
					String result = httpclient
							.requestByPost(url,
									maps, 8);
					if (result.equals("-8") || result.equals("-9")) {
						basetoast("加载失败");
					} else {
						JSONObject jb = new JSONObject(result);
						JSONArray arr = jb.getJSONArray("result");
						// Starts at index 1, so the first entry of "result" is never added.
						for (int i = 1; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							ShopInfo shop = new ShopInfo();
							shop.setAddress(obj.getString("address"));
							shop.setShopname(obj.getString("shopname"));
							shop.setLatitude(obj.getString("latitude"));
							shop.setLongitude(obj.getString("longitude"));
							shop.setShopid(obj.getInt("shopid"));
							shop.setMainpic(obj.getString("mainpic"));
							shop.setTownname(obj.getString("townname"));
							shop.setYhstr(obj.getString("yhstr"));
							shops.add(shop);
						}
						Message message = Message.obtain();
						message.what = 0;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = Message.obtain();
					message.what = 0;
					handler.sendMessage(message);
				}

			}
		});
		thread.start();
	}

	/**
	 * Returns the telephony device id, sent as the "iden" value of a claim.
	 */
	public String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String DEVICE_ID = telephonyManager.getDeviceId();
		return DEVICE_ID;
	}

	/**
	 * onResume and onPause report the session to the analytics agent.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
