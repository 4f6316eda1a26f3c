/*
 * Shows the details of one coupon loaded from the server, and lets the user give it to a friend,
 * share it, call or map the shop, and redeem it. onCreate calls def, which binds the views, reads
 * the intent extras and starts getdata. getdata fills the views and also fills fields such as
 * ownerid, yzcode, tels, smsbody and latitude that the click handlers read later. Redemption goes
 * straight to useryh when the screen was opened with from "qrcode_coupon". Otherwise it first
 * passes through the QR scanner and onActivityResult. The static isclose flag is reset in onCreate
 * and checked in onRestart to close the screen.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.location.LocationManagerProxy;
import com.geatdrink.qrcode.CaptureActivity;
import com.norsarel.common.DataUtil;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.models.ShopInfo;
import com.norsarel.user.userfriends;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.HttpRequestUtil.HttpRequestInterface;
import com.norsarel.util.ServerAddress;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.widget.ItemsDialog;
import com.norsarel.widget.ScaleImageView;
import com.norsarel.widget.VersionDialog;
import com.norsarel.widget.coupondialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class coupon_use extends BaseActivity {
	private String from;
	Context ctx;
	TextView title_name;
	/**
	 * These are filled from the intent extras in def. ownerid is replaced by the server's value in
	 * getdata only when the extra was null or empty; it is then sent as "logid" to the gift screen
	 * and as "ownerid" to the redemption request.
	 */
	String cpid = "",shopid = "",ownerid = "";
	private HttpRequestUtil hru;
	ScaleImageView shopimg;
	TextView coupon_title, coupon_content, coupon_time, coupon_text;
	TextView shop_name,shop_address;
	ProgressDialog dialog;
	ImageFetcher mImageFetcher;
	coupondialog sd;
	private String smsbody, fxbody;
	String tel;
	/**
	 * yzcode is the verification code returned by the server; a non-empty yzcode_jb from the
	 * intent overrides it in getdata.
	 */
	String yzcode,yzcode_jb;
	LinearLayout yz_lin;
	ItemsDialog items;
	TextView yz_txt;
	Button btn_btn,btn_txtn;
	LinearLayout btn_use,btn_tel,btn_address;
	ItemsDialog itemdialog;
	String[] tels;
	ImageButton title_btn_share;
	VersionDialog vdialog;
	TextView coupon_tit;
	private int state = 0;
	String shopname,yhstr;
	/**
	 * These stay 0.0 when no cached location exists; they are sent with the redemption request and
	 * attached to the share.
	 */
	double lat,lng;
	/**
	 * useshopid stays empty until a scan result fills it, so the direct qrcode_coupon path posts
	 * an empty shopid. latitude and longitude stay null until getdata succeeds.
	 */
	String useshopid = "",latitude,longitude,yxq;
	String id,userid,address;
	/**
	 * This is the request code passed to the scanner and matched in onActivityResult.
	 */
	int GET_CODE = 0;
	
	/**
	 * The flag is static, so it is shared by every instance of this screen and survives while
	 * another activity runs in front.
	 */
	public static String isclose = "0";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_use);
		isclose = "0"; // set by userfriends after a gift, for the screen it was given from only
		ShareSDK.initSDK(this);
		def();
	}
	/**
	 * Creates the progress dialog that useryh reuses, so useryh depends on this having run first.
	 * It also stores userid from shared preferences for useryh, then GETs the coupon and shop
	 * data. The dialog is dismissed in onFinish, which runs after both success and failure.
	 */
	private void getdata(){
		dialog = new ProgressDialog(ctx);
		dialog.setMessage("加载中");
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(12000);
		SharedPreferencesUtils spu = new SharedPreferencesUtils(ctx, null);
		userid = spu.loadStringSharedPreference("userid");
		String url = "http://203.0.113.10/api/coupon/coupon_get.php?cpid=" + cpid + "&shopid=" + shopid + "&userid=" + userid;
		System.out.println(url);
		client.get(ServerAddress.route(url), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				System.out.println(response);
				try {
					JSONObject returnObj = new JSONObject(response);
					// Each optional key keeps its default when it is absent or JSON null. The
					// local ownerid shadows the field of the same name.
					String title = "暂无标题", content = "暂无内容", startdate = "", enddate = "", text = "", text_n = "", isgive = "", tit = "",tit2 = "",ownerid;
					if (!returnObj.isNull("title")) {
						title = returnObj.getString("title");
					}
					if (!returnObj.isNull("contents")) {
						content = returnObj.getString("contents");
					}
					if (!returnObj.isNull("startdate")) {
						startdate = returnObj.getString("startdate");
					}
					if (!returnObj.isNull("enddate")) {
						enddate = returnObj.getString("enddate");
					}
					if (!returnObj.isNull("text")) {
						text = returnObj.getString("text");
					}
					if (!returnObj.isNull("text_n")) {
						text_n = returnObj.getString("text_n");
					}
					yzcode = returnObj.isNull("yzcode") ? "" : returnObj.getString("yzcode");
					if (!returnObj.isNull("isgive")) {
						isgive = returnObj.getString("isgive");
					}
					if (!returnObj.isNull("tit")) {
						tit = returnObj.getString("tit");
					}
					if (!returnObj.isNull("tit2")) {
						tit2 = returnObj.getString("tit2");
					}
					if (!returnObj.isNull("ownerid")) {
						ownerid = returnObj.getString("ownerid");
					}else{
						ownerid = "";
					}
					title_name.setText(title);
					coupon_title.setText(title);
					// Long content is cut to 30 characters plus an ellipsis, so a 45-character
					// text shows only its first 30. Tapping it opens a dialog with the full text,
					// which closes only through its cancel button.
					if (content.length() > 30) {
						String sub_str = content.substring(0, 30) + "…";
						final String content2 = content;
						coupon_content.setText(sub_str);
						coupon_content.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								sd = new coupondialog(ctx, R.style.commondialog, "详情", content2, new coupondialog.CommonDialogListener() {
									public void onClick(View view) {
										switch (view.getId()) {
										case R.id.dialog_cancel:
											sd.dismiss();
											break;
										default:
											break;
										}
									}
								});
								sd.show();
							}
						});
					} else {
						coupon_content.setText(content);
					}
					coupon_time.setText("有效期:" + startdate + "至" + enddate);
					
					// With from "qrcode_coupon" the label becomes "使用" plus the server's tit,
					// replacing the label set in def.
					if("qrcode_coupon".equals(from)){
						btn_btn.setText("使用" + tit);
					}else{
						btn_btn.setText("二维码扫描");
					}
					
					if(StringUtil.isNullOrEmpty(coupon_use.this.ownerid)){
						coupon_use.this.ownerid = ownerid;
					}
					yxq = enddate;
					// getJSONObject and getString throw if shopdata or its keys are missing. The
					// catch below then shows a toast, leaving the views already set in place and
					// smsbody, tels and the coordinates unset.
					JSONObject shopinfo = returnObj.getJSONObject("shopdata");
					String mainpic = shopinfo.getString("mainpic");
					mImageFetcher.loadImage(mainpic, shopimg);
					String tel = shopinfo.getString("tel");
					// Several numbers arrive in one string separated by "、", so "a、b" gives two
					// choices in the dial dialog. When tel is empty or the text "null", tels stays
					// null and the phone button only toasts.
					if(!"".equals(tel) && !"null".equals(tel)){
						tels = tel.split("、");
					}
					shopname = shopinfo.getString("shopname");
					shop_name.setText(shopname);
					String address = shopinfo.getString("address");
					shop_address.setText(address);
					String strfxtel = "";
					// The same test decides the phone text appended to the SMS body; without a
					// number the field holds a placeholder label and nothing is appended.
					if(!"null".equals(shopinfo.getString("tel")) && !"".equals(shopinfo.getString("tel"))){
						coupon_use.this.tel = shopinfo.getString("tel");
						strfxtel = "，电话"+coupon_use.this.tel;
					}else{
						coupon_use.this.tel = "暂无电话";
					}
					coupon_use.this.address = address;
					yhstr = content;

					coupon_tit.setText(Html.fromHtml(tit2));
					
					if(!StringUtil.isNullOrEmpty(yzcode_jb)){
						yzcode = yzcode_jb;
					}
					// With a code, the gift button and the code panel are shown. Without one, the
					// share button, the code panel and the use button are hidden, so redemption
					// cannot be started.
					if(!StringUtil.isNullOrEmpty(yzcode)){
						btn_txtn.setText("转赠");
						btn_txtn.setVisibility(View.VISIBLE);
						yz_txt.setText(Html.fromHtml("欢迎使用本优惠，验证码为<br /><b><font color='#ff6600' size='big'>【"+yzcode+"】</font></b><br />验证码仅能使用一次,请妥善保存<br /><b>可点击【二维码扫描】进行使用</b>"));
						yz_lin.setVisibility(View.VISIBLE);
					}else{
						title_btn_share.setVisibility(View.GONE);
						yz_lin.setVisibility(View.GONE);
						btn_use.setVisibility(View.GONE);
					}

					// This text carries the shop, content, code, address, phone and end date. It
					// goes to the friend screen and is also the text used by fenxiang.
					smsbody = "哈喽！我通过【美食家】给你送了一张【" + shopname + "】的【" + content + "】，验证码是【" + yzcode + "】，地址" + address+strfxtel+"，有效期为"+enddate + "，一起来玩美食家~ http://share.example/app";
					fxbody = "能把美食赠送给别人的上辈子都是折翼的天使，我就是其中一个，刚刚在【美食家】送了一张【" + shopname + "】的【" + content
							+ "】给我的好友，你也想要就一起来玩美食家吧~ http://share.example/app";
					
					coupon_text.setText(Html.fromHtml(text_n));
					// A null coordinate becomes "0", so after a successful load the map button's
					// empty check passes even without a real position.
					latitude = shopinfo.isNull("latitude")?"0":shopinfo.getString("latitude");
					longitude = shopinfo.isNull("longitude")?"0":shopinfo.getString("longitude");
				} catch (Exception e) {
					coupon_use.this.basetoast("读取数据失败");
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				// onFinish also dismisses, so the isShowing checks keep the second call from
				// acting on an already closed dialog.
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog.cancel();
				}
				coupon_use.this.basetoast("读取数据失败,请检查网络是否连接");
			}

			@Override
			public void onFinish() {
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog.cancel();
				}
			}
		});
	}
	/**
	 * Reads the map library's last known position, binds each view and click handler, and reads
	 * the intent extras. It then sets the initial button label and calls getdata last, after all
	 * views getdata writes to are bound.
	 */
	private void def() {
		ctx = this;
		LocationManagerProxy lmp = LocationManagerProxy.getInstance(ctx);
		lmp.setGpsEnable(true);
		Location location = lmp.getLastKnownLocation("lbs");
		// no cached position yet: keep lat/lng at 0
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
		}
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("");
		ImageButton goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				coupon_use.this.finish();
				coupon_use.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		btn_txtn = (Button) findViewById(R.id.btn_txtn);
		title_btn_share = (ImageButton) findViewById(R.id.title_btn_share);
		btn_txtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				items = new ItemsDialog(ctx, R.style.commondialog, "请选择方式", DataUtil.gives, new OnClickListener() {
					public void onClick(View v) {
						items.dismiss();
					}
				}, new OnItemClickListener() {
					// Position 0 opens the friend list carrying the coupon id, owner id and both
					// texts; any other position shares through fenxiang.
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
						if (position == 0) {
							Intent i = new Intent(ctx, userfriends.class);
							i.putExtra("cpid", cpid);
							i.putExtra("logid", ownerid);
							i.putExtra("smsbody", smsbody);
							i.putExtra("fxbody", fxbody);
							startActivity(i);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						} else {
							fenxiang();
						}
						items.dismiss();
					}
				});
				items.show();
			}
		});
		btn_address = (LinearLayout)findViewById(R.id.btn_address);
		btn_address.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(StringUtil.isNullOrEmpty(latitude) || StringUtil.isNullOrEmpty(longitude)){
					ToastUtil.toastShort(ctx, "暂无提供地理位置信息");
				}else{
					
					ShopInfo shopInfo = new ShopInfo();
					// Requires the "sid" extra to be integer text, because parseInt throws
					// otherwise.
					shopInfo.setShopid(Integer.parseInt(shopid));
					shopInfo.setLatitude(latitude);
					shopInfo.setLongitude(longitude);
					Intent intent = new Intent(ctx,shopinfo_map.class);
					intent.putExtra("shopInfo", shopInfo);
					intent.putExtra("isFinish", "false");
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
		btn_tel = (LinearLayout)findViewById(R.id.btn_tel);
		btn_tel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tels == null || tels.length <= 0){
					ToastUtil.toastShort(ctx, "暂无提供联系方式");
				}else{
					
					itemdialog = new ItemsDialog(ctx, R.style.commondialog, "选择号码", tels, new OnClickListener() {
						public void onClick(View v) {
							itemdialog.dismiss();
						}
					}, new OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
							// The position indexes the same tels array shown in the dialog, so the
							// tapped entry is the number dialed.
							String tel = tels[position];
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
							startActivity(intent);
							itemdialog.dismiss();
						}
					});
					itemdialog.show();
				}
			}
		});
		yz_lin = (LinearLayout) findViewById(R.id.yz_lin);
		yz_txt = (TextView) findViewById(R.id.yz_txt);
		coupon_tit = (TextView) findViewById(R.id.coupon_tit);
		btn_btn = (Button) findViewById(R.id.btn_btn);
		btn_use = (LinearLayout) findViewById(R.id.btn_use);
		btn_use.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String message = "";
				// The warning differs only in its first word, confirm versus scan; both say the
				// coupon page opens once.
				if("qrcode_coupon".equals(from)){
					message = "确认后将打开美食劵页面,仅能打开一次,请在需要当面向店家确认消费时能打开,请谨慎操作!";
				}else{
					message = "扫描后将打开美食劵页面,仅能打开一次,请在需要当面向店家确认消费时能打开,请谨慎操作!";
				}
				vdialog = new VersionDialog(ctx, R.style.commondialog, "温馨提示", message, new VersionDialog.CommonDialogListener() {
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.dialog_ok:
							// OK redeems immediately for qrcode_coupon and otherwise opens the
							// scanner, whose result decides whether useryh runs.
							if("qrcode_coupon".equals(from)){
								useryh();
							}else{
								qrcode();
							}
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
		});
		coupon_title = (TextView) findViewById(R.id.coupon_title);
		coupon_content = (TextView) findViewById(R.id.coupon_content);
		coupon_time = (TextView) findViewById(R.id.coupon_time);
		coupon_text = (TextView) findViewById(R.id.coupon_text);
		shop_name = (TextView) findViewById(R.id.shop_name);
		shop_address = (TextView) findViewById(R.id.shop_address);
		mImageFetcher = new ImageFetcher(this, 480);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setExitTasksEarly(false);
		shopimg = (ScaleImageView) findViewById(R.id.shopimg);
		Intent intent = getIntent();
		// A missing extra yields null. A null from takes the scanner path, and a null yzcode_jb
		// leaves the server's code in use.
		try {
			cpid = intent.getStringExtra("cpid");
			shopid = intent.getStringExtra("sid");
			from = intent.getStringExtra("from");
			yzcode_jb = intent.getStringExtra("yzcode_jb");
			ownerid = intent.getStringExtra("ownerid");
		} catch (Exception e) {
		}
		
		if("qrcode_coupon".equals(from)){
			btn_btn.setText("使用");
		}else{
			btn_btn.setText("二维码扫描");
		}
		
		getdata();
		
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			if("1".equals(isclose)){
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		} catch (Exception e) {
		}
	}

	private void qrcode() {
		// The scanner gets the coupon id and the marker "et"; its result returns through
		// onActivityResult with GET_CODE.
		Intent intent = new Intent(ctx, CaptureActivity.class);
		intent.putExtra("cpid", cpid);
		intent.putExtra("from", "et");
		startActivityForResult(intent, GET_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GET_CODE) {
			// Only an OK result is read. A state of "1" in the result redeems with the returned
			// shopid, and any other state shows a mismatch toast.
			if (resultCode == RESULT_OK) {
				String state = data.getStringExtra("state");
				useshopid = data.getStringExtra("shopid");
				if ("1".equals(state)) {
					useryh();
				} else {
					basetoast("你当前的美食券与本店的美食券不符！");
				}
			}
		}
	}

	/**
	 * POSTs the owner, position, scanned shop, user and version "2". A state of "true" opens
	 * NewPreferentialActivity with three flags set to "1" and finishes. Any other state or a JSON
	 * error only toasts, while a network failure logs and closes the screen.
	 */
	private void useryh() {
		dialog.setMessage("数据加载中");
		dialog.show();
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ownerid", ownerid);
		param.put("lat", String.valueOf(lat));
		param.put("lng", String.valueOf(lng));
		param.put("shopid", String.valueOf(useshopid));
		param.put("ver", "2");
		param.put("userid", userid);
		hru = new HttpRequestUtil("http://203.0.113.10/api/coupon/coupon_use.php", param, "POST", new HttpRequestInterface() {
			@Override
			public void requestSuccess(String result) {
				System.out.println("result=>" + result);
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog.cancel();
				}
				try {
					JSONObject obj = new JSONObject(result);
					String state = obj.getString("state");
					if ("true".equals(state)) {
						basetoast("使用电子券成功");
						Intent intent = new Intent(coupon_use.this,NewPreferentialActivity.class);
						intent.putExtra("isuse", "1");
						intent.putExtra("isyh", "1");
						intent.putExtra("isdz", "1");
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						finish();
					} else {
						basetoast("使用电子券失败");
					}
				} catch (JSONException e) {
					basetoast("使用电子券失败");
				}
			}

			@Override
			public void requestFail() {
				Log.e("http_error", "get data in error");
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog.cancel();
				}
				finish();
			}
		});
		hru.execute("");
	}
	
	/**
	 * Parses nowdate as yyyy-MM-dd and adds delay whole days as seconds, so a delay of "2" adds
	 * 172800 seconds, then formats the date back to text. A date that fails to parse or a
	 * non-numeric delay ends in the catch and returns "".
	 */
	public static String getNextDay(String nowdate, String delay) {
		String result = "";
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date = strToDate(nowdate);
			long myTime = (date.getTime() / 1000) + Integer.parseInt(delay) * 24 * 60 * 60;
			date.setTime(myTime * 1000);
			result = format.format(date);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Uses a ParsePosition, so a text that does not match returns null instead of throwing, and
	 * anything after the date part is ignored.
	 */
	public static Date strToDate(String strDate) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

		ParsePosition pos = new ParsePosition(0);

		Date strtodate = formatter.parse(strDate, pos);

		return strtodate;

	}
	
	private void fenxiang() {
		// The shared text is the same SMS body given to friends, verification code included.
		String text = smsbody;
		showShare(false, null, text);
	}

	/**
	 * Uses the text as title, body and comment, links to the download page and attaches the
	 * current coordinates as floats. The platform is set only when one is given.
	 */
	private void showShare(boolean silent, String platform, String text) {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, "美食家");
		oks.setAddress("");
		oks.setTitle(text);
		oks.setTitleUrl("http://share.example/download");
		oks.setText(text);
		oks.setImageUrl(aboutus.TEST_IMAGE_URL);
		oks.setUrl("http://share.example/download");
		oks.setComment(text);
		oks.setSite("美食家");
		oks.setSiteUrl("http://share.example/download");
		oks.setVenueName("美食家");
		oks.setVenueDescription("美食家太好了!");
		oks.setLatitude((float) lat);
		oks.setLongitude((float) lng);
		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setCallback(new OneKeyShareCallback());
		oks.show(ctx);

	}
}
