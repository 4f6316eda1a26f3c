/*
 * Shows one coupon's details next to the shop that offers it, and runs the single action the
 * coupon currently allows: claim it, scan a shop QR code, use it, buy it or ask for a refund. init
 * reads the launching intent and binds the views, then loaddata starts a worker thread that
 * fetches the coupon. Every worker thread posts its result to handler, which updates views on the
 * main thread according to msg.what. The fields stock_num, state, collect_state and ownerid are
 * shared between the handler, the click handlers and the worker threads. The state value decides
 * what the main button does. handler is created before init because the first request can reply as
 * soon as loaddata runs.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.geatdrink.qrcode.CaptureActivity;
import com.norsarel.api.op_prefferential;
import com.norsarel.api.op_shopinfo;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.map.AMapUtil;
import com.norsarel.models.Coupon;
import com.norsarel.models.ShopInfo;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.HttpRequestUtil.HttpRequestInterface;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;
import com.norsarel.widget.ItemsDialog;
import com.norsarel.widget.ScaleImageView;
import com.norsarel.widget.VersionDialog;
import com.norsarel.widget.VersionDialog.CommonDialogListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that one switch on the view id in onClick serves the share,
 * collect, call, position, image, other-shops and main action views once the coupon has loaded.
 */
public class shopinfo_yh_new extends BaseActivity implements OnClickListener {
	private TextView name, address, tel, content, title, duringtime, popular,
			distance, stock, other_shops, tip, title_name, tv_stock,
			yz_txt, yh_buyprice, yh_tstxt;
	private LinearLayout call;
	private ShopInfo shopInfo;
	private LinearLayout position, ll_largeimg, yz_lin, yh_buydiv, lin_sst,
			lin_gqt;
	String couponcontent;
	/**
	 * Number of other shops that accept this coupon. It is set to shopqty - 1 when the coupon
	 * loads, and only a value above zero opens the popup.
	 */
	int othershops;
	private LinearLayout get_other_shops;
	private LinearLayout ll_popular;

	private ScaleImageView shop_img;
	private RelativeLayout rl_loadfalse;
	private RelativeLayout rl_loading_success;
	private Button extra_button;
	// 数据显示
	private Context ctx;
	/**
	 * Written by the getShops worker thread and read by the handler on message 0, which builds the
	 * popup's adapter from it.
	 */
	private List<ShopInfo> shops;
	/**
	 * Verification code passed in by the caller. It is shown only when coupontype is "6".
	 */
	private String yzcode_jb;
	private ListView shopsList;
	private ShopsAdapter shopsAdapter;
	private LinearLayout shopinfo_loading;
	// 图片加载
	private ImageFetcher imageFetcher;
	private ImageButton gocollect;
	private ImageButton goshare;
	private ImageButton goback;
	// 加载数据
	private String from, sid, cpId;
	private Location location;

	// 网络请求
	private String ownerid;
	private String userId;
	private SharedPreferences spf;
	/**
	 * Remaining stock taken from the server. Zero blocks claiming and buying, -1 is shown as
	 * unlimited in the claim dialog, and each successful claim lowers it by one locally.
	 */
	private int stock_num = 0;
	private ProgressDialog pdialog;
	private HttpRequestUtil hru;
	ProgressDialog dialog;
	private VersionDialog vd;
	private RelativeLayout rel_yhbtn;
	private RelativeLayout shopinfo_yh_main;
	private LinearLayout shopinfo_yh_outside;
	private PopupWindow popupWindow;
	// 手机号码
	private String tels;
	private ItemsDialog itemdialog;
	private long lastTime = 0L;
	/**
	 * Read again from the intent in init, so it may become null. Every check on it uses
	 * "1".equals, which treats null as not bought.
	 */
	private String isbuy = "0";
	/**
	 * Price passed in by the caller. It appears only in the refund confirmation text.
	 */
	private String buyprice = "";
	private ImageView getyh;
	private ImageView yh_buyyh;

	/**
	 * Set only when the coupon can be bought and has not been bought yet. It is then sent to
	 * coupon_order as "price".
	 */
	private String a_price;
	/**
	 * Set first in init from the entry point, and then possibly changed when the coupon detail
	 * arrives (message 3) or a holding result arrives (message 6). onClick reads it to choose the
	 * action.
	 */
	private int state = 0;// 0:获取 1:二维码 2:用户优惠 3:退款
	private int collect_state = 0;// 收藏状态 0:收藏 1:取消收藏
	/**
	 * Request code for the QR scanner. onActivityResult only handles results that carry this code.
	 */
	private int GET_CODE = 1;// 跳转状态
	private String issst = "0"; // 平台是否可随时退 1:可以 0:不可以
	private String isgqt = "0";
	/**
	 * When 1, leaving through the back key or the back button also starts first.
	 */
	int ists = 0;
	/**
	 * coupontype "3" sends the main button to the image viewer whatever state is. useshopid is
	 * filled from the scanner result and sent to useCoupon.
	 */
	String coupontype, useshopid = "";

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on the main thread and handles worker results by msg.what: 0 other shops, 1 claim,
		// 3 coupon detail, 4 use, 5 shop load, 6 holding check, 7 collect status, 110 and 111
		// collect toggles.
		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				// getShops sends message 0 both after parsing and after an exception, so the
				// spinner is hidden either way. An empty list shows the tip instead of an adapter.
				if (msg.what == 0) {
					shopinfo_loading.setVisibility(View.GONE);
					if (shops.size() > 0) {
						shopsAdapter = new ShopsAdapter(shops);
						shopsList.setAdapter(shopsAdapter);
					} else {
						tip.setVisibility(View.VISIBLE);
					}
				}
				if (msg.what == 1) {
					if (pdialog.isShowing()) {
						pdialog.dismiss();
						pdialog.cancel();
					}
					String res = (String) msg.obj;
					// A successful claim stores the claim time under "lasttime" in the "yh"
					// preferences. It then opens the coupon list and closes this screen, so the
					// local stock decrement is never shown here.
					if ("true".equals(res)) {
						basetoast("优惠券获取成功");
						stock_num = stock_num - 1;
						Editor editor = spf.edit();
						editor.putLong("lasttime", System.currentTimeMillis());
						editor.commit();
						Intent intent = new Intent(shopinfo_yh_new.this,
								NewPreferentialActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.push_left_in,
				                R.anim.push_left_out);
					} else {
						basetoast("获取失败，优惠券已过期");
					}
				}
				if (msg.what == 3) {
					if (pdialog.isShowing()) {
						pdialog.dismiss();
						pdialog.cancel();
					}
					Coupon cp = (Coupon) msg.obj;
					if (cp != null) {
						// When no ShopInfo came with the intent, it is built from the shop data
						// inside the coupon. getYHDetail is then called again, so this handler
						// runs a second time. On that second pass shopInfo is already set, so this
						// block is skipped and the coupon fields are simply applied again.
						if (shopInfo == null) {
							shopInfo = op_shopinfo.getshopinfobystr(cp
									.getShopdata());
							getYHDetail(cpId);
							name.setText(shopInfo.getShopname());
							String addre = shopInfo.getAddress();
							if (StringUtil.isNullOrEmpty(addre)) {
								addre = "地址暂无";
							}
							address.setText(addre);
							tels = shopInfo.getTel();
							tel.setText(tels);
							imageFetcher.loadImage(shopInfo.getMainpic(),
									shop_img);
							if (StringUtil.isNullOrEmpty(shopInfo
									.getLatitude())
									|| StringUtil.isNullOrEmpty(shopInfo
											.getLongitude())) {
								position.setEnabled(false);
							}
						}
						// d stays {0, 0} when the location or the shop coordinates are missing. In
						// that case the distance view is hidden and the text set below has no
						// visible effect.
						float[] d = new float[2];
						// 计算距离
						if (location != null
								&& !StringUtil.isNullOrEmpty(shopInfo.getLatitude())
								&& !StringUtil.isNullOrEmpty(shopInfo
										.getLongitude())) {
							Location.distanceBetween(location.getLatitude(),
									location.getLongitude(),
									Double.parseDouble(shopInfo.getLatitude()),
									Double.parseDouble(shopInfo.getLongitude()),
									d);
						} else {
							distance.setVisibility(View.GONE);
						}

						// Casting to int drops the fraction of the distance in meters, so 1234.7 m
						// is passed on as 1234.
						String dis = AMapUtil.getFriendlyLength((int) d[0]);
						stock_num = cp.getStock();
						title.setText(cp.getTitle());
						shopInfo.setYhimg(cp.getYhimg());
						content.setText(cp.getContent());
						couponcontent = cp.getContent();
						tv_stock.setText(Html
								.fromHtml("剩余:<b><font color='#FF0000' size='big'>"
										+ cp.getStock() + "</font></b>"));
						if (cp.getStock() == 0) {
							yh_buyyh.setImageResource(R.drawable.yh_get_button_no);
						}
						duringtime.setText("有效期：" + cp.getStartdate() + " 至 "
								+ cp.getEnddate());
						if (cp.getViewnum() == 0) {
							ll_popular.setVisibility(View.GONE);
						} else {
							popular.setText(cp.getViewnum() + "");
						}
						// shopqty counts this shop as well, so a shopqty of 4 shows and stores 3
						// other shops.
						String content = "此优惠适用其它商户(共<font color=\"#FF0000\">"
								+ (cp.getShopqty() - 1) + "</font>家)";
						other_shops.setText(Html.fromHtml(content));
						othershops = cp.getShopqty() - 1;
						distance.setText(dis);
						if (stock_num == 0) {
							getyh.setImageResource(R.drawable.getyh_no_03);
							state = 0;
						}
						// 添加相关监听
						goshare.setOnClickListener(shopinfo_yh_new.this);
						gocollect.setOnClickListener(shopinfo_yh_new.this);
						call.setOnClickListener(shopinfo_yh_new.this);
						position.setOnClickListener(shopinfo_yh_new.this);
						getyh.setOnClickListener(shopinfo_yh_new.this);
						ll_largeimg.setOnClickListener(shopinfo_yh_new.this);
						get_other_shops.setOnClickListener(shopinfo_yh_new.this);
						// -------------优惠方式--start-----------------
						if (cp.getIshava() == 1
								&& !StringUtil.isNullOrEmpty(cp.getOwnerid())) {
							ownerid = cp.getOwnerid();
							if ("shop".equals(from)) {
								state = 1;
								getyh.setImageResource(R.drawable.yh_sm_img_03);
							} else if ("qrcode".equals(from)) {
								state = 2;
								getyh.setImageResource(R.drawable.yh_user_img_03);
							}
						} else {
							state = 0;
							getyh.setImageResource(stock_num == 0 ? R.drawable.getyh_no_03 : R.drawable.yh_get_button_03);
						}
						// -----------收藏start----------------
						if (cp.getIslike() == 1) {
							gocollect
									.setBackgroundResource(R.drawable.b_like_hover);
							collect_state = 1;
						} else {
							collect_state = 0;
						}
						// -----------收藏end-----------------
						coupontype = cp.getCoupontype();
						// Type "3" changes only the image and the hint. onClick checks coupontype
						// before state, so this coupon always opens the image viewer.
						if ("3".equals(coupontype)) {
							getyh.setImageResource(R.drawable.yh_user_img_06);
							yh_tstxt.setText("点击上方“查看图片”即可选择优惠");
						}
						// cptype "0" hides the whole button row, because this discount is applied
						// by paying with a bank card at the shop.
						if ("0".equals(cp.getCptype())) {// 银行卡优惠
							rel_yhbtn.setVisibility(View.GONE);
							yh_tstxt.setText("到店使用对应银行卡消费即可享受优惠");
						}
						// For a coupon that can be bought, a purchase passed in through isbuy
						// switches to refund mode (state 3). Otherwise the price and buy section
						// replace the main button.
						if ("1".equals(cp.getIsbuy())) {
							if ("1".equals(isbuy)) {
								state = 3;
								getyh.setImageResource(R.drawable.yh_sm_img_tk);
								yh_buydiv.setVisibility(View.GONE);
								getyh.setVisibility(View.VISIBLE);
							} else {
								a_price = cp.getBuy_price();
								yh_buyprice.setText(cp.getBuy_price());
								yh_buydiv.setVisibility(View.VISIBLE);
								getyh.setVisibility(View.GONE);
							}
							// The refund-anytime and refund-on-expiry flags are kept in issst and
							// isgqt so that the buy click can send them to coupon_order.
							if ("1".equals(cp.getBuy_sstui())) {
								lin_sst.setVisibility(View.VISIBLE);
								issst = "1";
							} else {
								getyh.setVisibility(View.GONE);
							}
							if ("1".equals(cp.getBuy_gqtui())) {
								lin_gqt.setVisibility(View.VISIBLE);
								isgqt = "1";
							}
						} else {
							yh_buydiv.setVisibility(View.GONE);
							getyh.setVisibility(View.VISIBLE);
						}
						// Type "1" shows the code that came from the server, and type "6" shows
						// the code passed in through yzcode_jb. If the matching code is empty, the
						// box is hidden.
						if ("1".equals(coupontype)
								&& !StringUtil.isNullOrEmpty(cp.getYzcode())) {
							yz_txt.setText(Html
									.fromHtml("欢迎使用本优惠，验证码为<br /><b><font color='#ff6600' size='big'>【"
											+ cp.getYzcode()
											+ "】</font></b><br />请妥善保存"));
							yz_lin.setVisibility(View.VISIBLE);
						} else if ("6".equals(coupontype)
								&& !StringUtil.isNullOrEmpty(yzcode_jb)) {
							yz_txt.setText(Html
									.fromHtml("欢迎使用本优惠，验证码为<br /><b><font color='#ff6600' size='big'>【"
											+ yzcode_jb
											+ "】</font></b><br />请妥善保存"));
							yz_lin.setVisibility(View.VISIBLE);
						} else {
							yz_lin.setVisibility(View.GONE);
						}
						// -------------优惠方式--end-----------------
					} else {
						basetoast("加载数据失败");
					}
				}
				if (msg.what == 4) {
					if (pdialog.isShowing()) {
						pdialog.dismiss();
						pdialog.cancel();
					}
					String result = (String) msg.obj;
					if ("true".equals(result)) {
						ToastUtil.toastShort(ctx, "使用优惠券成功");
						// The coupon list is opened only when both cpId and sid are present. On
						// success this screen closes in every case.
						if (cpId != null && sid != null) {
							Intent intent = new Intent(shopinfo_yh_new.this,
									NewPreferentialActivity.class);
							intent.putExtra("isuse", "1");
							intent.putExtra("isyh", "1");
							intent.putExtra("isdz", "0");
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
					// With no shop loaded, the retry panel is shown. Tapping it calls init again,
					// which resets the content view, binds every view again and starts a new load.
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
					// result[0] "true" means the user holds the coupon under the owner id in
					// result[1]. It uses the same mapping from entry point to state as the detail
					// handler.
					String[] result = (String[]) msg.obj;
					if ("true".equals(result[0])) {
						ownerid = result[1];
						if ("shop".equals(from)) {
							state = 1;
							getyh.setImageResource(R.drawable.yh_sm_img_03);
						} else if ("qrcode".equals(from)) {
							state = 2;
							getyh.setImageResource(R.drawable.yh_user_img_03);
						}
					} else {
						state = 0;
						getyh.setImageResource(R.drawable.yh_get_button_03);
					}
				}
				if (msg.what == 7) {
					String result = (String) msg.obj;
					// Unlike 110 and 111, this only syncs the icon and state without a toast. A
					// value other than "true" or "false" leaves the collect state as it is.
					if ("true".equals(result)) {
						gocollect.setBackgroundResource(R.drawable.b_like_hover);
						collect_state = 1;
					} else if ("false".equals(result)) {
						collect_state = 0;
					}
				}
				if (msg.what == 110) {
					String result = (String) msg.obj;
					if ("true".equals(result)) {
						gocollect.setBackgroundResource(R.drawable.b_like_hover);
						collect_state = 1;
						basetoast("收藏成功");
					} else {
						basetoast("收藏失败");
					}
				}
				if (msg.what == 111) {
					String result = (String) msg.obj;
					if ("true".equals(result)) {
						gocollect.setBackgroundResource(R.drawable.b_like_none);
						collect_state = 0;
						basetoast("取消收藏成功");
					} else {
						basetoast("取消收藏失败");
					}
				}
			}
		};
		init();
	}

	/**
	 * Must run before loaddata, because loaddata and the handler write into the views bound here.
	 * Running it again from the retry panel replaces the dialogs, the image fetcher and every view
	 * reference.
	 */
	private void init() {
		setContentView(R.layout.yh_detail);
		ctx = this;
		dialog = new ProgressDialog(ctx);
		yh_buyprice = (TextView) findViewById(R.id.yh_buyprice);
		yh_buyyh = (ImageView) findViewById(R.id.yh_buyyh);
		yh_buyyh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stock_num == 0) {
					basetoast("已售罄");
				} else {
					Intent i = new Intent(ctx, coupon_order.class);
					i.putExtra("cpid", cpId);
					i.putExtra("shopid", sid);
					i.putExtra("price", a_price);
					i.putExtra("tit", title.getText());
					i.putExtra("stock", stock_num);
					i.putExtra("couponcontent", couponcontent);
					i.putExtra("issst", issst);
					i.putExtra("isgqt", isgqt);
					startActivity(i);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			}
		});
		yh_buydiv = (LinearLayout) findViewById(R.id.yh_buydiv);
		lin_sst = (LinearLayout) findViewById(R.id.lin_sst);
		lin_gqt = (LinearLayout) findViewById(R.id.lin_gqt);
		LinearLayout gf_tel = (LinearLayout) findViewById(R.id.gf_tel);
		gf_tel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + "4000000000"));
				startActivity(intent);
			}
		});
		LinearLayout shop_div = (LinearLayout) findViewById(R.id.shop_div);
		shop_div.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ctx, shopinfo.class);
				i.putExtra("sid", sid);
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		yz_lin = (LinearLayout) findViewById(R.id.yz_lin);
		yz_txt = (TextView) findViewById(R.id.yz_txt);
		rel_yhbtn = (RelativeLayout) findViewById(R.id.rel_yhbtn);
		yh_tstxt = (TextView) findViewById(R.id.yh_tstxt);
		tv_stock = (TextView) findViewById(R.id.tv_stock);

		// getLastKnownLocation may return null. The distance and use code fall back to hiding the
		// distance or sending 0, 0.
		LocationManagerProxy lmp = LocationManagerProxy.getInstance(ctx);
		lmp.setGpsEnable(true);
		location = lmp.getLastKnownLocation("lbs");
		Intent intent = getIntent();
		shopInfo = (ShopInfo) intent.getSerializableExtra("shopInfo");
		from = intent.getStringExtra("from");// 优惠详情入口
		sid = intent.getStringExtra("sid"); // 商家ID
		cpId = intent.getStringExtra("cpid");// 优惠卷ID
		ownerid = intent.getStringExtra("ownerid");
		isbuy = intent.getStringExtra("isbuy");
		buyprice = intent.getStringExtra("price");
		yzcode_jb = intent.getStringExtra("yzcode_jb");
		// Any exception from reading the extra is ignored, so ists keeps the default 0.
		try {
			ists = intent.getIntExtra("ists", 0);
		} catch (Exception e) {

		}
		// The "shop" entry expects a ShopInfo extra, and the shop id taken from it replaces the
		// "sid" extra.
		if ("shop".equals(from)) {
			sid = shopInfo.getShopid() + "";
		}
		SharedPreferencesUtils prefs = new SharedPreferencesUtils(ctx, null);
		userId = prefs.loadStringSharedPreference("userid");
		// Private preferences where a successful claim records its time.
		spf = ctx.getSharedPreferences("yh", Context.MODE_PRIVATE);
		// 实例化各组件
		imageFetcher = new ImageFetcher(ctx, 120);// 设置图片大小
		imageFetcher.setExitTasksEarly(false);
		imageFetcher.setLoadingImage(R.drawable.empty_photo);
		// 顶部组件
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(this.getTitle());
		goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new listener_goback());
		goshare = (ImageButton) findViewById(R.id.title_btn_share);
		goshare.setVisibility(View.VISIBLE);
		gocollect = (ImageButton) findViewById(R.id.title_btn_like);
		gocollect.setVisibility(View.VISIBLE);
		// 内容组件
		name = (TextView) findViewById(R.id.yh_name);
		address = (TextView) findViewById(R.id.yh_address);
		tel = (TextView) findViewById(R.id.yh_tel);
		content = (TextView) findViewById(R.id.yh_content);
		title = (TextView) findViewById(R.id.yh_title);
		duringtime = (TextView) findViewById(R.id.yh_duringtime);
		popular = (TextView) findViewById(R.id.yh_popular);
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
		// Sets the starting action from the entry point before any data arrives. "coupon" means
		// refund if the coupon was bought and QR scanning otherwise, and "qrcode_coupon" means
		// direct use. Message 3 or 6 can change it later.
		if ("coupon".equals(from)) {
			if ("1".equals(isbuy)) {
				getyh.setImageResource(R.drawable.yh_sm_img_tk);
				state = 3;
			} else {
				getyh.setImageResource(R.drawable.yh_sm_img_03);
				state = 1;
			}
		} else if ("qrcode_coupon".equals(from)) {
			getyh.setImageResource(R.drawable.yh_user_img_03);
			state = 2;
		}
		// Created here because loaddata shows it at once. The handler dismisses it when the detail
		// arrives.
		pdialog = new ProgressDialog(ctx);
		loaddata();
	}

	/**
	 * If a ShopInfo was passed in, the shop header is filled at once, before the network reply.
	 * The coupon detail is requested in both branches.
	 */
	private void loaddata() {
		pdialog.setMessage("数据加载中");
		pdialog.show();
		if (shopInfo != null) {
			name.setText(shopInfo.getShopname());
			title_name.setText(shopInfo.getShopname());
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
			getYHDetail(cpId);
		}
	}

	/**
	 * Fetches the coupon on a new thread and posts it as message 3. The request uses the cpId,
	 * userId and sid fields as they are when the thread runs.
	 */
	private void getYHDetail(final String couponId) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Coupon coupon = op_prefferential.getYHDetail(cpId, userId, sid);
				Message message = Message.obtain();
				message.obj = coupon;
				message.what = 3;
				handler.sendMessage(message);
			}
		});
		thread.start();
	}

	/**
	 * Builds the other-shops popup, anchored at (x, y) and sized to the rest of the screen. On a
	 * 1080-pixel-wide screen with x = 216, the width is 864. getShops starts before the popup is
	 * shown, and the list views it needs are bound just above.
	 */
	private void showpopup(int x, int y) {

		LinearLayout layout = (LinearLayout) LayoutInflater.from(ctx).inflate(
				R.layout.shopinfo_yh_right, null);
		popupWindow = new PopupWindow(ctx);
		LinearLayout shopinfo_yh_goback = (LinearLayout) layout
				.findViewById(R.id.shopinfo_yh_goback);
		shopsList = (ListView) layout.findViewById(R.id.shops_list);
		shopinfo_loading = (LinearLayout) layout
				.findViewById(R.id.shopinfo_loading);
		tip = (TextView) layout.findViewById(R.id.tip);

		// Hides the dimmed background and closes the popup. The dismiss listener below also calls
		// bg_hide, which handles touches outside the popup as well.
		shopinfo_yh_goback.setOnClickListener(new OnClickListener() {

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
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation(shopinfo_yh_main, Gravity.TOP | Gravity.LEFT,
				x, y);
		popupWindow.setAnimationStyle(R.style.shopinfo_dp_popup_animation);
		popupWindow.update();
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				bg_hide();
			}
		});
	}

	/*
	 * 显示弹出窗口背景
	 */
	private void bg_show() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.shopinfo_dp_bj_in);
		shopinfo_yh_outside.setVisibility(View.VISIBLE);
		shopinfo_yh_outside.startAnimation(animation);
	}

	private void bg_hide() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.shopinfo_dp_bj_out);
		shopinfo_yh_outside.setVisibility(View.GONE);
		shopinfo_yh_outside.startAnimation(animation);
	}

	/**
	 * Returns the distance in meters from the given point to the shop. The shop's latitude and
	 * longitude must be present and parse as numbers.
	 */
	public float getDistance(double lat, double lng) {
		float[] results = new float[2];
		Location.distanceBetween(lat, lng,
				Double.parseDouble(shopInfo.getLatitude()),
				Double.parseDouble(shopInfo.getLongitude()), results);
		System.out.println("distance--->" + results[0]);
		return results[0];
	}

	/*
	 * 按下手机回退按钮事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held back key is handled, because the repeat count must be
		// zero. Other keys go to the default handling.
		boolean done = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			if (ists == 1) {
				Intent intent = new Intent(this, first.class);
				startActivity(intent);
			}
		} else {
			done = super.onKeyDown(keyCode, event);
		}
		return done;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_btn_like:// 收藏或取消收藏
			collect();
			break;
		case R.id.title_btn_share:// 调用手机分享
			share();
			break;
		case R.id.yh_getyh:// 获取优惠
			// Type "3" coupons always open the image, whatever state is. Otherwise state picks use
			// (2), claim (0), scan (1) or refund (3).
			if ("3".equals(coupontype)) {
				getimg();
			} else if (state == 2) {
				useryh();
			} else if (state == 0) {
				getyh();
			} else if (state == 1) {
				qrcode();
			} else if (state == 3) {
				tuik();
			}
			break;
		case R.id.yh_call:// 一键拨号
			call();
			break;
		case R.id.yh_position:// 位置
			Intent intent = new Intent(this, shopinfo_map.class);
			intent.putExtra("shopInfo", shopInfo);
			intent.putExtra("isFinish", "false");
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
	                R.anim.push_left_out);
			break;
		case R.id.ll_largeimg:
			getimg();
			break;
		case R.id.yh_other_shops:
			// The popup's top-left corner is one fifth of the screen width from the left and half
			// of extra_button's bottom edge from the top.
			if (othershops > 0) {
				bg_show();
				showpopup(getWindowManager().getDefaultDisplay().getWidth() / 5,
						extra_button.getBottom() / 2);
			} else {
				basetoast("暂无其它适用商家!");
			}
			break;
		default:
			break;
		}
	}

	/*
	 * 申请退款
	 */
	public void tuik() {
		if (StringUtil.isEmpty(userId)) {
			noLogin();
		} else {
			vd = new VersionDialog(ctx,
					R.style.commondialog,
					"提示",
					"确认申请退款？<br />退款金额 <b><big><font color='red'>￥"
							+ buyprice
							+ "</font></big></b><br />退款方式 5-7工作日原路退回，不收取任何手续费<br />",
					new CommonDialogListener() {

						@Override
						public void onClick(View view) {
							if (view.getId() == R.id.dialog_ok) {
								dialog.setMessage("数据加载中");
								dialog.show();
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("logid", ownerid);
								params.put("userid", userId);
								hru = new HttpRequestUtil(
										"http://203.0.113.10/api/coupon/order_return.php",
										params, "POST",
										new HttpRequestInterface() {

											@Override
											public void requestSuccess(
													String json) {
												try {
													// 解析json
													JSONObject returnObj = new JSONObject(
															json);
													int state = returnObj
															.getInt("state");
													String str = returnObj
															.getString("str");
													if (dialog.isShowing()) {
														dialog.dismiss();
														dialog.cancel();
													}
													if (state == 1) {
														basetoast(str);
														finish();
														overridePendingTransition(
																R.anim.push_right_in,
																R.anim.push_right_out);
													} else {
														basetoast(str);
													}
												} catch (Exception e) {
													basetoast("提交失败,请检查网络是否连接");
													if (dialog.isShowing()) {
														dialog.dismiss();
														dialog.cancel();
													}
												}
											}

											@Override
											public void requestFail() {
												basetoast("提交失败,请联系客服");
												if (dialog.isShowing()) {
													dialog.dismiss();
													dialog.cancel();
												}
											}
										});
								// The request is started with one empty argument. The parameters
								// and URL were already given to the constructor.
								hru.execute("");
							} else if (view.getId() == R.id.dialog_cancel) {
								vd.dismiss();
							}
						}
					}, "确定", "取消");
			vd.show();
		}
	}

	/**
	 * 分享
	 */
	private void share() {
		String str = title.getText() + "：" + couponcontent;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain"); // 纯文本
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, str);
		startActivity(Intent.createChooser(intent, "分享"));
	}

	/**
	 * 收藏/取消收藏
	 */
	private void collect() {
		if (StringUtil.isEmpty(userId)) {
			noLogin();
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String result = null;
					Message message = handler.obtainMessage();
					if (collect_state == 0) {
						result = op_prefferential.collectJ(userId, cpId);
						message.what = 110;
					} else if (collect_state == 1) {
						result = op_prefferential.removeJ(userId, cpId);
						message.what = 111;
					}
					message.obj = result;
					handler.sendMessage(message);
				}
			});
			thread.start();
		}
	}

	/*
	 * 扫二维码跳转
	 */
	private void qrcode() {
		Intent intent = new Intent(ctx, CaptureActivity.class);
		intent.putExtra("from", "yh");
		intent.putExtra("cpid", cpId);
		startActivityForResult(intent, GET_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GET_CODE) {
			if (resultCode == RESULT_OK) {
				String state = data.getStringExtra("state");
				useshopid = data.getStringExtra("shopid");
				if ("1".equals(state)) {
					useryh();
				} else {
					basetoast("你当前的优惠券与本店的优惠券不符！");
				}
			}
		}
	}

	/*
	 * 使用优惠券
	 */
	private void useryh() {
		pdialog.setMessage("数据加载中");
		pdialog.show();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String result = op_prefferential.useCoupon(ownerid,
						location == null ? 0 : location.getLatitude(),
						location == null ? 0 : location.getLongitude(),
						useshopid, userId);
				Message message = Message.obtain();
				message.what = 4;
				message.obj = result;
				handler.sendMessage(message);
			}
		});
		thread.start();
	}

	/*
	 * 点击获取优惠
	 */
	private void getyh() {
		if (stock_num == 0) {
			basetoast("亲，没有优惠券了哦！");
		} else {
			final SharedPreferencesUtils prefs = new SharedPreferencesUtils(
					ctx, null);
			userId = prefs.loadStringSharedPreference("userid");
			final String mobile = prefs.loadStringSharedPreference("mobile");
			if (StringUtil.isNullOrEmpty(userId)) {
				noLogin();
			} else {
				if (StringUtil.isNullOrEmpty(mobile)) {
					basetoast("手机号码不能为空!");
				} else {
					View showview = LayoutInflater.from(ctx).inflate(
							R.layout.yh_info_confirm, null);
					TextView phone = (TextView) showview
							.findViewById(R.id.getyh_phone);
					TextView score = (TextView) showview
							.findViewById(R.id.getyh_score);
					stock = (TextView) showview.findViewById(R.id.getyh_stock);
					phone.setText("手机号码:" + mobile.substring(0, 3) + "****"
							+ mobile.substring(7, 11));
					score.setText("消除积分:0");
					if (stock_num == -1) {
						stock.setText("不限");
					} else {
						stock.setText("优惠库存:" + stock_num);
					}

					ShowDialog.showAlert(ctx, "优惠券领取确认", showview, "确认领取",
							"取消领取", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									pdialog.setMessage("数据加载中");
									pdialog.show();
									// The device id is read on the main thread before the worker
									// starts, and the worker captures it.
									final String IMEI = getIMEI(ctx);// 获取手机设备信息
									Thread thread = new Thread(new Runnable() {
										@Override
										public void run() {
											String url = "http://203.0.113.10/api/shop/shop_yh_get.php";
											Map<String, String> maps = new HashMap<String, String>();
											maps.put("cpid", cpId);
											maps.put("mobile", mobile);
											maps.put("iden", IMEI);
											// Needs shopInfo to be set, which message 3 ensures
											// before the main button gets its listener.
											maps.put("shopid", shopInfo
													.getShopid() + "");
											maps.put("getqty", 1 + "");
											String result = op_prefferential
													.getPrefential(url, maps);
											Message message = Message.obtain();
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

	/*
	 * 点击大图显示
	 */
	private void getimg() {
		Intent intent = new Intent(ctx, CommonPicturePre.class);
		intent.putExtra("imagePath", shopInfo.getYhimg());
		System.out.println("shopInfo.getYhimg()--->" + shopInfo.getYhimg());
		ctx.startActivity(intent);

	}

	/**
	 * The phone field may hold several numbers separated by "、". Each one becomes a choice that
	 * opens the dialer with that number instead of calling directly.
	 */
	private void call() {
		final String[] tel = tels.split("、");
		if (tel != null && tel.length > 0) {
			itemdialog = new ItemsDialog(ctx, R.style.commondialog, "请选择",
					tel, new OnClickListener() {
						@Override
						public void onClick(View v) {
							itemdialog.dismiss();
						}
					}, new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							String t = tel[position];
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri
									.parse("tel:" + t));
							startActivity(intent);
							itemdialog.dismiss();
						}
					});
			itemdialog.show();
		}
	}

	/**
	 * 获取其它适用优惠
	 */
	private void getShops() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				shops = new ArrayList<ShopInfo>();
				try {
					String url = "http://203.0.113.10/api/shop/shop_yh_all.php";
					Map<String, String> maps = new HashMap<String, String>();
					maps.put("cpid", cpId);
					maps.put("shopid", sid);
					String result = httpclient.requestByPost(url, maps, 8);
					if (result.equals("-8") || result.equals("-9")) {
						basetoast("加载失败");
					} else {
						JSONObject jSONObject = new JSONObject(result);
						JSONArray array = jSONObject.getJSONArray("result");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							ShopInfo info = new ShopInfo();
							info.setAddress(object.getString("address"));
							info.setShopname(object.getString("shopname"));
							info.setLatitude(object.getString("latitude"));
							info.setLongitude(object.getString("longitude"));
							info.setShopid(object.getInt("shopid"));
							info.setMainpic(object.getString("mainpic"));
							info.setTownname(object.getString("townname"));
							info.setYhstr(object.getString("yhstr"));
							shops.add(info);
						}
						Message message = Message.obtain();
						message.what = 0;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}

			}
		});
		thread.start();
	}

	/**
	 * Lists the other shops in the popup. Each row is inflated fresh and gets its own click
	 * handlers for the shop page and the map.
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
			View view = LayoutInflater.from(shopinfo_yh_new.this).inflate(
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
			float[] d = new float[2];
			// 计算距离
			if (!StringUtil.isNullOrEmpty(s.getLatitude())
					&& !StringUtil.isNullOrEmpty(s.getLongitude())) {
				if (location != null) {
					Location.distanceBetween(location.getLatitude(),
							location.getLongitude(),
							Double.parseDouble(s.getLatitude()),
							Double.parseDouble(s.getLongitude()), d);
				} else {
					distance.setVisibility(View.GONE);
				}
			} else {
				pos.setVisibility(View.GONE);
			}
			distance.setText(AMapUtil.getFriendlyLength((int) d[0]));
			content.setText(s.getYhstr());
			imageFetcher.loadImage(s.getMainpic(), imageView);
			top.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is closed before starting the next screen, so it does not stay
					// over this activity.
					popupWindow.dismiss();
					Intent intent = new Intent(shopinfo_yh_new.this,
							shopinfo.class);
					intent.putExtra("sid", s.getShopid() + "");
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
			                R.anim.push_left_out);
				}
			});
			pos.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					Intent intent = new Intent(shopinfo_yh_new.this,
							shopinfo_map.class);
					intent.putExtra("shopInfo", s);
					intent.putExtra("isFinish", "false");
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
			                R.anim.push_left_out);
				}
			});
			return view;
		}

	}

	/*
	 * 回退按钮监听类
	 */

	class listener_goback implements OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			if (ists == 1) {
				Intent intent = new Intent(shopinfo_yh_new.this, first.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * 获取设备唯一标识IMEI
	 * 
	 * @param context
	 * @return
	 */
	public String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics resume and pause calls are paired with the activity lifecycle, so each
		// visible period is tracked as one session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
