/*
 * Shows a server page in a WebView, sets its title from the "tag" extra, and exposes a JsToJava
 * object to the page's script under the name "stub". onCreate reads the intent extras and starts
 * location updates, def() builds the title, buttons and WebView, and onStart then loads the page
 * with the saved user id appended. If the page needs login and no mobile number is stored, onStart
 * shows a login prompt instead. The bridge methods open more instances of this same activity for
 * related pages, post exchange and guess requests, and open the share panel with the last location
 * the listener reported. A progress dialog shown in def() is dismissed when a page finishes, fails
 * or a guess request returns.
 */
package com.norsarel.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.norsarel.user.UserLogin;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.ServerAddress;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;
import com.norsarel.widget.VersionDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class webview extends BaseActivity {
	Context ctx;
	SharedPreferencesUtils spf;
	String url;
	String url1;
	String tag="";
	/**
	 * Read from the "isdl" extra, default 0; when it is 1, onStart needs a stored mobile number
	 * before it loads anything.
	 */
	int isdl;
	String titlename="";
	/**
	 * 1 while no guess request is running; jingcai sets it to 0 until its callback returns, so a
	 * second tap in between only shows a toast.
	 */
	int isstate=1;
	/**
	 * When the "ists" extra is 1, the title becomes tstitle, and leaving by the back button or
	 * back key also starts the first activity.
	 */
	int ists=0;
	String tstitle;
	String userid;
	String mobile;
	ProgressDialog pd;
	TextView title_name;
	/**
	 * Image used by the fixed-text share in showShare(boolean, String, String).
	 */
	public static String info_image="http://203.0.113.10/api/wc/images/wc_fenxiang.jpg";
	VersionDialog vdialog;
	HttpRequestUtil hru;
	/**
	 * Last coordinates from MyLocationChanged; they stay 0.0 until the first fix and go to the
	 * share panel as floats.
	 */
	double lat;
	double lng;
    MyLocationChanged myLocationChanged;
    WebView webView;
   /**
    * Recomputed on every onStart; the page loads only when it is true.
    */
   Boolean isLogin=true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.webview);
	 ShareSDK.initSDK(this);
	 // The listener must exist before enableMyLocation, which registers it.
	 mAMapLocManager = LocationManagerProxy.getInstance(this); 
	 myLocationChanged = new MyLocationChanged();
	 enableMyLocation();
	try{
		// A missing string extra gives null; a null titlename falls through to an empty title in
		// def() through isNullOrEmpty.
		url=this.getIntent().getStringExtra("url");
			tag=this.getIntent().getStringExtra("tag");
			isdl=this.getIntent().getIntExtra("isdl", 0);
			titlename=this.getIntent().getStringExtra("title");
			}catch(Exception e){} 
	ctx=this;
	 // These preferences hold the "mobile" and "userid" values read all through this class.
	 spf=new SharedPreferencesUtils(ctx,"");
	try{
		ists=this.getIntent().getIntExtra("ists", 0);
		tstitle=this.getIntent().getStringExtra("tstitle");
	 }catch(Exception e){}
	// Must run before onStart, which calls loadUrl on the webView created here.
	def();
	}
	@Override
	protected void onStart() {
		// onStart runs each time the activity comes back, for example after the login screen, so
		// the check is redone and the page reloads. With isdl=1 and no mobile the prompt shows and
		// nothing loads; with isdl=0 the page always loads.
		String savedMobile = spf.loadStringSharedPreference("mobile");
		if (StringUtil.isNullOrEmpty(savedMobile)&&1==isdl) {
			isLogin=false;
			noLogin();
		}
		else{
			isLogin=true;
		}
	if(isLogin){
		// The separator follows any existing query: "a.php?id=3" becomes "a.php?id=3&uid=42" and
		// "a.php" becomes "a.php?uid=42", and the result then goes through ServerAddress.route.
		webView.loadUrl(ServerAddress.route(url+(url.contains("?")?"&":"?")+"uid="+spf.loadStringSharedPreference("userid")));
	}
		super.onStart();
	}

	private void def(){
		// Shown before any load; onPageFinished, onReceivedError or the jingcai callbacks dismiss
		// it.
		pd= new ProgressDialog(ctx);
		pd.setMessage("数据加载中");
		pd.show(); 
		 title_name=(TextView)findViewById(R.id.title_name);
		 // Starts from the activity title; the tag chain below overrides it.
		 title_name.setText(getTitle());
		 if("wc_racezj".equals(tag)){
			 title_name.setText("中奖名单");
		}else if("wc_raceinfo".equals(tag)){
			title_name.setText(titlename);
		}else if("wc_race".equals(tag)){
			title_name.setText("世界杯赛程");
		}else if("wc_raceph".equals(tag)){
			title_name.setText("竞猜排行榜");
		}else if("wc_index".equals(tag)){
			title_name.setText("世界杯竞猜");
		}else if("wc_event".equals(tag)){
			userid=spf.loadStringSharedPreference("userid");
			// The user id is concatenated straight onto the end of url with nothing in between,
			// and onStart later adds its own uid parameter after it.
			url+=""+userid+"";
		}else{
			if(StringUtil.isNullOrEmpty(titlename)){
				title_name.setText("");
			}else{
				title_name.setText(titlename);
			}
		}
		 // Runs last, so tstitle replaces whatever title the tag chain set.
		 if(ists==1){
			 title_name.setText(tstitle);
		 }
		ImageButton goback=(ImageButton)findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View views) {
				// Same finish-then-open-first logic as in onKeyDown.
				webview.this.finish();
				 if(ists==1){
						Intent intent = new Intent(webview.this,
								first.class);
						startActivity(intent);
				}
			}
		});
		final Button wc_saicheng=(Button)findViewById(R.id.wc_saicheng);
			// Opens a new instance of this activity on the schedule page, tagged "wc_race".
			wc_saicheng.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View views) {
					String u="http://203.0.113.10/api/wc/wc_race.php";
					Intent i=new Intent(ctx,webview.class);
					i.putExtra("url", u);
					i.putExtra("tag","wc_race");
					startActivity(i);
				}
			});
		final  	Button wc_fenxiang=(Button)findViewById(R.id.wc_fenxiang);
			wc_fenxiang.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View views) {
					fenxiang("乐享美食陪你一起看世界杯");
				}
			});
			final   Button wc_paihang=(Button)findViewById(R.id.wc_paihang);
			// Opens a new instance on the ranking page, tagged "wc_raceph".
			wc_paihang.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View views) {
					String u="http://203.0.113.10/api/wc/wc_raceph.php";
					Intent i=new Intent(ctx,webview.class);
					i.putExtra("url", u);
					i.putExtra("tag","wc_raceph");
					startActivity(i);
				}
			});
		// Buttons keep their layout visibility unless the tag is one of these three.
		if("wc_index".equals(tag)){
			wc_fenxiang.setVisibility(View.VISIBLE);
			wc_saicheng.setVisibility(View.VISIBLE);
		}else if("wc_raceinfo".equals(tag)){
			wc_fenxiang.setVisibility(View.VISIBLE);
		}else if("wc_racezj".equals(tag)){
			wc_paihang.setVisibility(View.VISIBLE);
		}
		webView=(WebView)findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);

		WebSettings webSettings = webView.getSettings();

		webSettings.setBuiltInZoomControls(false);
		
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				// Links on the opened page's own host stay here; others open in the browser,
				// away from the page's native bridge.
				if (Uri.parse(ServerAddress.route(webview.this.url)).getHost().equals(Uri.parse(url).getHost())) {
					// The host is compared with the routed url field of this activity, not with
					// the page now shown, so links keep working after navigating within that host.
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// Returning true means the WebView never navigates by itself; each load in this
				// screen goes through view.loadUrl above.
				return true;
			}
			public void onPageFinished(WebView view, String url) {  
				if (pd.isShowing()) {
					pd.dismiss();
					pd.cancel();
				}
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On any load error the toast shows and the activity closes; the dialog is
				// dismissed after finish is called.
				basetoast("加载数据失败,请检查网络是否连接!"); // 当Web加载数据错误
															// ，弹出错误提示窗口！
				finish();
				if (pd.isShowing()) {
					pd.dismiss();
					pd.cancel();
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			//setWebChromeClient 监听JS Alert事件
			public boolean onJsAlert(WebView view, String url,
					String message, final JsResult result) {
				// The alert is shown as a native dialog that cannot be cancelled, so the script
				// stays blocked until OK calls result.confirm().
				new AlertDialog.Builder(webview.this)
						.setTitle("JS提示")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setCancelable(false).create().show();

				return true;
			};
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Only tag "-1" or "wc_event" takes the page's own title, cut to 10 characters: a
				// 14-character title keeps its first 10.
				if("-1".equals(tag)||"wc_event".equals(tag)){
					 if(title.length()>10){
				        title=title.substring(0,10);
				      }
				title_name.setText(title);
				}
			}
		});
		
		// Each public method of JsToJava can be called from page script as stub.name(...).
		webView.addJavascriptInterface(new JsToJava(), "stub");
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first back event is handled, since a held key's repeats have repeatCount above
		// 0; returning true consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.finish();
			 if(ists==1){
					Intent intent = new Intent(webview.this,
							first.class);
					startActivity(intent);
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	private void fenxiang(String str){
		// Shares a fixed text, while fenxiang_n shares values supplied by the server or the page.
		showShare(false, null,str);
	}
	private void fenxiang_n(String title,String content,String imgUrl,String url){
		showShare(false, null,title,content,imgUrl,url);
	}
/**
 * Builds the share panel with fixed share page links and the given text as title, text and
 * comment; a null platform leaves the choice of target to the panel.
 */
private void showShare(boolean silent, String platform,String str) {
		
		
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, "乐享美食");
		oks.setAddress("");
		oks.setTitle(str);
		oks.setTitleUrl("http://203.0.113.10/api/wc/wc_fenxiang.html");
		oks.setText(str);
		oks.setImageUrl(info_image);
		
		oks.setUrl("http://203.0.113.10/api/wc/wc_fenxiang.html");
		oks.setComment(str);
		oks.setSite("乐享美食");
		oks.setSiteUrl("http://203.0.113.10/api/wc/wc_fenxiang.html");
		oks.setVenueName("乐享美食");
		oks.setVenueDescription("乐享美食");
		oks.setLatitude((float) lat);
		oks.setLongitude((float) lng);
		
		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		
		oks.show(ctx);
		
	}
		/**
		 * As the other overload, but the caller's url serves as title link, share link and site
		 * link, and content as text and comment.
		 */
		private void showShare(boolean silent, String platform,String title,String content,String imgurl,String url) {
			
			
			OnekeyShare oks = new OnekeyShare();
			oks.setNotification(R.drawable.ic_launcher, "乐享美食");
			oks.setAddress("");
			oks.setTitle(title);
			oks.setTitleUrl(url);
			oks.setText(content);
			oks.setImageUrl(imgurl);
			
			oks.setUrl(url);
			oks.setComment(content);
			oks.setSite("乐享美食");
			oks.setSiteUrl(url);
			oks.setVenueName("乐享美食");
			oks.setVenueDescription("乐享美食");
			oks.setLatitude((float) lat);
			oks.setLongitude((float) lng);
			
			oks.setSilent(silent);
			if (platform != null) {
				oks.setPlatform(platform);
			}
			
			oks.show(ctx);
			
		}
		private class JsToJava{
			/**
			 * GETs the invite data for the stored mobile; a missing "state" counts as 0 and shows
			 * no share. The page reloads after any reply that parses, but an exception skips the
			 * reload and is only printed.
			 */
			public void yaoqing(){
				
				mobile=spf.loadStringSharedPreference("mobile");
				 try{
					 String result = httpclient.requestByGet(
								"http://203.0.113.10/api/jf/share.php?phone="+mobile, 8);
					 JSONObject json = new JSONObject(result);
					 int	state=json.isNull("state")?0:json.getInt("state");
					 if(1==state){
						 	String tit=json.isNull("tit")?"":json.getString("tit");
						 	String main=json.isNull("main")?"":json.getString("main");
						 	String imgUrl=json.isNull("imgurl")?"":json.getString("imgurl");
						 	String url=json.isNull("url")?"":json.getString("url");
						 	fenxiang_n(tit,main,imgUrl,url);
					 }
					 webView.reload();
					 }catch(Exception e){
				       e.printStackTrace();
				 	}
			}
			/**
			 * POSTs an exchange of the given type; a missing "state" becomes -2. States 1, 0, -1
			 * and -2 each toast, other values show nothing, and the page reloads in every case
			 * that parses.
			 */
			public void duihuan(int type){
				try{
					 HashMap<String,String> params=new HashMap<String, String>();
					 userid=spf.loadStringSharedPreference("userid");
					 mobile=spf.loadStringSharedPreference("mobile");
					 params.put("uid", userid);
					 params.put("mobile", mobile);
					 params.put("type", type+"");
					 params.put("source","android");
					 String result = httpclient.requestByPost("http://203.0.113.10/api/jf/exchange.php", params, 8);
					 JSONObject json = new JSONObject(result);
					 int	state=json.isNull("state")?-2:json.getInt("state");
					 String str=json.isNull("str")?"":json.getString("str");
					 if(1==state){
						 ToastUtil.toastShort(ctx, str);
					 }else if(state==0){
						 ToastUtil.toastShort(ctx, str);
					 }else if(state==-1){
						 ToastUtil.toastShort(ctx, "失败："+str);
					 }else if(state==-2){
						 ToastUtil.toastShort(ctx, "失败：无法读取state");
					 }
					 webView.reload();
				 }catch(Exception e){
			       e.printStackTrace();
			 	}
			}
			/**
			 * Lets the page open the share panel with its own title, text, image and link.
			 */
			public void fenxiang2(String tit,String main,String imgurl,String url){
				
							fenxiang_n(tit,main,imgurl,url);
				
				
				 
			}
			public void jsMethod(String paramFromJS) {
	        	 // 供Js调用
					basetoast("调起原生方法=>"+paramFromJS);
			}
			public void looklj(String jcid,String tit,String str) { 
					// OK only closes the dialog; the other button opens MessageActivity and then
					// closes it.
					vdialog = new VersionDialog(ctx, R.style.commondialog, tit,str, 
							new VersionDialog.CommonDialogListener() { 
								public void onClick(View view) {
									if (view.getId() == R.id.dialog_ok) {
										vdialog.dismiss();
												}else{
													Intent i=new Intent(ctx,MessageActivity.class);
													startActivity(i);
													vdialog.dismiss();
												}
									
								}
								
								
							},"分享","查看"); 
					vdialog.show(); 
			
			}
			/**
			 * Opens a new instance on the detail page for the given id, with the given title and
			 * tag "wc_raceinfo".
			 */
			public void lookinfo(String jcid,String titlename) { 
					userid=spf.loadStringSharedPreference("userid");
					
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					String u="http://203.0.113.10/api/wc/wc_raceinfo.php?id="+jcid+"&userid="+userid+"";
					Intent i=new Intent(ctx,webview.class);
					i.putExtra("url", u);
					i.putExtra("tag","wc_raceinfo");
					i.putExtra("title", titlename);
					startActivity(i);
					
			}
			/**
			 * Opens a new instance on the winners list for the given id, tagged "wc_racezj".
			 */
			public void gozj(String jcid) { 
			
						userid=spf.loadStringSharedPreference("userid");
						String u="http://203.0.113.10/api/wc/wc_racezj.php?id="+jcid+"&userid="+userid+"";
						Intent i=new Intent(ctx,webview.class);
						i.putExtra("url", u);
						i.putExtra("tag","wc_racezj");
						startActivity(i);
				
			}
			/**
			 * Checks run in order: no user id shows the login prompt, no mobile shows a toast, a
			 * pending request shows a toast, and only then is the guess posted.
			 */
			public void jingcai(String jcid,String result) { 
				userid=spf.loadStringSharedPreference("userid");
				mobile=spf.loadStringSharedPreference("mobile");
				if(StringUtil.isNullOrEmpty(userid)){
					
					noLogin();
				}else{
					System.out.println("mobile=>"+mobile);
					if(StringUtil.isNullOrEmpty(mobile)){
						basetoast("请填写手机号码!");
					}else{
						if(isstate==0){
							basetoast("数据加载中");
						}else{
							isstate=0;
							HashMap<String,String> params=new HashMap<String, String>();
							params.put("id", jcid);
							params.put("s", result);
							params.put("uid", userid);
							params.put("mobile", mobile);
							// Final copy so the callback can build the detail page link for the
							// same id.
							final String ccid=jcid;
							 hru = new HttpRequestUtil("http://203.0.113.10/api/wc/api_jingcai.php",
										params, "POST",new HttpRequestUtil.HttpRequestInterface() {

											public void requestSuccess(String arg0) {
												System.out.println("str->"+arg0);
												// isstate is reset before parsing, so a bad reply
												// still frees the button. The "state" value is only
												// read, not compared; a missing key throws and shows
												// the error toast.
												isstate=1;
												try{
												JSONObject returnObj = new JSONObject(arg0);
												returnObj.getString("state");
												String str=returnObj.getString("str");
												String u="http://203.0.113.10/api/wc/wc_raceinfo.php?id="+ccid+"&userid="+userid+"";
												// Reloads the detail page for this id in place, so
												// it shows the new guess.
												webView.loadUrl(ServerAddress.route(u));
												
												basetoast(str);
												}catch(Exception e){
													basetoast("加载数据失败,请联系客服");
												}
												if (pd.isShowing()) {
													pd.dismiss();
													pd.cancel();
												}
											}

											public void requestFail() {
												basetoast("加载数据失败");
												if (pd.isShowing()) {
													pd.dismiss();
													pd.cancel();
												}
												// Frees the button after a failed request as well.
												isstate=1;
											}
										});
								hru.execute("");
								
						}
					}
			
				}
				
			}
		}
		 public void enableMyLocation() {
		        mAMapLocManager.setGpsEnable(true);
		        // Uses the "lbs" provider with at least 1000 ms and 20 m between updates.
		        mAMapLocManager.requestLocationUpdates("lbs",1000L,20F,myLocationChanged);
		    }

		   public void disableMyLocation() {
			   // Skips removal once onDestroy has cleared the manager.
			   if(mAMapLocManager!= null){
				   mAMapLocManager.removeUpdates(myLocationChanged);
			   }
		    }
		    @Override
		    protected void onDestroy() {
		        // Removes the listener before destroying the manager, then clears the field so
		        // later calls see null.
		        if(mAMapLocManager!= null){
		            mAMapLocManager.removeUpdates(myLocationChanged);
		            mAMapLocManager.destory();
		        }
		        mAMapLocManager = null;
		        super.onDestroy();
		    }
		   /**
		    * Only the AMapLocation callback stores anything; it keeps the latest coordinates and
		    * ignores null.
		    */
		   class MyLocationChanged  implements AMapLocationListener{

			@Override
			public void onLocationChanged(Location arg0) {
				
				
			}

			@Override
			public void onLocationChanged(AMapLocation location) {
					if(location != null){
						lat=location.getLatitude();
						lng=location.getLongitude();
				}
				
			}

			@Override
			public void onProviderDisabled(String arg0) {
				
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				
			}
		}
		/**
		 * Set in onCreate and cleared in onDestroy.
		 */
		LocationManagerProxy mAMapLocManager = null;

	   @Override
		public void noLogin() {
			// 初始化dialog
			dialog = new VersionDialog(BaseCtx, R.style.commondialog, "你还未登录","是否现在登录？",
					new VersionDialog.CommonDialogListener() {
						public void onClick(View view) {
							if (view.getId() == R.id.dialog_ok) {
								

								Intent intent = new Intent(BaseCtx,
										UserLogin.class);
								intent.putExtra("finish", true);
								
								BaseCtx.startActivity(intent);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.push_left_out);

								dialog.dismiss();
							} else if (view.getId() == R.id.dialog_cancel) {
								finish();
							}
						}
					});
			dialog.show();
		}
}
