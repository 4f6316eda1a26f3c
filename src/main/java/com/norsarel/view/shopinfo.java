/*
 * Shows one shop's detail page: the shop id comes from the launching intent, the shop record and
 * its taste and environment picture lists are fetched on worker threads, and the page is filled
 * once the record arrives. Worker threads do not touch views; they leave results in fields such as
 * info, pl_all_list, friend_list and islike and post a numbered message to myMessageHandler, which
 * renders them on the main thread. Reviews are paged per rating tab (1 all, 2 good, 3 middling, 4
 * bad), each tab with its own page counter, page total and busy flag, and adddata fetches for
 * whichever tab is current when it runs. The location reported at startup feeds the 500-metre
 * check that gates commenting, and a popup lists friends' reviews so the user can pick friends and
 * send them a meal invitation.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.norsarel.api.op_comment;
import com.norsarel.api.op_index;
import com.norsarel.api.op_shopinfo;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.models.PictureInfo;
import com.norsarel.models.ShopComment;
import com.norsarel.models.ShopInfo;
import com.norsarel.models.mo_shopinfoyf;
import com.norsarel.user.UserInfo;
import com.norsarel.user.UserLogin;
import com.norsarel.user.UserSendMessage;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.HttpRequestUtil.HttpRequestInterface;
import com.norsarel.util.NetworkUtil;
import com.norsarel.util.ServerAddress;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;
import com.norsarel.widget.ItemsDialog;
import com.norsarel.widget.ScaleImageView;
import com.norsarel.widget.ShopinfoDetailDialog;
import com.norsarel.widget.VersionDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity per shop page; its fields are shared between the main thread and the worker threads
 * started below, which hand their results back through myMessageHandler.
 */
public class shopinfo extends BaseActivity {
	/** 照相 */
	public static final int PHOTOHRAPH = 1;
	/** 相册 */
	public static final int PHOTOZOOM = 2;
	/** 结果 */
	public static final int PHOTORESOULT = 3;
	/** 格式 */
	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Total review counts for tabs 1 to 4; addview divides each by pagesize, rounding up, to get
	 * the page totals. Being static, they are shared by every instance of this screen.
	 */
	public static int count1 = 0, count2 = 0, count3 = 0, count4 = 0;
	/**
	 * Picture lists for the taste and environment galleries, filled by loadpics on a worker thread
	 * and read by the two image click listeners; until that thread finishes they are null and a
	 * tap shows the no-picture toast.
	 */
	static List<PictureInfo> kwpics = null, hjpics = null, fwpics = null;
	/**
	 * onRestart reloads the whole page only when this holds "2" and then sets it back to "1";
	 * being static, it can be set from anywhere to request that reload on the next return here.
	 */
	public static String isRestart = "1";

	/**
	 * Set to this activity in def and used as the context for dialogs, intents and toasts,
	 * including from inner listeners.
	 */
	Context ctx;
	/**
	 * Device id read from the telephony service in def and sent with the shop record request.
	 */
	String imei;

	TextView tv_address, tv_kw, tv_fw, tv_hj, tv_type, tv_kwtxt, tv_xiaofei,
			tv_allpf, tv_yhstr, tv_dzjstr, tv_kwtit, tv_fwtit, tv_hjtit,
			tv_hjtxt, tv_fwtxt;
	/** 菜式 */
	LinearLayout shopinfo_tdp;
	/**
	 * Loads remote images into their views; created in def with the empty-photo drawable as the
	 * placeholder shown while loading.
	 */
	ImageFetcher mImageFetcher;

	LinearLayout lookpldivwb, itemyh, itemdzj, yh_top, shopinfo_me, shopinfo_zpc;
	TextView hiddenpldivwb, looppltxtwb, txt_spcstr;
	ScaleImageView shopimg;

	ScrollView shopinfo_scrollview, dp_sview;

	LinearLayout shopinfo_morediv1, shopinfo_morediv2, shopinfo_morediv3,
			shopinfo_morediv4;
	LinearLayout shopinfo_dpmain_all, shopinfo_dpmain_good,
			shopinfo_dpmain_zd, shopinfo_dpmain_bad;
	ScaleImageView shopinfo_imgkw, shopinfo_imghj;
	int maxwidth;
	RadioGroup radioGroup;
	RadioButton radio_button0, radio_button1, radio_button2, radio_button3;
	Button tv_title;

	RelativeLayout shopinfo_main;
	LinearLayout shopinfo_bj;
	LinearLayout shopinfo_rlayout_gosp;

	LinearLayout shopinfo_loading1, shopinfo_loading2, shopinfo_loading3,
			shopinfo_loading4;
	LinearLayout shopinfo_error1, shopinfo_error2, shopinfo_error3,
			shopinfo_error4;
	LinearLayout shopinfo_getmore1, shopinfo_getmore2, shopinfo_getmore3,
			shopinfo_getmore4;
	ImageButton title_btn_photo, title_btn_like, shopinfo_tel, shopinfo_zj;
	RelativeLayout shopinfo_rlayout_godzj, shopinfo_divload, shopinfo_divinfo, shopinfo_diverror;
	ImageView imgts;

	ImageButton goback;
	TextView title_name;
	ProgressDialog dialog;
	/** 评论 */
	Button shopinfo_btn_pl, shopinfo_btn_yf;

	/** 商铺地址 */
	LinearLayout shopinfo_btn_address;

	// 菜式、服务、环境评分条
	TextView jd_kw, jd_fw, jd_hj;
	ImageView cloud;
	TextView kw_picnum, fw_picnum, hj_picnum;
	LinearLayout kw_picnumlin, hj_picnumlin, shopinfo_pfdiv;

	int tel_i;
	/**
	 * Phone numbers split from the shop's tel field on the "、" separator in setinfo; while null,
	 * listener_gotel reports that no contact number exists.
	 */
	String[] tels;
	// 当前坐标
	double lat, lng;
	/**
	 * Preference wrapper used by listener_gopl to read the current user id and user type at tap
	 * time.
	 */
	SharedPreferencesUtils sp;
	/**
	 * Shop id from the "sid" extra; used for the shop record, the picture lists, the like check
	 * and the id saved before sharing.
	 */
	String sid;
	/**
	 * Shop record from the last loaddata; null until the worker returns and null again when a
	 * request fails, so click handlers test isstate before reading it.
	 */
	ShopInfo info;
	ProgressDialog pd;
	ItemsDialog itemdialog;
	// 评论
	String commentid = "";

	/**
	 * Reviews per page, sent with each page request and used in addview to turn review counts into
	 * page totals.
	 */
	int pagesize = 20;

	/**
	 * Set to 1 at the end of setinfo once every part of the page has been filled.
	 */
	int issuccess = 0;
	// 是否正在更新
	int isgetdate1 = 0, isgetdate2 = 0, isgetdate3 = 0, isgetdate4 = 0;

	// 页码
	int p1 = 0, p2 = 0, p3 = 0, p4 = 0;

	// 总页码
	int ps1 = 1, ps2 = 1, ps3 = 1, ps4 = 1;

	// 第几个选项卡显示
	int tab = 1;

	ShopinfoDetailDialog sd;

	TextView dp_tishi;
	LinearLayout lv_goyh;
	HttpRequestUtil hru;

	/** 评论滚动条位置 **/
	String scrollvalue = "0";
	/** 是否查看详细评论 **/
	boolean islook = false;

	int more_i = 1;
	/**
	 * Read from the intent only when the scroll extra is "2"; that mode also relabels the comment
	 * button.
	 */
	String ownerid = null;

	/** 分享标题 **/
	String infotitle = "";
	/**
	 * Distance in metres from the last getDistance call; handleSign and the anonymous choice allow
	 * commenting only below 500, and listener_gopl sets it before either path can run.
	 */
	float di = 0;

	SharedPreferencesUtils sharedu;
	/**
	 * Items of the dialog shown when no user id is stored: position 0 opens the login screen,
	 * position 1 continues anonymously, as handled in itemclicklistener.
	 */
	String[] choices = { "用户登录", "匿名评论" };
	String[] dps = { "达人评论", "用户评论" };

	/**
	 * Current user's id and mobile, reread from preferences by the handlers that need fresh login
	 * state; u_username starts empty, so addMyReplyView then shows the mobile instead.
	 */
	String u_userid = "", u_userphone = "", u_username = "";
	/**
	 * Text "true" or "false" as returned by the server; the like button flips it after a
	 * successful add or remove, and setislike picks the icon from it.
	 */
	String islike = "false";
	/**
	 * Intent extra; when it is 1, leaving the screen by back key or back button also starts the
	 * first activity.
	 */
	int ists = 0;
	PopupWindow popupWindow;
	ProgressDialog progressDialog;

	String str_jiucuo = "";
	
	/** 是否已经获取到商家信息 */
	int isstate = 0;

	/** 提示是否已显示 */
	boolean looktxtshown = false;
	
	/**
	 * Delete-confirmation dialog, kept as a field so handler cases 18 and 19 can close it after
	 * the worker answers.
	 */
	VersionDialog vd;
		/**
		 * Main-thread end of the worker threads: each case matches the what code chosen by the
		 * posting code, and most cases read fields the worker filled before posting.
		 */
		Handler myMessageHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// A review was deleted: msg.obj is that review's outer layout, hidden at once so
				// the row disappears before the reload completes.
				case 18:
					if (vd.isShowing()) {
						vd.dismiss();
					}
					LinearLayout lvlayout = (LinearLayout) msg.obj;
					lvlayout.setVisibility(View.GONE);
					basetoast("删除成功");
					p1 = p2 = p3 = p4 = 0; // the reviews load again from their first page
					// loaddata refetches the shop and, through case 3, calls adddata for the
					// current tab only; with its counter reset that tab starts at page one and
					// addview clears its old rows.
					loaddata();
					break;
				case 19:
					if (vd.isShowing()) {
						vd.dismiss();
					}
					basetoast("删除失败");
					break;
				// Result of the check-in query started in listener_gopl, which showed pd;
				// handleSign decides from the stored distance di.
				case 1000:
					pd.dismiss();
					String res = (String) msg.obj;
					handleSign(res);
					break;

				case 1001:
					basetoast("签到失败，请检测网络");
					break;
				// A page of reviews, or a failed fetch, from adddata; addview renders it into the
				// current tab.
				case 1:
					addview();
					
					// With scroll "1" the page jumps near the coupon block; the 100 ms delay lets
					// layout run so getTop returns a real position, and itemyh is only found in
					// setinfo when the shop has coupon data, hence the null test.
					if (scrollvalue != null && scrollvalue.equals("1") && itemyh != null) {
						shopinfo_scrollview.postDelayed(new Runnable() {
							@Override
							public 	void run() {
								int yHeight = itemyh.getTop() - 300;
								shopinfo_scrollview.scrollTo(0, yHeight);
							}

						}, 100);
					}
					// The shop's notice text appears at most once per activity instance;
					// looktxtshown keeps later review pages, which also arrive as case 1, from
					// reopening it.
					if (1 == info.getIsLooktxt() && !looktxtshown) {
						looktxtshown = true;
						// 获取手机屏幕的分辨率
						Display d = getWindowManager().getDefaultDisplay();
						// 动态改变尺寸
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
								(int) (d.getWidth() * 0.8),
								(int) (d.getHeight() * 0.5));
						// Dialog sized to 80% of the screen width and 50% of its height; for a
						// 1080 by 1920 screen that is 864 by 960 pixels.
						sd = new ShopinfoDetailDialog(1, ctx,
										R.style.commondialog, "提示", info.getLooktxt(),
										"么么哒！",
										new ShopinfoDetailDialog.CommonDialogListener() {
											@Override
											public void onClick(View view) {
												sd.dismiss();
												sd.cancel();
												// Closing the notice reveals the panel and cloud
												// overlay, which DismissTouch hides again on the
												// next touch.
												panel.setVisibility(View.VISIBLE);
												cloud.setVisibility(View.VISIBLE);
											}
										 }, params);
						sd.show();
					}
					break;

				// Shop record loaded: the page is filled first, isstate then lets click handlers
				// read info, and the first page of the current tab is requested last because
				// adddata needs info's shop id.
				case 3:
					setinfo();
					isstate = 1;// 表示数据已加载成功
					adddata();
					break;

				// info came back null, so the error view replaces the content and a tap on it
				// retries through getinfoagain.
				case 4:
					setinfoerror();
					break;

				case 9:
					basetoast("操作失败,请联系客服");
					break;
				// Like removed (11) or added (8); the worker has already updated islike, so only
				// the icon changes here.
				case 11:
					basetoast("已取消收藏");
					title_btn_like
							.setBackgroundResource(R.drawable.b_like_none);
					break;
				case 8:
					basetoast("收藏成功");
					title_btn_like.setBackgroundResource(R.drawable.b_like_hover);
					break;
				// msg.obj carries the reply text, appended under the review through addMyReplyView
				// before the progress dialog closes.
				case 12:
					// 操作成功
					basetoast("评论成功");
					String s = (String) msg.obj;
					addMyReplyView(s);
					if (dialog.isShowing()) {
						dialog.dismiss();
						dialog.cancel();
					}
					break;
				case 13:
					basetoast("操作失败,请联系客服");
					if (dialog.isShowing()) {
						dialog.dismiss();
						dialog.cancel();
					}
					break;
				// friend_list was filled by the worker in showpopup; addfriendpl builds one row
				// per entry.
				case 14:
					addfriendpl();
					break;
				// The friends' review request threw, so the popup shows a load-failure text
				// instead of rows.
				case 15:
					dp_tishi.setText("数据加载失败");
					break;
				// islike was fetched after the shop record; loaddata posts this after case 3 from
				// the same thread, so the icon is set after setinfo has run.
				case 16:
					setislike();
					break;
				}
				super.handleMessage(msg);
			}
		};

	/**
	 * Toggles one friend in a selection kept as "|"-terminated strings: friendstr holds user ids,
	 * friendids review ids and friendint the count on the invite button. Prefixing "|" makes each
	 * id match whole, so id 2 does not match inside "12|".
	 */
	private void pduserid(String userid, String id) {
		// 判断是否被选中了
		System.out
				.println(friendids + '|' + userid + "|" + id);
		if (!("|" + friendstr).contains("|" + userid + "|")) {
			// 没有选中
			friendstr += userid + "|";
			friendids += id + "|";
			friendint++;
		} else {
			// Removal example: friendstr "5|" and friendids "9|" with userid 5 and id 9; "|9|"
			// holds "|9|", then "|5|" with "|5|" replaced by "|" gives "|", and substring(1)
			// leaves "".
			if (("|" + friendids).contains("|" + id + "|")) {
				friendstr = ("|" + friendstr).replace("|" + userid + "|", "|").substring(1);
				friendint--;
			}
		}

	}

	List<ShopComment> friend_list, pl_all_list, pl_good_list, pl_bad_list,
			pl_zhong_list;
	/**
	 * Content of the friends popup, inflated in showpopup; addfriendpl looks up its row container
	 * here, so showpopup must have run first.
	 */
	LinearLayout layout;
	String friendstr = "";
	String friendids = "";
	int friendint = 0;
	/**
	 * Five-thread pool shut down in onDestroy; addview checks isShutdown before submitting, since
	 * a shut-down pool rejects new tasks.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(5);
	/**
	 * Set to 1 once the first review of source "0" (or "1" for the next field) has shown its
	 * section header, so each header appears once per activity instance; reloads do not reset
	 * them.
	 */
	int dianpingHeadShown = 0;
	int weiboHeadShown = 0;
	List<mo_shopinfoyf> yfs = new ArrayList<mo_shopinfoyf>();

	/**
	 * Fills the friends popup from friend_list, one row per review with a toggle to pick the
	 * friend and a button to send a private message; a null or empty list only shows a no-data
	 * text.
	 */
	private void addfriendpl() {
		final LinearLayout dp_line = (LinearLayout) layout
				.findViewById(R.id.dp_line);
		if (friend_list == null || friend_list.size() <= 0) {
			dp_tishi.setText("暂无数据");
		} else {
			dp_tishi.setVisibility(View.GONE);
			dp_line.setVisibility(View.VISIBLE);
			for (int j = 0; j < friend_list.size(); j++) {
				final ShopComment info = friend_list.get(j);
				View view2 = LayoutInflater.from(this).inflate(
						R.layout.shopinfo_dpitem, null);
				final ToggleButton shopinfo_dp_cbx = (ToggleButton) view2
						.findViewById(R.id.shopinfo_dp_cbx);
				TextView lv_name = (TextView) view2.findViewById(R.id.lv_name);
				TextView lv_content = (TextView) view2
						.findViewById(R.id.lv_content);
				TextView lv_addtime = (TextView) view2
						.findViewById(R.id.lv_addtime);
				TextView lv_townname = (TextView) view2
						.findViewById(R.id.lv_townname);
				ScaleImageView dp_userpic = (ScaleImageView) view2
						.findViewById(R.id.dp_userpic);
				mImageFetcher.loadImage(info.getUserpic(), dp_userpic);
				// Both states call pduserid, which itself decides between add and remove from the
				// stored strings; only the background follows isChecked.
				shopinfo_dp_cbx.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (shopinfo_dp_cbx.isChecked()) {
							shopinfo_dp_cbx
									.setBackgroundResource(R.drawable.shopinfo_pj_cbx_s);
							pduserid(info.getUserid() + "", info.getId() + "");
						} else {
							shopinfo_dp_cbx
									.setBackgroundResource(R.drawable.shopinfo_pj_cbx);
							pduserid(info.getUserid() + "", info.getId() + "");
						}
						// The invite button's label shows the running count kept by pduserid, e.g.
						// two picks show 约饭(2).
						shopinfo_btn_yf.setText("约饭(" + friendint + ")");
					}
				});
				Button shopinfo_dp_sx = (Button) view2
						.findViewById(R.id.shopinfo_dp_sx);
				// Opens the private-message screen addressed to this reviewer, passing the user id
				// as text and the name as nick.
				shopinfo_dp_sx.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(ctx,UserSendMessage.class);
						intent.putExtra("touid", info.getUserid()+"");
						intent.putExtra("nick", info.getUsername());
						System.out.println("touid->"+info.getUserid()+"nick->"+info.getUsername());
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				});
				// Falls back to the mobile when the reviewer has no name.
				if (!StringUtil.isNullOrEmpty(info.getUsername())) {
					lv_name.setText(info.getUsername());
				} else {
					lv_name.setText(info.getMobile());
				}
				lv_content.setText(info.getContent());
				lv_addtime.setText(info.getAddtime());
				lv_townname.setText(info.getTownname());
				dp_line.addView(view2);
			}
		}
	}

	/**
	 * Builds the screen through def, which also starts the first load, then seeds lat and lng from
	 * the last known location before asking for updates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopinfo);
		ShareSDK.initSDK(this);
		// 初始化组件
		def();
		// Uses the "lbs" provider; with no cached fix lat and lng stay 0 until MyLocationChanged
		// reports a position.
		LocationManagerProxy lmp = LocationManagerProxy.getInstance(ctx);
		lmp.setGpsEnable(true);
		Location location = lmp.getLastKnownLocation("lbs");
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
		}

		// mAMapLocManager must be assigned before enableMyLocation, which calls it directly; the
		// listener object is created first for the same reason.
		mAMapLocManager = LocationManagerProxy.getInstance(this);
		myLocationChanged = new MyLocationChanged();

		enableMyLocation();

	}

	/**
	 * Binds views and click handlers, reads the user and the intent extras, then starts loaddata;
	 * it must finish before any handler message, because the handler cases use the views found
	 * here.
	 */
	private void def() {
		ctx = this;

		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("数据加载中");

		goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new listener_goback());

		panel = findViewById(R.id.panel);
		cloud = (ImageView) findViewById(R.id.introduction_cloud);

		panel.setOnTouchListener(new DismissTouch());
		cloud.setOnTouchListener(new DismissTouch());

		// User id and mobile are read once here; the like, comment and review handlers read them
		// again so a login made meanwhile is seen.
		sharedu = new SharedPreferencesUtils(this, null);
		u_userid = sharedu.loadStringSharedPreference("userid");
		u_userphone = sharedu.loadStringSharedPreference("mobile");

		shopinfo_me = (LinearLayout) this.findViewById(R.id.shopinfo_me);
		shopinfo_zpc = (LinearLayout) this.findViewById(R.id.shopinfo_zpc);
		kw_picnumlin = (LinearLayout) this.findViewById(R.id.kw_picnumlin);
		// Alpha 150 of 255 leaves the badge background about 59% opaque so the photo behind shows
		// through.
		kw_picnumlin.getBackground().setAlpha(150);
		hj_picnumlin = (LinearLayout) this.findViewById(R.id.hj_picnumlin);
		hj_picnumlin.getBackground().setAlpha(150);
		sp = new SharedPreferencesUtils(ctx, null);
		issuccess = 0;
		// Shared progress dialog for the shop load and for posting replies; setinfo, setinfoerror
		// and handler cases 12 and 13 close it.
		dialog = new ProgressDialog(ctx);
		title_btn_photo = (ImageButton) findViewById(R.id.title_btn_photo);
		title_btn_photo.setOnClickListener(new listener_photo());

		title_btn_like = (ImageButton) findViewById(R.id.title_btn_like);
		ImageButton btn_jiucuo = (ImageButton) findViewById(R.id.btn_jiucuo);
		btn_jiucuo.setVisibility(View.VISIBLE);
		btn_jiucuo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The correction dialog needs the shop id from info, so it opens only after the
				// record has loaded.
				if (isstate == 0) {
					basetoast("数据加载中");
				} else {
					jiucuo jc = new jiucuo(ctx, R.style.commondialog, u_userid,info.getShopid()+"");
					jc.show();
				}
			}
		});

		imgts = (ImageView) this.findViewById(R.id.imgts);
		shopinfo_pfdiv = (LinearLayout) this.findViewById(R.id.shopinfo_pfdiv);
		// 菜式
		shopinfo_tdp = (LinearLayout) this.findViewById(R.id.shopinfo_tdp);
		// The fetcher keeps running image tasks (setExitTasksEarly false), so images continue to
		// load while this screen is showing.
		mImageFetcher = new ImageFetcher(this, 300);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setExitTasksEarly(false);

		txt_spcstr = (TextView) this.findViewById(R.id.txt_spcstr);

		shopimg = (ScaleImageView) this.findViewById(R.id.shopimg);

		// Like toggle: requires a stored user id, runs the request on a new thread and reports
		// through handler cases 8, 11 or 9.
		title_btn_like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				u_userid = sharedu.loadStringSharedPreference("userid");
				u_userphone = sharedu.loadStringSharedPreference("mobile");
				if (StringUtil.isNullOrEmpty(u_userid)
						|| u_userid.length() <= 0) {
					noLogin();
				} else {
					// 收藏商家
					new Thread(new Runnable() {
						@Override
						public void run() {
							// islike decides the direction: "true" removes the like, any other
							// value adds one; only a server answer of "true" counts as success.
							if ("true".equals(islike)) {
								String r = op_index.removelike(u_userid, info
										.getShopid()
										+ "");
								if ("true".equals(r)) {
									islike = "false";
									Message m = new Message();
									m.what = 11;
									myMessageHandler.sendMessage(m);
								} else {
									Message m = new Message();
									m.what = 9;
									myMessageHandler.sendMessage(m);
								}
							} else {
								String r = op_index.eventadd(u_userid, "1", "",
										"", info.getShopid() + "");
								if ("true".equals(r)) {
									islike = "true";
									Message m = new Message();
									m.what = 8;
									myMessageHandler.sendMessage(m);
								} else {
									Message m = new Message();
									m.what = 9;
									myMessageHandler.sendMessage(m);
								}
							}
						}
					}).start();
				}
			}
		});

		// 主界面

		shopinfo_main = (RelativeLayout) findViewById(R.id.shopinfo_main);
		// 评论背景
		shopinfo_bj = (LinearLayout) findViewById(R.id.shopinfo_bj);
		shopinfo_bj.getBackground().setAlpha(150);

		shopinfo_btn_address = (LinearLayout) findViewById(R.id.shopinfo_btn_address);
		shopinfo_btn_address.setOnClickListener(new listener_goaddress());

		shopinfo_btn_pl = (Button) findViewById(R.id.shopinfo_btn_pl);
		shopinfo_btn_pl.setOnClickListener(new listener_gopl());
		shopinfo_tel = (ImageButton) findViewById(R.id.shopinfo_tel);
		shopinfo_tel.setOnClickListener(new listener_gotel());
		shopinfo_zj = (ImageButton) findViewById(R.id.shopinfo_zj);
		shopinfo_zj.setOnClickListener(new listener_pj());

		shopinfo_rlayout_godzj = (RelativeLayout) findViewById(R.id.shopinfo_rlayout_godzj);
		// Opens the e-ticket screen for the shop's dzjid, passed as eventid.
		shopinfo_rlayout_godzj.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ctx, ShopETicketActivity.class);
				i.putExtra("eventid", info.getDzjid());
				ctx.startActivity(i);
			}
		});

		shopinfo_rlayout_gosp = (LinearLayout) findViewById(R.id.shopinfo_rlayout_gosp);
		shopinfo_rlayout_gosp.setOnClickListener(new listener_goyh());

		maxwidth = getWindowManager().getDefaultDisplay().getWidth();

		radio_button0 = (RadioButton) findViewById(R.id.radio_button0);
		radio_button1 = (RadioButton) findViewById(R.id.radio_button1);
		radio_button2 = (RadioButton) findViewById(R.id.radio_button2);
		radio_button3 = (RadioButton) findViewById(R.id.radio_button3);

		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
		tv_title = (Button) findViewById(R.id.tv_title);

		yh_top = (LinearLayout) findViewById(R.id.yh_top);
		shopinfo_scrollview = (ScrollView) findViewById(R.id.shopinfo_scrollview);

		shopinfo_morediv1 = (LinearLayout) findViewById(R.id.shopinfo_morediv1);
		shopinfo_morediv2 = (LinearLayout) findViewById(R.id.shopinfo_morediv2);
		shopinfo_morediv3 = (LinearLayout) findViewById(R.id.shopinfo_morediv3);
		shopinfo_morediv4 = (LinearLayout) findViewById(R.id.shopinfo_morediv4);

		shopinfo_loading1 = (LinearLayout) findViewById(R.id.shopinfo_loading1);
		shopinfo_loading2 = (LinearLayout) findViewById(R.id.shopinfo_loading2);
		shopinfo_loading3 = (LinearLayout) findViewById(R.id.shopinfo_loading3);
		shopinfo_loading4 = (LinearLayout) findViewById(R.id.shopinfo_loading4);
		shopinfo_error1 = (LinearLayout) findViewById(R.id.shopinfo_error1);
		shopinfo_error2 = (LinearLayout) findViewById(R.id.shopinfo_error2);
		shopinfo_error3 = (LinearLayout) findViewById(R.id.shopinfo_error3);
		shopinfo_error4 = (LinearLayout) findViewById(R.id.shopinfo_error4);
		shopinfo_getmore1 = (LinearLayout) findViewById(R.id.shopinfo_getmore1);
		shopinfo_getmore2 = (LinearLayout) findViewById(R.id.shopinfo_getmore2);
		shopinfo_getmore3 = (LinearLayout) findViewById(R.id.shopinfo_getmore3);
		shopinfo_getmore4 = (LinearLayout) findViewById(R.id.shopinfo_getmore4);

		// Load-more for tab 1. isgetdate1 is 0 when idle, 1 while a fetch runs and 2 once every
		// page is shown; it is set to 1 before adddata so a second tap during the fetch does
		// nothing, and addview sets it back.
		shopinfo_getmore1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isgetdate1 == 0) {
					isgetdate1 = 1;
					if (p1 < ps1) {
						adddata();
					}
				}
			}
		});
		// Same as tab 1 with tab 2's counters; adddata reads tab rather than this row, so the
		// fetch follows whichever tab is selected.
		shopinfo_getmore2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isgetdate2 == 0) {
					isgetdate2 = 1;
					if (p2 < ps2) {
						adddata();
					}
				}
			}
		});
		// Same as tab 1 with tab 3's counters and flag.
		shopinfo_getmore3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isgetdate3 == 0) {
					isgetdate3 = 1;
					if (p3 < ps3) {
						adddata();
					}
				}
			}
		});
		// Same as tab 1 with tab 4's counters and flag.
		shopinfo_getmore4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isgetdate4 == 0) {
					isgetdate4 = 1;
					if (p4 < ps4) {
						adddata();
					}
				}
			}
		});

		shopinfo_dpmain_all = (LinearLayout) findViewById(R.id.shopinfo_dpmain_all);
		shopinfo_dpmain_good = (LinearLayout) findViewById(R.id.shopinfo_dpmain_good);
		shopinfo_dpmain_zd = (LinearLayout) findViewById(R.id.shopinfo_dpmain_zd);
		shopinfo_dpmain_bad = (LinearLayout) findViewById(R.id.shopinfo_dpmain_bad);

		shopinfo_imgkw = (ScaleImageView) findViewById(R.id.shopinfo_imgkw);
		shopinfo_imghj = (ScaleImageView) findViewById(R.id.shopinfo_imghj);
		/**
		 * 查看图片
		 */
		shopinfo_imgkw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list travels to the pager as a Serializable extra, so the list object
				// returned by op_shopinfo has to be Serializable or the cast throws.
				if (kwpics != null && kwpics.size()>0) {
					Intent i = new Intent();
					i.setClass(ctx, ImagePagerActivity.class);
					i.putExtra("list", (java.io.Serializable) kwpics);
					i.putExtra("type", "taste");
					i.putExtra("shopname", info.getShopname());
					startActivity(i);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}else {
					ToastUtil.toastShort(ctx, "暂无图片");
				}
			}
		});
		shopinfo_imghj.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hjpics != null && hjpics.size()>0) {
					Intent i = new Intent();
					i.setClass(ctx, ImagePagerActivity.class);
					i.putExtra("list", (java.io.Serializable) hjpics);
					i.putExtra("type", "env");
					i.putExtra("shopname", info.getShopname());
					startActivity(i);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}else {
					ToastUtil.toastShort(ctx, "暂无图片");
				}
			}
		});

		tv_address = (TextView) findViewById(R.id.tv_address);

		tv_kw = (TextView) findViewById(R.id.tv_kw);
		tv_fw = (TextView) findViewById(R.id.tv_fw);
		tv_hj = (TextView) findViewById(R.id.tv_hj);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_kwtxt = (TextView) findViewById(R.id.tv_kwtxt);
		tv_xiaofei = (TextView) findViewById(R.id.tv_xiaofei);
		tv_allpf = (TextView) findViewById(R.id.tv_allpf);
		tv_yhstr = (TextView) findViewById(R.id.tv_yhstr);
		tv_dzjstr = (TextView) findViewById(R.id.tv_dzjstr);
		tv_kwtit = (TextView) findViewById(R.id.tv_kwtit);
		tv_fwtit = (TextView) findViewById(R.id.tv_fwtit);
		tv_hjtit = (TextView) findViewById(R.id.tv_hjtit);

		jd_kw = (TextView) findViewById(R.id.jd_kw);
		jd_fw = (TextView) findViewById(R.id.jd_fw);
		jd_hj = (TextView) findViewById(R.id.jd_hj);

		kw_picnum = (TextView) findViewById(R.id.kw_picnum);
		hj_picnum = (TextView) findViewById(R.id.hj_picnum);

		// String arrays from resources; jgs supplies a random average-spend label when the shop
		// record has none, see setinfo.
		Resources res = getResources();
		pfs = res.getStringArray(R.array.pf);
		allpfs = res.getStringArray(R.array.allpf);
		kws = res.getStringArray(R.array.kw);
		fws = res.getStringArray(R.array.fw);
		hjs = res.getStringArray(R.array.hj);
		jgs = res.getStringArray(R.array.jg);

		kwstrs = res.getStringArray(R.array.kwstrs);
		fwstrs = res.getStringArray(R.array.fwstrs);
		hjstrs = res.getStringArray(R.array.hjstrs);

		shopinfo_divload = (RelativeLayout) findViewById(R.id.shopinfo_divload);
		shopinfo_divinfo = (RelativeLayout) findViewById(R.id.shopinfo_divinfo);
		shopinfo_diverror = (RelativeLayout) findViewById(R.id.shopinfo_diverror);
		// Tapping the error view retries the whole load through getinfoagain.
		shopinfo_diverror.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getinfoagain();
			}
		});

		LinearLayout shopinfo_fenxiang = (LinearLayout) findViewById(R.id.shopinfo_fenxiang);
		// Sharing needs the name, address and phone from info, so it is refused until the record
		// has loaded.
		shopinfo_fenxiang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isstate == 0) {
					basetoast("数据加载中");
				} else {
					String str = "我在#吞吃吞喝美食手机客户端#发现一家不错的餐厅【"
							+ info.getShopname()
							+ "，位于"
							+ info.getAddress()
							+ "、联系电话"
							+ info.getTel()
							+ "】一起玩转吞吃吞喝，获取更多美食推荐与美食优惠吧！点击下载：（http://url.cn/KJ5wpi）";

					showShare(false, null, str);
				}

			}
		});

		Intent intent = this.getIntent();

		// getStringExtra returns null for a missing extra rather than throwing, so this catch is
		// reached only on an exception; that path still reads the device id and starts the load.
		try {
			sid = intent.getStringExtra("sid");
		} catch (Exception e) {
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			loaddata();
			return;
		}

		// scroll "1" later scrolls to the coupons and "2" reads ownerid; a missing extra leaves
		// scrollvalue null, equals then throws into the empty catch, and handler case 1 tests for
		// null for that reason.
		try {
			scrollvalue = intent.getStringExtra("scroll");
			if (scrollvalue.equals("2")) {
				ownerid = intent.getStringExtra("ownerid");
				System.out.println("ownerid--->" + ownerid);
				shopinfo_btn_pl.setText("使用优惠券");
			}
		} catch (Exception e) {

		}
		// Defaults to 0, so leaving the screen does not open the first activity unless the caller
		// asked.
		try {
			ists = intent.getIntExtra("ists", 0);
		} catch (Exception e) {

		}
		// Device id for the shop request; reading it needs the phone-state permission on the
		// platform.
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		loaddata();
	}

	/**
	 * Appends the user's own reply under lookpldivwb and raises the reply count in looppltxtwb by
	 * one.
	 */
	private void addMyReplyView(String str) {
		View view2 = LayoutInflater.from(this).inflate(
				R.layout.shoinfo_lv_twopl, null);
		TextView tpltxt = (TextView) view2.findViewById(R.id.txt);
		String strname;
		if (StringUtil.isNullOrEmpty(u_username)) {
			strname = u_userphone;
		} else {
			strname = u_username;
		}
		tpltxt.setText(Html.fromHtml("<font color=\"#1F74AA\">" + strname
				+ "</font>:" + str));
		lookpldivwb.addView(view2);
		// The count text must be a plain integer; "3" becomes "4" below, and any other text makes
		// parseInt throw.
		int c = Integer.parseInt(looppltxtwb.getText() + "");
		System.out.println("c->" + c);
		lookpldivwb.setVisibility(View.VISIBLE);
			hiddenpldivwb.setVisibility(View.VISIBLE);
		looppltxtwb.setText((c + 1) + "");

	}

	/**
	 * Opens the user comment screen only within 500 metres of the shop, judged from di as last set
	 * by getDistance; farther away a toast asks the user to go there.
	 */
	public void handleSign(String res) {
		if (di < 500) {
			Intent i = new Intent(ctx, shopinfo_userdp.class);
			i.putExtra("shopinfo", info);
			startActivity(i);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
			ToastUtil.toastShort(ctx, "请前往该店进行签到！");
		}
	}

	/**
	 * Clears both lists first, so while the new fetch runs the image listeners report no pictures;
	 * type "1" fills kwpics and "2" hjpics.
	 */
	public void loadpics() {
		kwpics = null;
		hjpics = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An exception here leaves whichever list was not reached as null, which the
					// listeners treat as no pictures.
					kwpics = op_shopinfo.getpics_shopidandtype(sid, "1");
					hjpics = op_shopinfo.getpics_shopidandtype(sid, "2");
				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * Shows the info area with the progress dialog, then fetches the shop record on a worker and
	 * posts 3 on success or 4 on null; loadpics runs in parallel on its own thread.
	 */
	public void loaddata() {
		shopinfo_diverror.setVisibility(View.GONE);
		shopinfo_divload.setVisibility(View.GONE);
		shopinfo_divinfo.setVisibility(View.VISIBLE);
		dialog.setMessage("数据加载中");
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reset before the request so click handlers treat the page as loading; only
				// handler case 3 sets it back to 1, on the main thread.
				isstate = 0;
				info = op_shopinfo.getShopInfoBySidAndImei(sid, imei, u_userid);
				Message m = new Message();
				if (info != null) {
					m.what = 3;
				} else {
					m.what = 4;

				}
				myMessageHandler.sendMessage(m);
				// Like state is asked only for a loaded shop and a known user; otherwise the icon
				// keeps its current state.
				if (info != null && !StringUtil.isNullOrEmpty(u_userid)) {
					islike = op_index.islikeshop(u_userid, sid);
					myMessageHandler.sendEmptyMessage(16);
				}
			}
		}).start();
		loadpics();
	}

	/**
	 * Retry from the error view: hides the like button, which setinfo shows again on success, and
	 * reruns the load.
	 */
	public void getinfoagain() {
		title_btn_like.setVisibility(View.GONE);
		title_name.setText("正在加载数据");
		loaddata();
	}

	/**
	 * Picks the filled or empty heart from islike; anything but "true" counts as not liked.
	 */
	public void setislike() {
		if ("true".equals(islike)) {
			title_btn_like.setBackgroundResource(R.drawable.b_like_hover);
		} else {
			title_btn_like.setBackgroundResource(R.drawable.b_like_none);
		}
	}

	/**
	 * Renders the loaded record: coupons, articles, specialty, title, ratings, description, tab
	 * counts, images, price and phones, then shows the info area and closes the dialog. Runs on
	 * the main thread from handler case 3.
	 */
	public void setinfo() {
		if ("1".equals(info.getIsspec())) {
			// 有特殊提醒
			imgts.setVisibility(View.VISIBLE);
		}
		// 优惠
		
		System.out.println("info.getShopid()->"+info.getShopid());
		// yhstr is a JSON array: coupontype "2" rows go to itemdzj and open the e-ticket screen,
		// "1" and "6" go to itemyh and open the coupon screen, "3" goes to itemyh and opens its
		// yhurl in the web view; other types are skipped.
		if (!StringUtil.isEmpty(info.getYhstr())) {
			itemdzj = (LinearLayout) findViewById(R.id.itemdzj);
			itemyh = (LinearLayout) findViewById(R.id.itemyh);
			// Clearing first keeps a reload from stacking the same coupon rows twice; a parse
			// error later stops the loop but keeps rows already added.
			itemdzj.removeAllViews();
			itemyh.removeAllViews();
			try {
				JSONArray yhl = new JSONArray(info.getYhstr() + "");
				if (yhl != null && yhl.length() > 0) {
					for (int i = 0; i < yhl.length(); i++) {
						JSONObject jsonObject2 = (JSONObject) yhl.opt(i);
						if ("2".equals(jsonObject2.getString("coupontype"))) {
							itemdzj.setVisibility(View.VISIBLE);
							View view = LayoutInflater.from(this).inflate(
									R.layout.shopinfo_dzjitem, null);
							TextView yhitem_txt = (TextView) view
									.findViewById(R.id.yhitem_txt);
							RelativeLayout yhitem_rel = (RelativeLayout) view
									.findViewById(R.id.yhitem_rel);
							final String title = jsonObject2.isNull("title") ? ""
									: jsonObject2.getString("title");
							final String id = jsonObject2.isNull("couponid") ? ""
									: jsonObject2.getString("couponid");
							// Titles longer than 11 characters show their first 10 plus an
							// ellipsis; an 11-character title shows whole, a 12-character one as
							// 10 characters and "…".
							if (title.length() > 11) {
								yhitem_txt.setText(title.substring(0, 10) + "…");
							} else {
								yhitem_txt.setText(title);
							}
							yhitem_rel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!StringUtil.isNullOrEmpty(id)) {
										Intent i = new Intent(ctx,ShopETicketActivity.class);
										i.putExtra("eventid", id);
										ctx.startActivity(i);
									}
								}
							});
							itemdzj.addView(view);
						} else if ("1".equals(jsonObject2.getString("coupontype"))
								|| "6".equals(jsonObject2.getString("coupontype"))) {
							itemyh.setVisibility(View.VISIBLE);
							View view = LayoutInflater.from(this).inflate(
									R.layout.shopinfo_yhitem, null);
							TextView yhitem_txt = (TextView) view
									.findViewById(R.id.yhitem_txt);
							RelativeLayout yhitem_rel = (RelativeLayout) view
									.findViewById(R.id.yhitem_rel);
							final String title = jsonObject2.isNull("title") ? ""
									: jsonObject2.getString("title");
							final String id = jsonObject2.isNull("couponid") ? ""
									: jsonObject2.getString("couponid");
							final String s2 = jsonObject2
									.isNull("coupontype") ? ""
									: jsonObject2.getString("coupontype");
							final String yhurl = jsonObject2.isNull("yhurl") ? ""
									: jsonObject2.getString("yhurl");

							if (title.length() > 11) {
								yhitem_txt.setText(title.substring(0, 10) + "…");
							} else {
								yhitem_txt.setText(title);
							}
							yhitem_rel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!StringUtil.isNullOrEmpty(id)) {
										if ("3".equals(s2)) {
											Intent i = new Intent();
											i.putExtra("url", yhurl);
											i.putExtra("tag", "-1");
											i.setClass(ctx, webview.class);
											ctx.startActivity(i);
										} else {

											// Opens the coupon screen with the whole shop record
											// and this coupon's id, marked as coming from the shop
											// page.
											Intent i = new Intent();
											i.putExtra("from", "shop");
											i.setClass(ctx,
													shopinfo_yh_new.class);
											i.putExtra("shopInfo", info);
											i.putExtra("cpid", id);
											startActivity(i);
											overridePendingTransition(
													R.anim.push_left_in,
													R.anim.push_left_out);
										}
									}
								}
							});
							itemyh.addView(view);
						} else if ("3".equals(jsonObject2.getString("coupontype"))) {
							// 外部链接
							itemyh.setVisibility(View.VISIBLE);
							View view = LayoutInflater.from(this).inflate(
									R.layout.shopinfo_yhitem, null);
							TextView yhitem_txt = (TextView) view
									.findViewById(R.id.yhitem_txt);
							RelativeLayout yhitem_rel = (RelativeLayout) view
									.findViewById(R.id.yhitem_rel);
							final String title = jsonObject2.isNull("title") ? ""
									: jsonObject2.getString("title");
							final String id = jsonObject2.isNull("couponid") ? ""
									: jsonObject2.getString("couponid");
							final String yhurl = jsonObject2.isNull("yhurl") ? ""
									: jsonObject2.getString("yhurl");

							if (title.length() > 11) {
								yhitem_txt.setText(title.substring(0, 10) + "…");
							} else {
								yhitem_txt.setText(title);
							}
							yhitem_rel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!StringUtil.isNullOrEmpty(id)) {
										Intent i = new Intent();
										i.putExtra("url", yhurl);
										i.putExtra("tag", "-1");
										i.setClass(ctx, webview.class);
										ctx.startActivity(i);
									}
								}
							});
							itemyh.addView(view);
						}
					}
				}
			} catch (Exception e) {
			}
		}
		// 美闻
		if ("1".equals(info.getHasmw())) {
			// Articles come from the JSON array in mwstr, one row per item opening the article
			// screen with its id and title; an empty array or bad JSON hides the block.
			shopinfo_me.setVisibility(View.VISIBLE);
			final LinearLayout itemmw = (LinearLayout) findViewById(R.id.itemmw);
			itemmw.removeAllViews();
			try {
				JSONArray mwl = new JSONArray(info.getMwstr() + "");
				if (mwl != null && mwl.length() > 0) {
					shopinfo_me.setVisibility(View.VISIBLE);
					for (int j = 0; j < mwl.length(); j++) {
						final JSONObject objmw = (JSONObject) mwl.opt(j);
						View view = LayoutInflater.from(this).inflate(
								R.layout.shopinfo_mwitem, null);
						TextView mwtxt = (TextView) view
								.findViewById(R.id.mwtxt);
						RelativeLayout mwrll = (RelativeLayout) view
								.findViewById(R.id.mwrll);
						final String mwtitle = objmw.isNull("title") ? ""
								: objmw.getString("title");
						final String mwid = objmw.isNull("id") ? "" : objmw
								.getString("id");
						mwtxt.setText(mwtitle);
						mwrll.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ctx,
										shopinfo_essay.class);
								intent.putExtra("mwid", mwid);
								intent.putExtra("mwtit", mwtitle);
								ctx.startActivity(intent);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.push_left_out);
							}
						});
						itemmw.addView(view);
					}
				} else {
					shopinfo_me.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				shopinfo_me.setVisibility(View.GONE);
			}
		}
		// When the shop has specialty dishes, the row opens the specialty list for this shop id.
		if ("1".equals(info.getHaszpc())) {
			shopinfo_zpc.setVisibility(View.VISIBLE);
			shopinfo_zpc.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ctx, ShopSpecialty.class);
					intent.putExtra("shopid", info.getShopid()+"");
					ctx.startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
			});
			// Same truncation as coupon titles; the specialty title must not be null when haszpc
			// is "1".
			String zpctitles = info.getZpctitle();
			if (zpctitles.length() > 11) {
				zpctitles = zpctitles.substring(0, 10) + "…";
			}
			TextView shopinfo_zpctitle = (TextView) findViewById(R.id.shopinfo_zpctitle);
			shopinfo_zpctitle.setText(zpctitles);
		}

		txt_spcstr.setText(info.getSpcstr());

		title_btn_like.setVisibility(View.VISIBLE);

		// Titles longer than 10 characters keep the first 10 plus an ellipsis, so an 11-character
		// name shows 10 characters and "…".
		String name = info.getShopname();
		if (!StringUtil.isNullOrEmpty(name) && name.length() > 10) {
			name = name.substring(0, 10) + "…";
		}
		title_name.setText(name);
		tv_address.setText(info.getAddress());

		String kw_p, fw_p, hj_p;

		// Ratings show only when ispoint is "1"; each score text is parsed as a float, so a value
		// that is not a number throws out of setinfo and leaves the rest of the page unfilled.
		if ("1".equals(info.getIspoint())) {
			shopinfo_pfdiv.setVisibility(View.VISIBLE);

			kw_p = info.getPerconsum_point();

			fw_p = info.getService_point();

			hj_p = info.getEnvironment_point();

			float kw2 = Float.parseFloat(kw_p);
			float fw2 = Float.parseFloat(fw_p);
			float hj2 = Float.parseFloat(hj_p);

			tv_allpf.setText(kw2 + "");

			tv_kwtit.setText("(" + info.getKwstr() + ")");
			tv_fwtit.setText("(" + info.getSstr() + ")");
			tv_hjtit.setText("(" + info.getEstr() + ")");
			// A score of exactly 10 shows "10" instead of the float text "10.0"; other scores
			// print as Java floats such as "8.0" or "8.5".
			if (kw2 == 10) {
				tv_kw.setText("10");
			} else {
				tv_kw.setText(kw2 + "");
			}
			if (fw2 == 10) {
				tv_fw.setText("10");
			} else {
				tv_fw.setText(fw2 + "");
			}
			if (hj2 == 10) {
				tv_hj.setText("10");
			} else {
				tv_hj.setText(hj2 + "");
			}

			// Each bar's width is its score as a fraction of 10 of jd_kw's measured width: a width
			// of 400 and a score of 7.5 give 400 * 7.5 / 10 = 300.
			int width = jd_kw.getMeasuredWidth();

			LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) jd_kw
					.getLayoutParams();
			linearParams1.width = (int) (width * kw2) / 10;
			jd_kw.setLayoutParams(linearParams1);

			LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) jd_fw
					.getLayoutParams();
			linearParams2.width = (int) (width * fw2) / 10;
			jd_fw.setLayoutParams(linearParams2);

			LinearLayout.LayoutParams linearParams3 = (LinearLayout.LayoutParams) jd_hj
					.getLayoutParams();
			linearParams3.width = (int) (width * hj2) / 10;
			jd_hj.setLayoutParams(linearParams3);
		} else {
			shopinfo_pfdiv.setVisibility(View.GONE);
		}

		// Null, empty, "Null" and "null" all mean no description; the shop name then becomes the
		// share text held in info_desc.
		String kw = info.getComplextxt();
		if ((kw == null || "".equals(kw)) || "Null".equals(kw) || "null".equals(kw)) {
			shopinfo_tdp.setVisibility(View.GONE);
			info_desc = info.getShopname();
		} else {
			shopinfo_tdp.setVisibility(View.VISIBLE);
			
			// Longer texts are cut to 110 characters and a read-more suffix is added.
			if (kw.length() > 110) {
				kw = kw.substring(0, 110);

				kw += "…(点击查看全文)";

			}

			// info_desc is static and read by showShare as title, text and comment.
			info_desc = kw;

			tv_kwtxt.setText(kw);

			// After the cut the text is 110 characters plus the suffix, so this test holds exactly
			// when the text was shortened, and only then does a tap open the full text.
			if (kw.length() > 110) {
				LinearLayout ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
				ll_comment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 获取Window管理器
						WindowManager m = getWindowManager();
						// 获取手机屏幕的分辨率
						Display d = m.getDefaultDisplay();
						// Full-text dialog at wrap-content width and 70% of the screen height,
						// showing complextxt rather than the shortened copy.
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								(int) (d.getHeight() * 0.7));
						sd = new ShopinfoDetailDialog(ctx,
								R.style.commondialog,
								"美食团评论详情", info.getComplextxt()+ "",
								new ShopinfoDetailDialog.CommonDialogListener() {
									@Override
									public void onClick(View view) {
										sd.dismiss();
									}
								}, params);
						sd.show();
					}
				});
			}
		}
		// Tab labels carry the counts from the shop record, e.g. 好评(12).
		radio_button0.setText("评价(" + info.getAll() + ")");
		radio_button1.setText("好评(" + info.getHigh() + ")");	
		radio_button2.setText("中评(" + info.getMid() + ")");
		radio_button3.setText("差评(" + info.getLow() + ")");

		// info_image, static like info_desc, is the picture showShare attaches.
		try {
			mImageFetcher.loadImage(info.getMainpic(), shopimg);
			info_image = info.getMainpic();
		} catch (Exception e) {
		}

		if (!"null".equals(info.getShopstyle())) {
			tv_type.setText(info.getShopstyle());
		} else {
			tv_type.setText("");
		}

		// With no average-spend label, a random entry of the jg resource array is shown instead.
		String xiaofei = info.getAveragename();
		if ((xiaofei == null || "".equals(xiaofei)) || "Null".equals(xiaofei) || "null".equals(xiaofei)) {
			xiaofei = getmathbyarray(jgs);
		}
		tv_xiaofei.setText(xiaofei);

		// The taste and environment previews load only when the url is neither null, empty, "Null"
		// nor "null"; their counts come from the record.
		if (info.getKwimg() != null && !"".equals(info.getKwimg()) && !"Null".equals(info.getKwimg())&& !"null".equals(info.getKwimg())) {
			mImageFetcher.loadImage(info.getKwimg(), shopinfo_imgkw);
			kw_picnum.setText(info.getKwimgs() + "张");
		}

		if (info.getHjimg() != null && !"".equals(info.getHjimg()) && !"Null".equals(info.getHjimg())&&!"null".equals(info.getHjimg())) {
			mImageFetcher.loadImage(info.getHjimg(), shopinfo_imghj);
			hj_picnum.setText(info.getHjimgs() + "张");
		}

		// Phones are split on "、"; an empty or "null" field leaves tels as it was.
		String telstr = info.getTel();

		if (!StringUtil.isNullOrEmpty(telstr) && !"null".equals(telstr)) {
			tels = telstr.split("、");
		}

		// Error and loading areas are hidden and the content shown, the same state loaddata set
		// before the request.
		shopinfo_diverror.setVisibility(View.GONE);
		shopinfo_divload.setVisibility(View.GONE);
		shopinfo_divinfo.setVisibility(View.VISIBLE);

		if (dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
		}
		issuccess = 1;
	}

	/**
	 * Hides the photo and like buttons, shows the error view, whose tap retries, and closes the
	 * load dialog.
	 */
	public void setinfoerror() {
		title_btn_photo.setVisibility(View.GONE);
		title_btn_like.setVisibility(View.GONE);
		title_name.setText("加载数据失败");
		shopinfo_diverror.setVisibility(View.VISIBLE);
		shopinfo_divload.setVisibility(View.GONE);
		shopinfo_divinfo.setVisibility(View.GONE);

		if (dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
		}

	}

	/**
	 * Fetches the next page for the current tab: shows that tab's loader, then on a worker raises
	 * the tab's page counter and requests that page with tab as the filter; results go through
	 * pl_all_list and handler case 1 to addview.
	 */
	private void adddata() {
		switch (tab) {
		case 1:
			shopinfo_error1.setVisibility(View.GONE);
			shopinfo_getmore1.setVisibility(View.GONE);
			shopinfo_loading1.setVisibility(View.VISIBLE);
			break;
		case 2:
			shopinfo_error2.setVisibility(View.GONE);
			shopinfo_getmore2.setVisibility(View.GONE);
			shopinfo_loading2.setVisibility(View.VISIBLE);
			break;
		case 3:
			shopinfo_error3.setVisibility(View.GONE);
			shopinfo_getmore3.setVisibility(View.GONE);
			shopinfo_loading3.setVisibility(View.VISIBLE);
			break;
		case 4:
			shopinfo_error4.setVisibility(View.GONE);
			shopinfo_getmore4.setVisibility(View.GONE);
			shopinfo_loading4.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// tab is read when the worker runs, so the page counter raised is the one for the tab
		// selected at that moment.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					switch (tab) {
					case 1:
						p1++;
						pl_all_list = op_comment.getcommentbyshopid(info
								.getShopid() + "", pagesize, p1, tab);
						break;
					case 2:
						p2++;
						pl_all_list = op_comment.getcommentbyshopid(info
								.getShopid() + "", pagesize, p2, tab);
						break;
					case 3:
						p3++;
						pl_all_list = op_comment.getcommentbyshopid(info
								.getShopid() + "", pagesize, p3, tab);
						break;
					case 4:
						p4++;
						pl_all_list = op_comment.getcommentbyshopid(info
								.getShopid() + "", pagesize, p4, tab);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					pl_all_list = null;
				}
				// A failed or null page undoes the increment: p1 at 2 after a failure returns to
				// 1, so the next tap asks for page 2 again.
				if (pl_all_list == null) {
					if (tab == 1) p1--; else if (tab == 2) p2--; else if (tab == 3) p3--; else if (tab == 4) p4--;
				}
				Message m = new Message();
				m.what = 1;
				myMessageHandler.sendMessage(m);
			}
		}).start();
	}

	/**
	 * Downloads an image on the calling thread with blocking reads, so it must run off the main
	 * thread; the finished bitmap is posted to the view through handler.
	 */
	private void setimg(String u, final ImageView img) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(u);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.connect();
			connection.getContentLength();
			inputStream = connection.getInputStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			while (true) {
				int len = inputStream.read(buf);
				if (len == -1) {
					break;
				}
				outputStream.write(buf, 0, len);
			}

			// First pass reads only the size; inSampleSize is height / 200, at least 1, so a
			// 900-pixel-high image gives 4 and a 150-pixel one gives 1. The decoder may round this
			// down to a power of two.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0,
					outputStream.toByteArray().length, options);

			options.inJustDecodeBounds = false;
			int h = options.outHeight;
			int be = (int) (h / (float) 200);
			if (be <= 0)
				be = 1;
			options.inSampleSize = be;

			Bitmap bitmap1 = BitmapFactory.decodeByteArray(
					outputStream.toByteArray(), 0, outputStream.toByteArray().length,
					options);
			inputStream.close();
			final Bitmap b = bitmap1;

			// handler.post runs the Runnable on the main thread, where setting a view's bitmap is
			// allowed; handleMessage is not involved.
			handler.post(new Runnable() {
				@Override
				public void run() {
					img.setImageBitmap(b);
				}
			});

		} catch (Exception e) {

		} finally {
			// Closes the stream and drops the connection on every path, including after an
			// exception.
			if (inputStream != null) try { inputStream.close(); } catch (Exception ce) {}
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Renders pl_all_list into the current tab: hides the loader, shows the error row for a null
	 * or empty page, clears the container on page one, builds one row per review, then updates the
	 * page total and load-more state.
	 */
	private void addview() {
		switch (tab) {
		case 1:
			shopinfo_getmore1.setVisibility(View.GONE);
			shopinfo_loading1.setVisibility(View.GONE);
			shopinfo_error1.setVisibility(View.GONE);
			break;
		case 2:
			shopinfo_getmore2.setVisibility(View.GONE);
			shopinfo_loading2.setVisibility(View.GONE);
			shopinfo_error2.setVisibility(View.GONE);
			break;
		case 3:
			shopinfo_getmore3.setVisibility(View.GONE);
			shopinfo_loading3.setVisibility(View.GONE);
			shopinfo_error3.setVisibility(View.GONE);
			break;
		case 4:
			shopinfo_getmore4.setVisibility(View.GONE);
			shopinfo_loading4.setVisibility(View.GONE);
			shopinfo_error4.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Failed and empty pages return here before the page-state update, so ps and the load-more
		// row keep their earlier state.
		if (pl_all_list == null || pl_all_list.size() == 0) {
			switch (tab) {
			case 1:
				shopinfo_error1.setVisibility(View.VISIBLE);
				break;
			case 2:
				shopinfo_error2.setVisibility(View.VISIBLE);
				break;
			case 3:
				shopinfo_error3.setVisibility(View.VISIBLE);
				break;
			case 4:
				shopinfo_error4.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			return;
		}
		// Page one replaces the container's rows so a reload does not stack duplicates; later
		// pages append.
		switch (tab) {
		case 1:
			if (p1 == 1)
				shopinfo_dpmain_all.removeAllViews();
			break;
		case 2:
			if (p2 == 1)
				shopinfo_dpmain_good.removeAllViews();
			break;
		case 3:
			if (p3 == 1)
				shopinfo_dpmain_zd.removeAllViews();
			break;
		case 4:
			if (p4 == 1)
				shopinfo_dpmain_bad.removeAllViews();
			break;
		default:
			break;
		}
		for (int i = 0; i < pl_all_list.size(); i++) {
			final ShopComment info = pl_all_list.get(i);
			// Datasource "2" reviews get the full row with likes, replies, pictures and delete;
			// other sources get a plain row that may carry a section header.
			if ("2".equals(info.getDatasource())) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.shopinfo_lv_item, null);
				RelativeLayout dp_userpicdiv = (RelativeLayout) view
						.findViewById(R.id.dp_userpicdiv);

				// 包裹评论和点赞
				LinearLayout lin_gopl = (LinearLayout) view
						.findViewById(R.id.lin_gopl);
				final LinearLayout shopinfo_lvitem_tx = (LinearLayout) view
						.findViewById(R.id.shopinfo_lvitem_tx);
				final ScaleImageView dp_userpic = (ScaleImageView) view
						.findViewById(R.id.dp_userpic);
				LinearLayout lv_dptype = (LinearLayout) view
						.findViewById(R.id.lv_dptype);
				final LinearLayout lv_txttype = (LinearLayout) view
						.findViewById(R.id.lv_txttype);
				ImageView dp_dengji = (ImageView) view
						.findViewById(R.id.dp_dengji);
				ImageView loopdingimg = (ImageView) view
						.findViewById(R.id.loopdingimg);

				// 点赞
				final TextView txtzan = (TextView) view.findViewById(R.id.txtzan);
				txtzan.setText(info.getGood());
				LinearLayout zan = (LinearLayout) view.findViewById(R.id.zan);
				// Like: requires a stored user id, then posts the review id with the current
				// position through an async client with a 12000 ms timeout; its callbacks arrive
				// on the main thread, so they can update txtzan directly.
				zan.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						u_userid = sharedu
								.loadStringSharedPreference("userid");
						if (StringUtil.isNullOrEmpty(u_userid)) {
							noLogin();
						} else {
							AsyncHttpClient client = new AsyncHttpClient();
							client.setTimeout(12000);
							String url = "http://203.0.113.10/api/msg/good.php";
							RequestParams params = new RequestParams();
							params.put("userid", u_userid);
							params.put("type", "1");
							params.put("lat", lat+"");
							params.put("lng", lng+"");
							params.put("commentid", info.getId());
							client.post(ServerAddress.route(url), params,
									new JsonHttpResponseHandler() {
										@Override
										public void onFailure(
												Throwable throwable,
												JSONObject errorResponse) {
											super.onFailure(throwable,
													errorResponse);
											basetoast("提交失败,请检查网络是否连接");
										}
		
										@Override
										public void onSuccess(int statusCode,
												JSONObject response) {
											super.onSuccess(statusCode,
													response);
											try {
												String error_code = response
														.isNull("error_code") ? ""
														: response
																.getString("error_code");
												String error = response
														.isNull("error") ? ""
														: response
																.getString("error");
												// No error_code and state "true" shows the stored
												// good count plus one; code "100003" means the user
												// liked it before; any other code shows the server's
												// error text.
												if ("".equals(error_code)) {
													String state = response
															.getString("state");
													if ("true".equals(state)) {
														txtzan.setText((Integer
																.parseInt(info
																		.getGood()) + 1)
																+ "");

													} else {
														basetoast("提交失败,请检查网络是否连接");
													}
												} else if ("100003"
														.equals(error_code)) {
													basetoast("您已赞过");
												} else {
													basetoast(error);
												}
											} catch (JSONException e) {
												e.printStackTrace();
												basetoast("提交失败,请联系管理员");
											}
										}
									});
						}
					}
				});
				final LinearLayout shopinfo_lv_bj = (LinearLayout) view
						.findViewById(R.id.shopinfo_lv_bj);

				final TextView delpl = (TextView) view.findViewById(R.id.delpl);

				// Delete is offered only when the stored user id equals the review author's id as
				// text.
				if (!StringUtil.isNullOrEmpty(u_userid) && u_userid.equals(info.getUserid()+ "")) {
					delpl.setVisibility(View.VISIBLE);
				}
				System.out.println(u_userid + "," + info.getUserid());
				delpl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String content = "是否删除选中的评论";
						// On confirm a worker deletes the review and posts 18 with this row's
						// outer layout so the handler can hide it, or 19 on failure; cancel only
						// closes the dialog.
						vd = new VersionDialog(ctx, R.style.commondialog,
								"提示", content,
								new VersionDialog.CommonDialogListener() {
									@Override
									public void onClick(View view) {
										switch (view.getId()) {
										case R.id.dialog_ok:
											Thread thread = new Thread(
													new Runnable() {
														@Override
														public void run() {
															String result = op_comment
																	.comment_delete(
																			Integer.parseInt(u_userid),
																			info.getId());

															String state = result;

															System.out
																	.println("result->"
																			+ result);
															// comment_delete's result is used as the state text,
															// so only the exact text "true" counts as deleted.
															if (state.equals("true")) {
																Message message = Message
																		.obtain();
																message.what = 18;
																message.obj = shopinfo_lv_bj;
																myMessageHandler
																		.sendMessage(message);
															} else {
																Message message = Message
																		.obtain();
																message.what = 19;
																myMessageHandler
																		.sendMessage(message);
															}
														}
													});
											thread.start();
											break;
										case R.id.dialog_cancel:
											vd.dismiss();
											break;
										}
									}
								});
						vd.show();
					}
				});
				TextView lv_dppoint = (TextView) view
						.findViewById(R.id.lv_dppoint);
				TextView export_rank = (TextView) view
						.findViewById(R.id.export_rank);
				TextView dp_name = (TextView) view
						.findViewById(R.id.dp_name);
				TextView dp_content = (TextView) view
						.findViewById(R.id.dp_content);
				mImageFetcher.loadImage(info.getUserpic(), dp_userpic);
				// 回复
				List<ShopComment> list_twopl = new ArrayList<ShopComment>();
				// Replies come from the JSON array in pltwos; a parse error keeps the replies read
				// so far.
				try {
					System.out.println(info.getImgstrs() + "");
					JSONArray jsonArray2 = new JSONArray(info.getPltwos()+ "");
					System.out.println("jsonArray2--->"+ jsonArray2);

					if (jsonArray2.length() > 0) {
						for (int j = 0; j < jsonArray2.length(); j++) {
							JSONObject ob = jsonArray2.getJSONObject(j);
							ShopComment p = new ShopComment();
							String mobile = ob.getString("mobile");
							String username = ob.isNull("username") ? ""
									: ob.getString("username");
							p.setUsername(username);
							// Numbers other than the user's own are masked: an 11-digit one keeps
							// digits 1 to 3 and 8 to 11 with four stars between, and any other
							// length shows the anonymous label.
							if (!u_userphone.equals(mobile)) {
								if (mobile.length() == 11) {
									mobile = mobile.substring(0, 3) + "****"
											+ mobile.substring(7, 11);
								} else {
									mobile = "匿名";
								}
							}

							p.setMobile(mobile);

							p.setContent(ob.getString("content"));
							list_twopl.add(p);
						}
					}
				} catch (Exception e) {
				}

				final TextView looppltxt = (TextView) view
						.findViewById(R.id.looppltxt);
				ImageView loopplimg = (ImageView) view
						.findViewById(R.id.loopplimg);

				final LinearLayout lookpldiv = (LinearLayout) view
						.findViewById(R.id.lookpldiv);
				final TextView hiddenpldiv = (TextView) view
						.findViewById(R.id.hiddenpldiv);

				LinearLayout layout = (LinearLayout) view
						.findViewById(R.id.lookpl);

				// Expert reviews (dptype 1) show a badge for userlevel "1" to "5", with level 1 as
				// the fallback; other reviews get the second badge style unless the author id is
				// "-1".
				if (info.getDptype() == 1) {
					if ("1".equals(info.getUserlevel())) {
						dp_dengji.setImageResource(R.drawable.new_shoppl2_1);
					} else if ("2".equals(info.getUserlevel())) {
						dp_dengji.setImageResource(R.drawable.new_shoppl2_2);
					} else if ("3".equals(info.getUserlevel())) {
						dp_dengji.setImageResource(R.drawable.new_shoppl2_3);
					} else if ("4".equals(info.getUserlevel())) {
						dp_dengji.setImageResource(R.drawable.new_shoppl2_4);
					} else if ("5".equals(info.getUserlevel())) {
						dp_dengji.setImageResource(R.drawable.new_shoppl2_5);
					} else {
						dp_dengji.setImageResource(R.drawable.new_shoppl2_1);
					}
					dp_userpicdiv
							.setBackgroundResource(R.drawable.new_shoppl1);
				} else if (!"-1".equals(info.getUserid())) {
					dp_dengji.setImageResource(R.drawable.new_shoppl5_1);
					dp_userpicdiv
							.setBackgroundResource(R.drawable.new_shoppl5);
				}
				// The reply count shows how many entries were parsed, 0 when none.
				if (list_twopl != null && list_twopl.size() > 0) {
					looppltxt.setText(list_twopl.size() + "");
				} else {
					looppltxt.setText("0");
				}

				// The comments area opens the review's comment screen with the review passed as a
				// serialized object and the current title.
				lin_gopl.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ctx, shopinfo_comment.class);
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("comment", info);
						i.putExtra("title", title_name.getText());
						i.putExtras(mBundle);
						startActivity(i);
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}
				});

				// Hides this review's reply list and the hide link itself.
				hiddenpldiv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						lookpldiv.setVisibility(View.GONE);
						hiddenpldiv.setVisibility(View.GONE);
					}
				});

				// One line per reply: name in colour, then the text; a reply without a username
				// shows its masked mobile.
				for (int j = 0; j < list_twopl.size(); j++) {
					View view2 = LayoutInflater.from(this).inflate(R.layout.shoinfo_lv_twopl, null);
					TextView tpltxt = (TextView) view2.findViewById(R.id.txt);
					String strname;
					if (StringUtil.isNullOrEmpty(list_twopl.get(j).getUsername())) {
						strname = list_twopl.get(j).getMobile();
					} else {
						strname = list_twopl.get(j).getUsername();
					}
					tpltxt.setText(Html.fromHtml("<font color=\"#1F74AA\">"
							+ strname + "</font>:"
							+ list_twopl.get(j).getContent()));
					lookpldiv.addView(view2);
				}

				// 美食、环境图片
				List<PictureInfo> list = new ArrayList<PictureInfo>();
				List<PictureInfo> list_en = new ArrayList<PictureInfo>();
				List<PictureInfo> list_nm = new ArrayList<PictureInfo>();

				// Pictures come from the JSON array in imgstrs; a parse error keeps what was
				// sorted so far.
				try {
					System.out.println(info.getImgstrs() + "");
					JSONArray jsonArray2 = new JSONArray(info.getImgstrs()+ "");
					System.out.println("jsonArray2--->"+ jsonArray2);

					if (jsonArray2.length() > 0) {
						for (int j = 0; j < jsonArray2.length(); j++) {
							JSONObject ob = jsonArray2.getJSONObject(j);

							PictureInfo p = new PictureInfo();
							p.setImagePath(ob.getString("mainpic"));
							p.setName(ob.getString("title"));
							p.setIntroduce(ob.getString("description"));

							// Author id "-1" puts every picture in list_nm, shown as mixed;
							// otherwise imgtype "1" goes to environment and any other type to
							// food.
							if ("-1".equals(info.getUserid())) {
								list_nm.add(p);
							} else {
								if ("1".equals(ob.getString("imgtype"))) {
									list_en.add(p);
								} else if ("2".equals(ob.getString("imgtype"))) {
									list.add(p);
								} else {
									list.add(p);
								}
							}
						}
					}
				} catch (Exception e) {
				}

				// 美食图片
				RelativeLayout rl_picture_food = (RelativeLayout) view
						.findViewById(R.id.rl_picture_food);
				// Opens the pager on the food list from position 0; the taste type is added only
				// for authors other than "-1".
				rl_picture_food.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx, ImagePagerActivity.class);
						intent.putExtra("list", (java.io.Serializable) list);
						intent.putExtra("shopname", shopinfo.this.info.getShopname()); // the shop's name, not the review's
						if (!"-1".equals(info.getUserid())) {
							intent.putExtra("type", "taste");
						}
						intent.putExtra("currentPosition", 0);
						ctx.startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}
				});

				// 环境图片
				RelativeLayout rl_picture_env = (RelativeLayout) view
						.findViewById(R.id.rl_picture_env);
				rl_picture_env.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx, ImagePagerActivity.class);
						intent.putExtra("list", (java.io.Serializable) list_en);
						intent.putExtra("shopname", shopinfo.this.info.getShopname());
						intent.putExtra("type", "env");
						intent.putExtra("currentPosition", 0);
						ctx.startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}
				});
				ScaleImageView picture_env = (ScaleImageView) view
						.findViewById(R.id.picture_env);
				ScaleImageView picture_food = (ScaleImageView) view
						.findViewById(R.id.picture_food);

				TextView picture_env_num = (TextView) view
						.findViewById(R.id.picture_env_num);
				TextView picture_food_num = (TextView) view
						.findViewById(R.id.picture_food_num);
				// Each tile appears only when its list has pictures, showing the first picture and
				// the count.
				if ("-1".equals(info.getUserid() + "")) {
					if (list_nm.size() > 0) {
						rl_picture_food.setVisibility(View.VISIBLE);
						mImageFetcher.loadImage(list_nm.get(0).getImagePath() + "",picture_food);
						picture_food_num.setText("综合(" + list_nm.size()+ "张)");
					}
				} else {
					if (list.size() > 0) {
						rl_picture_food.setVisibility(View.VISIBLE);
						mImageFetcher.loadImage(list.get(0).getImagePath()+ "", picture_food);
						picture_food_num.setText("美食(" + list.size() + "张)");
					}
					if (list_en.size() > 0) {
						rl_picture_env.setVisibility(View.VISIBLE);
						mImageFetcher.loadImage(list_en.get(0)
								.getImagePath() + "", picture_env);
						picture_env_num.setText("环境(" + list_en.size() + "张)");
					}
				}

				// 评论
				String mobile = info.getMobile();
				// Same masking as replies, without the own-number exception: 11 digits show the
				// first 3 and last 4, other lengths the anonymous label.
				if (mobile.length() == 11) {
					mobile = mobile.substring(0, 3) + "****"+ mobile.substring(7, 11);
				} else {
					mobile = "匿名";
				}

				// The name shows when present, otherwise the masked mobile, followed by a colon.
				if (info.getUsername() == null || info.getUsername().length() == 0) {
					dp_name.setText(mobile + ":");
				} else {
					dp_name.setText(info.getUsername() + ":");
				}
				if (info.getDptype() == 1) {
					float tasteScore = info.getT();
					float environmentScore = info.getE();
					float serviceScore = info.getS();
					// Expert reviews show the highest of the three scores: taste 8, environment 9
					// and service 7 give 9.0.
					float point = tasteScore > environmentScore ? tasteScore: environmentScore;
					point = point < serviceScore ? serviceScore : point;
					int start = (point + "").indexOf(".");
					if ("0".equals((point + "").substring(start + 1,start + 2))) {
						lv_dppoint.setText(point + "");
					} else {
						lv_dppoint.setText(point + "");
					}
					lv_dptype.setBackgroundResource(R.drawable.shopinfo_new_ico1);

					if (!"-1".equals(info.getUserid())) {
						// Avatar opens the critic page for this author, except for author "-1".
						shopinfo_lvitem_tx.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent();
								i.setClass(ctx,	CriticInfoActivity.class);
								i.putExtra("userid", info.getUserid()+"");
								i.putExtra("img", info.getUserpic());
								System.out.println(info.getUserpic());
								startActivity(i);
								overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
							}
						});
					}
				} else {
					// sal 0 shows good, 1 middling, and any other value bad.
					if (info.getSal() == 0) {
						lv_dppoint.setText("好评");
					} else if (info.getSal() == 1) {
						lv_dppoint.setText("中评");
					} else {
						lv_dppoint.setText("差评");
					}
					lv_dptype.setBackgroundResource(R.drawable.shopinfo_new_ico2);

					// User profile opens only for a real author: id not empty, "-1" or "0", and
					// name not the anonymous label.
					if (!StringUtil.isNullOrEmpty(info.getUserid()+ "")&& !"-1".equals(info.getUserid())
							&& !"0".equals(info.getUserid())
							&& !"匿名".equals(info.getUsername())) {
						shopinfo_lvitem_tx.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(ctx, UserInfo.class);
								i.putExtra("uid", info.getUserid()+"");
								System.out.println("uid->" + info.getUserid());
								startActivity(i);
								overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
							}
						});
					}
				}
				dp_content.setText(info.getContent());
				if (!threadPool.isShutdown())
				threadPool.submit(new Runnable() {
					@Override
					public void run() {
					}
				});

				// Alternating colours by index within this page; rows restart at 0 each page, so
				// with 20 rows page one ends on 19, odd, and page two starts on 0, even, keeping
				// the alternation.
				if (i % 2 == 0) {
					Resources resource = (Resources) getBaseContext()
							.getResources();
					ColorStateList csl = (ColorStateList) resource
							.getColorStateList(R.color.pl_txt1);// 将字体变色

					looppltxt.setTextColor(csl);
					txtzan.setTextColor(csl);

					loopdingimg.setImageResource(R.drawable.new_ding1);
					loopplimg.setImageResource(R.drawable.new_shopinfo_pl1);

					shopinfo_lv_bj.setBackgroundDrawable(ctx.getResources()
							.getDrawable(R.drawable.shopinfo_layoutbg2h));

					lv_txttype
							.setBackgroundResource(R.drawable.shopinfo_new_ico3);
				} else {
					looppltxt.setTextColor(getResources().getColor(
							R.color.pl_txt2));
					loopplimg.setImageResource(R.drawable.new_shopinfo_pl2);

					txtzan.setTextColor(getResources().getColor(R.color.pl_txt2));
					loopdingimg.setImageResource(R.drawable.new_ding2);

					shopinfo_lv_bj
							.setBackgroundDrawable(ctx.getResources()
									.getDrawable(R.drawable.shopinfo_layoutbg2));

					lv_txttype
							.setBackgroundResource(R.drawable.shopinfo_new_ico4);
				}

				// The finished row joins the current tab's container.
				switch (tab) {
				case 1:
					shopinfo_dpmain_all.addView(view);
					break;
				case 2:
					shopinfo_dpmain_good.addView(view);
					break;
				case 3:
					shopinfo_dpmain_zd.addView(view);
					break;
				case 4:
					shopinfo_dpmain_bad.addView(view);
					break;
				default:
					break;
				}

			} else {
				// Plain row for other sources; it is added to the current tab's container the same
				// way as full rows.
				View view = LayoutInflater.from(this).inflate(R.layout.shopinfo_lv_item2, null);
				RelativeLayout lvhead = (RelativeLayout) view.findViewById(R.id.lvhead);
				TextView lvheadtxt = (TextView) view.findViewById(R.id.lvheadtxt);

				// The first review from source "0" and the first from "1" each carry a one-line
				// header naming where they came from.
				if ("0".equals(info.getDatasource()) && dianpingHeadShown == 0) {
					dianpingHeadShown = 1;
					lvhead.setVisibility(View.VISIBLE);
					lvheadtxt.setText("以下评论来自大众点评网");
				}
				if ("1".equals(info.getDatasource()) && weiboHeadShown == 0) {
					weiboHeadShown = 1;
					lvhead.setVisibility(View.VISIBLE);
					lvheadtxt.setText("以下评论来自腾讯微博");
				}
				TextView dp_name = (TextView) view.findViewById(R.id.dp_name);
				String mobile = info.getMobile();
				if (mobile.length() == 11) {
					mobile = mobile.substring(0, 3) + "****"+ mobile.substring(7, 11);
				} else {
					mobile = "匿名";
				}
				if (info.getUsername() == null || info.getUsername().length() == 0) {
					dp_name.setText(mobile + ":");
				} else {
					dp_name.setText(info.getUsername() + ":");
				}
				TextView dp_content = (TextView) view.findViewById(R.id.dp_content);
				dp_content.setText(info.getContent());
				(tab == 2 ? shopinfo_dpmain_good : tab == 3 ? shopinfo_dpmain_zd : tab == 4 ? shopinfo_dpmain_bad : shopinfo_dpmain_all).addView(view);
				ScaleImageView dp_userpic = (ScaleImageView) view.findViewById(R.id.dp_userpic);
				mImageFetcher.loadImage(info.getUserpic(), dp_userpic);
			}
		}

		// Page totals round up: count1 45 with pagesize 20 gives 2 plus 1 for the remainder 5, so
		// ps1 is 3. When p1 reaches ps1 the tab is marked finished (2) with a toast beyond page
		// one; otherwise the load-more row returns and the flag goes back to 0.
		switch (tab) {

		case 1:
			ps1 = count1 / pagesize;
			if (count1 % pagesize > 0) {
				ps1++;
			}
			if (p1 >= ps1 && p1 > 0) {
				if (p1 > 1)
					ToastUtil.toastShort(ctx, "数据已加载完!");
				isgetdate1 = 2;
			} else {
				shopinfo_getmore1.setVisibility(View.VISIBLE);
				isgetdate1 = 0;
			}
			break;
		// Same rule for tab 2; a count of 0 gives ps2 0, so the first page already marks the tab
		// finished.
		case 2:
			ps2 = count2 / pagesize;
			if (count2 % pagesize > 0) {
				ps2++;
			}
			if (p2 >= ps2 && p2 > 0) {
				if (p2 > 1)
					ToastUtil.toastShort(ctx, "数据已加载完!");
				isgetdate2 = 2;
			} else {
				shopinfo_getmore2.setVisibility(View.VISIBLE);
				isgetdate2 = 0;
			}
			break;
		// Same rule for tab 3.
		case 3:
			ps3 = count3 / pagesize;
			if (count3 % pagesize > 0) {
				ps3++;
			}
			if (p3 >= ps3 && p3 > 0) {
				if (p3 > 1)
					ToastUtil.toastShort(ctx, "数据已加载完!");
				isgetdate3 = 2;
			} else {
				shopinfo_getmore3.setVisibility(View.VISIBLE);
				isgetdate3 = 0;
			}
			break;
		// Same rule for tab 4.
		case 4:
			ps4 = count4 / pagesize;
			if (count4 % pagesize > 0) {
				ps4++;
			}
			if (p4 >= ps4 && p4 > 0) {
				if (p4 > 1)
					ToastUtil.toastShort(ctx, "数据已加载完!");
				isgetdate4 = 2;
			} else {
				shopinfo_getmore4.setVisibility(View.VISIBLE);
				isgetdate4 = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the chosen tab's list and load-more area and loads its first page only if that tab has
	 * never loaded (page counter 0); pages already loaded stay in their containers.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radio_button0:
				shopinfo_dpmain_all.setVisibility(View.VISIBLE);
				shopinfo_dpmain_good.setVisibility(View.GONE);
				shopinfo_dpmain_zd.setVisibility(View.GONE);
				shopinfo_dpmain_bad.setVisibility(View.GONE);
				shopinfo_morediv1.setVisibility(View.VISIBLE);
				shopinfo_morediv2.setVisibility(View.GONE);
				shopinfo_morediv3.setVisibility(View.GONE);
				shopinfo_morediv4.setVisibility(View.GONE);
				tab = 1;
				if (p1 == 0) {
					adddata();
				}
				break;
			case R.id.radio_button1:
				shopinfo_dpmain_all.setVisibility(View.GONE);
				shopinfo_dpmain_good.setVisibility(View.VISIBLE);
				shopinfo_dpmain_zd.setVisibility(View.GONE);
				shopinfo_dpmain_bad.setVisibility(View.GONE);
				shopinfo_morediv1.setVisibility(View.GONE);
				shopinfo_morediv2.setVisibility(View.VISIBLE);
				shopinfo_morediv3.setVisibility(View.GONE);
				shopinfo_morediv4.setVisibility(View.GONE);
				tab = 2;
				if (p2 == 0) {
					adddata();
				}
				break;
			case R.id.radio_button2:
				shopinfo_dpmain_all.setVisibility(View.GONE);
				shopinfo_dpmain_good.setVisibility(View.GONE);
				shopinfo_dpmain_zd.setVisibility(View.VISIBLE);
				shopinfo_dpmain_bad.setVisibility(View.GONE);
				shopinfo_morediv1.setVisibility(View.GONE);
				shopinfo_morediv2.setVisibility(View.GONE);
				shopinfo_morediv3.setVisibility(View.VISIBLE);
				shopinfo_morediv4.setVisibility(View.GONE);
				tab = 3;
				if (p3 == 0) {
					adddata();
				}
				break;
			case R.id.radio_button3:
				shopinfo_dpmain_all.setVisibility(View.GONE);
				shopinfo_dpmain_good.setVisibility(View.GONE);
				shopinfo_dpmain_zd.setVisibility(View.GONE);
				shopinfo_dpmain_bad.setVisibility(View.VISIBLE);
				shopinfo_morediv1.setVisibility(View.GONE);
				shopinfo_morediv2.setVisibility(View.GONE);
				shopinfo_morediv3.setVisibility(View.GONE);
				shopinfo_morediv4.setVisibility(View.VISIBLE);
				tab = 4;
				if (p4 == 0) {
					adddata();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Random element: Math.random() lies in [0, 1), so for four items 0.99 * 4 = 3.96 truncates to
	 * index 3; an empty array throws.
	 */
	private static String getmathbyarray(String[] arr) {
		int readomWordIndex = (int) (Math.random() * arr.length);
		return arr[readomWordIndex];
	}

	/**
	 * 获取当前位置与商家间的距离，单位米
	 * 
	 * @return
	 */
	public float getDistance() {
		// results[0] receives the distance in metres; the shop's latitude and longitude must parse
		// as doubles, and lat and lng stay 0 until a position is known.
		float[] results = new float[2];

		Location.distanceBetween(lat, lng, Double.parseDouble(info
				.getLatitude()), Double.parseDouble(info.getLongitude()),
				results);
		System.out.println("distance--->" + results[0]);
		return results[0];
	}

	/**
	 * Receives the first location fix and stops updates, so lat and lng keep the first reported
	 * position.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg2) {
			if (msg2.what == 1) { // 定位
				mAMapLocManager.removeUpdates(myLocationChanged);
			}
			super.handleMessage(msg2);
		}
	};

	LocationManagerProxy mAMapLocManager = null;

	MyLocationChanged myLocationChanged;

	/**
	 * Only the AMapLocation overload acts: it stores the coordinates and posts what 1 to handler,
	 * which removes this listener.
	 */
	class MyLocationChanged implements AMapLocationListener {
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onLocationChanged(Location location) {
		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
	
				Message msg = Message.obtain();
				msg.what = 1;
				if (handler != null) {
					handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Opens the friends panel as a popup starting at x, y and spanning the rest of the screen
	 * width; a worker fetches up to 10 friends' reviews (page 1) and posts 14 to fill the list or
	 * 15 on failure.
	 */
	public void showpopup(int x, int y) {
		layout = (LinearLayout) LayoutInflater.from(ctx).inflate(
				R.layout.shopinfo_dp, null);

		dp_sview = (ScrollView) layout.findViewById(R.id.dp_sview);
		dp_tishi = (TextView) layout.findViewById(R.id.dp_tishi);

		dp_tishi.setText("数据加载中……");

		shopinfo_btn_yf = (Button) layout.findViewById(R.id.shopinfo_btn_yf);
		shopinfo_btn_yf.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// friendstr ends with "|", so dropping its last character gives the touid list:
				// "5|8|" becomes "5|8".
				if (friendstr.length() < 1) {
					basetoast("请选择好友");
				} else {

					progressDialog = ProgressDialog.show(ctx, "", "正在提交..");
					String url = "http://203.0.113.10/api/msg/message_send.php";
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("fromuid", u_userid);
					param.put("title", "我们约饭吧.");
					param.put("content", "地址:" + info.getAddress());
					param.put("mainpic", info.getMainpic());
					param.put("address", info.getAddress());
					param.put("lat", info.getLatitude());
					param.put("lng", info.getLongitude());
					param.put("shopid", info.getShopid() + "");
					param.put("shopname", info.getShopname());
					param.put("touid", friendstr.substring(0,friendstr.length() - 1));
					// The request result is parsed by Gson into a string map; an error_code key
					// means failure with the server's error text, otherwise success, and the popup
					// closes after either.
					hru = new HttpRequestUtil(url, param, "POST",new HttpRequestInterface() {
								@Override
								public void requestSuccess(String result) {
									progressDialog.dismiss();
									System.out.println("result->" + result);
									GsonBuilder builder = new GsonBuilder();

									// Using Gson to parse raw string value to Map instance

									Gson gson = builder.create();

									HashMap<String, String> s = gson.fromJson(result,new TypeToken<HashMap<String, String>>() {}.getType());
									if (s.containsKey("error_code")) {
										ToastUtil.toastShort(ctx, "发送失败:"+ (String) s.get("error"));
									} else {
										ToastUtil.toastShort(ctx, "发送成功");
									}
									popupWindow.dismiss();
								}

								@Override
								public void requestFail() {
									progressDialog.dismiss();
									ToastUtil.toastShort(ctx, "发送失败");

								}
							});
					hru.execute("");
				}
			}
		});
		// The friends request runs off the main thread; friend_list is read only after message 14
		// arrives.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					friend_list = op_comment.getcommentbyfriend(
							info.getShopid() + "", u_userid, 10, 1);
					Message m = new Message();
					m.what = 14;
					myMessageHandler.sendMessage(m);
				} catch (Exception e) {
					Message m = new Message();
					m.what = 15;
					myMessageHandler.sendMessage(m);
				}
			}
		}).start();

		LinearLayout shopinfo_dp_goback = (LinearLayout) layout.findViewById(R.id.shopinfo_dp_goback);
		// Back link fades the dimmed backdrop out and closes the popup.
		shopinfo_dp_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation ani1 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.shopinfo_dp_bj_out);
				shopinfo_bj.setVisibility(View.GONE);
				shopinfo_bj.startAnimation(ani1);
				popupWindow.dismiss();
			}
		});
		// A background drawable, here transparent, is what lets the popup close on outside touches
		// on older platform versions.
		popupWindow = new PopupWindow(ctx);

		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		popupWindow.setBackgroundDrawable(cd);

		// Width is the screen minus x; listener_pj passes a fifth of the width, so on a 1080-pixel
		// screen x is 216 and the popup is 864 wide.
		popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth()- x);
		popupWindow.setHeight(getWindowManager().getDefaultDisplay().getHeight());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation((View) findViewById(R.id.shopinfo_main),Gravity.LEFT | Gravity.TOP, x, y);
		popupWindow.setAnimationStyle(R.style.shopinfo_dp_popup_animation);
		popupWindow.update();

		// Every way of closing the popup also fades the backdrop, including outside touches and
		// the back key.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Animation ani1 = AnimationUtils.loadAnimation(
						getApplicationContext(),
						R.anim.shopinfo_dp_bj_out);
				shopinfo_bj.setVisibility(View.GONE);
				shopinfo_bj.startAnimation(ani1);
			}
		});
	}

	/**
	 * On return to this screen, reloads from scratch only when isRestart is "2": all page counters
	 * and totals are reset and tab 1 is current again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("enter shopinfo restart");
		if (isRestart.equals("2")) {
			// 每次都回到初始化
			p1 = 0;
			p2 = 0;
			p3 = 0;
			p4 = 0;
			ps1 = 1;
			ps2 = 1;
			ps3 = 1;
			ps4 = 1;
			tab = 1;
			loaddata();
			isRestart = "1";
		}
	}

	/**
	 * Back key finishes with a slide-out animation and, when ists is 1, also starts the first
	 * activity; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			if (ists == 1) {
				Intent intent = new Intent(this, first.class);
				startActivity(intent);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Any touch on the overlay or cloud hides both and consumes the event.
	 */
	private class DismissTouch implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent event) {
			panel.setVisibility(View.GONE);
			cloud.setVisibility(View.GONE);
			return true;
		}
	}

	View panel;
	/**
	 * Handles the two items of choices: 0 opens login, flagged to finish after signing in; 1
	 * allows an anonymous comment only within 500 metres, judged from di.
	 */
	OnItemClickListener itemclicklistener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position == 0) {
				Intent intent = new Intent(ctx, UserLogin.class);
				intent.putExtra("finish", true);
				ctx.startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				items.dismiss();
			} else if (position == 1) {
				items.dismiss();
				if (di < 500) {
					Intent i = new Intent();
					i.setClass(ctx, shopinfo_userdp.class);
					i.putExtra("shopinfo", info);
					ctx.startActivity(i);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				} else {
					ToastUtil.toastShort(ctx, "你未进入该商家签到范围内！");
				}
			}
		}
	};
	/**
	 * Cancel action of the choices dialog.
	 */
	View.OnClickListener listener_showitems = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			items.dismiss();
		}
	};
	private ItemsDialog items;

	/**
	 * Friends panel: needs a loaded shop and a stored user id; the backdrop fades in, then the
	 * popup opens at the top of tv_title and a fifth of the screen width from the left.
	 */
	class listener_pj implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isstate == 0) {
				basetoast("数据加载中");
			} else {
				u_userid = sharedu.loadStringSharedPreference("userid");
				u_userphone = sharedu.loadStringSharedPreference("mobile");
				if (StringUtil.isNullOrEmpty(u_userid)
						|| u_userid.length() <= 0) {
					noLogin();
				} else {
					Animation ani1 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.shopinfo_dp_bj_in);
					shopinfo_bj.setVisibility(View.VISIBLE);
					shopinfo_bj.startAnimation(ani1);
					tv_title.getTop();
					int y = tv_title.getTop();
					int x = getWindowManager().getDefaultDisplay().getWidth() / 5;
					showpopup(x, y);
				}
			}
		}
	}

	/**
	 * Comment entry. With shop coordinates of 6 or more characters, the distance is measured
	 * first; no user id shows the login-or-anonymous choice, user type "0" checks sign-in status
	 * with the server, and a type ending in "1" opens the expert comment screen.
	 */
	class listener_gopl implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isstate == 0) {
				basetoast("数据加载中");
			} else {
				String userType = sp.loadStringSharedPreference("usertype");
				// 如果有坐标，按坐标判断，否则按userType判断
				if (!StringUtil.isNullOrEmpty(info.getLatitude())
						&& info.getLatitude().length() >= 6
						&& !StringUtil.isNullOrEmpty(info.getLongitude())
						&& info.getLongitude().length() >= 6) {
					di = getDistance();
					String userid = sp.loadStringSharedPreference("userid");
					if (StringUtil.isNullOrEmpty(userid)) {
						items = new ItemsDialog(ctx, R.style.commondialog,
								"请选择", choices, listener_showitems,
								itemclicklistener);
						items.show();
					} else if (userType.equals("0")) {
						// pd stays shown while the worker runs; case 1000 closes it, and the
						// request is made only while it is still showing.
						pd = ProgressDialog.show(ctx, null, "加载中");
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								String url = "http://203.0.113.10/api/comment/comment_select.php?shopid=" + info.getShopid()+ "&userid=" + userid;
								try {
									if (pd.isShowing()) {
										String result = httpclient.requestByGet(
												url, 8);
										JSONObject obj = new JSONObject(result);
											String res = obj.getString("return");

										Message message = Message.obtain();
										message.what = 1000;
										message.obj = res;
										myMessageHandler.sendMessage(message);
									}
								} catch (Exception e) {
									

									myMessageHandler.sendEmptyMessage(1001);
								}
							}
						});
						thread.start();

					} else if (userType.endsWith("1")) {

						Intent i = new Intent();
						i.setClass(ctx, shopinfo_zjdp.class);
						i.putExtra("shopinfo", info);
						ctx.startActivity(i);
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}
				} else {
					// Without coordinates: "1".endsWith(userType) is true for "1" and for the
					// empty text, and the empty case is excluded first, so only type "1" gets the
					// expert screen and everyone else the user screen.
					if (!StringUtil.isNullOrEmpty(userType)&& "1".endsWith(userType)) {

						Intent i = new Intent();
						i.setClass(ctx, shopinfo_zjdp.class);
						i.putExtra("shopinfo", info);
						ctx.startActivity(i);
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					} else {
						Intent i = new Intent();
						i.setClass(ctx, shopinfo_userdp.class);
						i.putExtra("shopinfo", info);
						ctx.startActivity(i);
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}
				}

			}
		}
	}

	/**
	 * Needs a loaded shop; lists the numbers from tels, and picking one opens the dialer with it
	 * filled in, without placing the call.
	 */
	class listener_gotel implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isstate == 0) {
				basetoast("数据加载中");
			} else {
				if (tels != null && tels.length > 0) {
					itemdialog = new ItemsDialog(ctx, R.style.commondialog,
							"选择号码", tels, onclick, new OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									String tel = tels[position];
									Intent intent = new Intent("android.intent.action.DIAL",
											Uri.parse("tel:" + tel));
									startActivity(intent);
									itemdialog.dismiss();
								}
							});
					itemdialog.show();

				} else {
					ToastUtil.toastShort(ctx, "暂无提供联系方式");
				}
			}
		}
	}

	/**
	 * Cancel action shared by the phone and photo dialogs, both stored in itemdialog.
	 */
	View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			itemdialog.dismiss();
		}
	};

	/** 商家地图 */
	class listener_goaddress implements View.OnClickListener {
		/**
		 * A latitude longer than 4 characters counts as having coordinates and opens the map
		 * screen with the shop record.
		 */
		@Override
		public void onClick(View v) {
			if (isstate == 0) {
				basetoast("数据加载中");
			} else {
				if (info.getLatitude().length() > 4) {
					Intent i = new Intent();
					i.putExtra("shopInfo", info);
					i.setClass(ctx, shopinfo_map.class);
					i.putExtra("isFinish", "true");
					startActivity(i);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				} else {
					basetoast("该商家没有提供坐标信息");
				}
			}
		}
	}

	/**
	 * Back button: same behaviour as the back key in onKeyDown.
	 */
	class listener_goback implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			if (ists == 1) {
				Intent intent = new Intent(shopinfo.this, first.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Photo source choice in camtype order: position 0 picks from the gallery with request code
	 * PHOTOZOOM, anything else starts the camera with PHOTOHRAPH.
	 */
	class listener_photo implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			itemdialog = new ItemsDialog(ctx, R.style.commondialog, "请选择",
					camtype, onclick, new OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							if (position == 0) {
								// 相册
								Intent intent = new Intent("android.intent.action.PICK",null);
								intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
								startActivityForResult(intent, PHOTOZOOM);
							} else {
								// 运行相机
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes its picture to download/temp.jpg under
								// external storage rather than returning it in the result.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"/download/temp.jpg")));
								startActivityForResult(intent, PHOTOHRAPH);
							}
							itemdialog.dismiss();
						}
					});
			itemdialog.show();
		}
	}

	/**
	 * The order here must match the positions tested in listener_photo.
	 */
	String[] camtype = { "相册", "拍照" };
	int choiseway = 0;

	/** 查看图片 **/
	class listener_piclook implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(ctx, ImagePagerActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * For the gosp row, no network (type "-1") shows a toast and stops; otherwise the case falls
	 * through into default, which adds the shop record and starts the player with the video url.
	 */
	class listener_goyh implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			
			switch (v.getId()) {
			case R.id.shopinfo_rlayout_gosp:
				if("-1".equals(NetworkUtil.getConnectedType(ctx))){
					basetoast("网络不给力");
					break;
				}else{
					i.putExtra("url", "http://203.0.113.20:9092/test/java.mp4");
					i.setClass(ctx, MediaPlayerUtil.class);
				}
			default:
				i.putExtra("shopInfo", info);
				startActivity(i);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			}
		}
	}

	String[] fws, pfs, kws, hjs, jgs, allpfs, kwstrs, fwstrs, hjstrs;

	/**
	 * Static share image and text set in setinfo and read by showShare; being static, they hold
	 * the last shop any instance loaded.
	 */
	public static String info_image;
	public static String info_desc;

	/**
	 * Stops and releases the location manager, ends the share SDK and shuts the thread pool before
	 * the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {

		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(myLocationChanged);
			mAMapLocManager.destory();
		}
		mAMapLocManager = null;
		ShareSDK.stopSDK(this);
		threadPool.shutdown();
		super.onDestroy();
	}

	/**
	 * Updates from the "lbs" provider with 1000 and 10 as the time and distance arguments; the
	 * first fix stops them again through handler.
	 */
	public void enableMyLocation() {
		mAMapLocManager.setGpsEnable(true);
		mAMapLocManager.requestLocationUpdates(
				"lbs", 1000, 10, myLocationChanged);
	}

	public void disableMyLocation() {
		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(myLocationChanged);
		}
	}

	// 友盟统计
	@Override
	public void onResume() {
		// Paired with onPause so the analytics agent records how long this screen is shown.
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 调用ShareSDK执行分享
	 * 
	 * @param silent
	 *            是否直接分享
	 * @param platform
	 *            要分享到的平台名称
	 */
	private void showShare(boolean silent, String platform, String str) {
		// Saves the shop id as fxshopid before sharing, then builds the share sheet from
		// info_desc, info_image, the shop's share link and the current coordinates.
		sharedu = new SharedPreferencesUtils(ctx, null);
		sharedu.saveSharedPreferences("fxshopid", sid);
		String fx_shopid = sharedu.loadStringSharedPreference("fxshopid");
		System.out.println("fx_shopid=>" + fx_shopid);
		final OnekeyShare oks = new OnekeyShare();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, "吞吃吞喝");
		oks.setAddress("");
		// 标题
		oks.setTitle(info_desc);
		// 标题链接
		oks.setTitleUrl("http://203.0.113.10/wx/web/wx_shopinfo.php?shopid="+ info.getShopid());
		// 分享文本
		oks.setText(info_desc);
		oks.setImageUrl(info_image);
		oks.setUrl("http://203.0.113.10/wx/web/wx_shopinfo.php?shopid="+ info.getShopid());

		oks.setComment(info_desc);
		// 网站名称
		oks.setSite("吞吃吞喝");
		// 网站地址
		oks.setSiteUrl("http://203.0.113.10/wx/web/wx_shopinfo.php?shopid="+ info.getShopid());
		oks.setVenueName("吞吃吞喝");
		oks.setVenueDescription("吞吃吞喝");
		// 设置纬度
		oks.setLatitude((float) lat);
		// 设置经度
		oks.setLongitude((float) lng);
		// 是否直接分享
		oks.setSilent(silent);
		// 指定分享平台
		if (platform != null) {
			// With no platform given, the sheet lets the user pick where to share.
			oks.setPlatform(platform);
		}
		oks.show(ctx);
	}
}
