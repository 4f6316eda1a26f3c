/*
 * Runs the app's home screen: a swipeable pager of four tabs, each the window of a child activity
 * started through a LocalActivityManager, with a slide-in side menu, a search overlay and three
 * filter dropdowns. A dropdown choice is written into the public static filter fields for the
 * current tab, and that tab's activity is started again under its own id. Background threads load
 * filter lists, check the app version, count unread messages and register the device, and each
 * posts its result to myMessageHandler or a callback on the main thread. It also offers an album,
 * camera or QR-code chooser, takes one location fix, and exits the process when back is pressed
 * twice within two seconds.
 */
package com.norsarel.view;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.android.pushservice.PushManager;
import com.geatdrink.qrcode.CaptureActivity;
import com.norsarel.api.op_checkversion;
import com.norsarel.api.op_index;
import com.norsarel.cache.op_first;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.push.Utils;
import com.norsarel.user.UserBooks;
import com.norsarel.user.UserCenterActivity;
import com.norsarel.util.BitmapUtil;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.UpdateVersion;
import com.norsarel.util.httpclient;
import com.norsarel.widget.ItemsDialog;
import com.norsarel.widget.ScaleImageView;
import com.norsarel.widget.ScaleViewPager;
import com.norsarel.widget.ShopinfoDetailDialog;
import com.norsarel.widget.VersionDialog;
import com.tencent.mm.algorithm.MD5;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The test_exit callbacks exit, camera and showdl near the end run the double-back exit, the photo
 * source chooser and the login prompt on this activity.
 */
public class Index_Menu extends BaseActivity implements test_exit {
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Request code for the camera intent; onActivityResult compares against it to know it must
	 * shrink and rewrite the captured photo before passing its path on.
	 */
	private static final int PHOTOHRAPH = 1;// 拍照  
	private static final int PHOTOZOOM = 2; // 缩放  
	/**
	 * Read once when the class loads; the camera folder used by show() and getNewImg() is built
	 * beneath this path.
	 */
	private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	private LinearLayout btns_bg1; 
	private LinearLayout btns_bg2;  
	private LinearLayout btns_bg3;  
	private LinearLayout btns_bg4; 
	/**
	 * Filter state kept per tab: suffix 1 is the first tab (curr 0), 2 the second (curr 1), 3 the
	 * third (curr 2). They are static so they outlive this instance and can be read from other
	 * classes without a reference to it.
	 */
	public static String type1 ="";
	public static String area1 ="";
	public static String px1 ="";
	public static String type2 ="";
	public static String area2 ="";
	public static String px2 ="";
	public static String type3 ="";
	public static String area3 ="";
	public static String px3 ="";
	/**
	 * Display labels matching the filter ids above, starting at the placeholder text until the
	 * user picks an entry.
	 */
	public static String type1txt ="请选择";
	public static String area1txt ="请选择";
	public static String px1txt ="请选择";
	public static String type2txt ="请选择";
	public static String area2txt ="请选择";
	public static String px2txt ="请选择";
	public static String type3txt ="请选择";
	public static String area3txt ="请选择";
	public static String px3txt ="请选择";
	
	private TextView btntype; //分类
	private TextView btnarea; //区域
	private TextView btnorder; //排序
	/**
	 * Set from manager.getActivity only when a tab button is tapped while its tab is already
	 * current, and then used to call clearall on that tab.
	 */
	Clearable  recommendTab ;
	Clearable2   saleTab ;
	Resettable     nearTab   ;
	//////////////////////////////////////////type start
	List<HashMap<String, Object>> data1 ;   
	HashMap<String, Object> row;  
	SimpleAdapter adapter1; 
	//////////////////////////////////////////type end
	//////////////////////////////////////////area start
	List<HashMap<String, Object>> data2 ;   
	SimpleAdapter adapter2; 
	//////////////////////////////////////////area end
	//////////////////////////////////////////order start
	List<HashMap<String, Object>> data3 ;
	SimpleAdapter adapter3; 
	//////////////////////////////////////////order end
	List<HashMap<String, Object>> data ;   ///search 使用
	private TextView message_tip;
	private LinearLayout ll_tip;
	private LinearLayout bsearchLayout;
	private LinearLayout tsearchLayout;
	private EditText txtSearch;
	private LinearLayout layout; 
	private PopupWindow popupWindow; 
	ItemsDialog itemdialog;
	Context ctx;
	private String typeStr = null;  
	private String[] types = { "美食图片", "环境图片" ,};
	SharedPreferencesUtils sharedu; 
	SharedPreferencesUtils spu;
    private ItemsDialog items;
    LocationManagerProxy lmp;
	MyLocationChanged myLocationChanged;
	ScaleImageView tx_img;
	/**
	 * listv holds the four decor views shown by the pager, in tab order; index i always belongs to
	 * the activity started with id "A", "B", "C" or "D" in that order.
	 */
	ScaleViewPager pager = null;   
	private ArrayList<View> listv;      
	ListView list;
	/**
	 * Index of the selected tab, 0 to 3; the dropdown handlers use it to decide which tab's static
	 * filters to write.
	 */
	int curr=0;   
    /**
     * load2 to load4 become 1 once the real activity has replaced the blank placeholder page for
     * tabs 1 to 3, so each swap happens once.
     */
    int load1=0;
    int load2=0;  
    int load3=0;  
    int load4=0;
    int choiseway=0;
    ImageFetcher mImageFetcher;
	boolean is1=false;
    boolean is2=false;
    boolean is3=false;
    /**
     * msg_count is the latest unread total from the server; message is how far it is above the
     * total saved when the message center was last opened.
     */
    int message=0;
    int msg_count=0;
	private ImageButton btn_control;
	private ImageButton btn_search;
	ImageButton title_btn_gomap;
	  /**
	   * Mobile number loaded when the menu opens; an 11-character non-empty value is what the menu
	   * items treat as logged in.
	   */
	  private String phone;           // 点滴的手机号
	private ImageView map_style;
	
	private String[] camtype = { "相册", "拍照", "优惠二维码" ,};

	String userid;
	private ImageButton btn_camera;
	private ImageView imgRecommend;
    private ImageView imgSale;
    private ImageView imgNear;
    private ImageView imgOrder;
    /**
     * Photo path handed from the camera launch to onActivityResult; getNewImg replaces it with the
     * path of the shrunken copy.
     */
    private String path;   

	RelativeLayout index_bj;
	RelativeLayout index_bj_s;
    /**
     * Screen size in pixels, captured in onCreate and used as the target size when decoding a
     * captured photo.
     */
    private int swidth=0;
    private int sheight=0;
   
    VersionDialog  vdialog;
    ShopinfoDetailDialog sd;
	
	
	int currentVersion; //当前版本号
	/**
	 * isnew is 1 when the server reports a newer version code; iszk is 1 while the side menu is
	 * open; isyzht is 1 when the registration reply enables the merchant entry.
	 */
	int isnew=0;
	int iszk=0;
	int isyzht=0;
	
	Location currentLocation;
	
	
	
	
	/**
	 * Builds and shows the side menu as a popup anchored at the top-left, x pixels narrower than
	 * the screen and y pixels down. Each open inflates a fresh layout, so listeners, name, avatar
	 * and badge are set again each time.
	 */
	@Override
	public void showPopupWindow(int x, int y) {
		// Guard so a second tap while the menu is open does nothing; every close path and the
		// dismiss listener set iszk back to 0.
		if(iszk!=1){
			iszk=1;
		
			Animation ani1=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shopinfo_dp_bj_in); 
			index_bj.setVisibility(RelativeLayout.VISIBLE);       
			index_bj.startAnimation(ani1);
			
			sharedu = new SharedPreferencesUtils(this, null);
			String u_mobile = sharedu.loadStringSharedPreference("mobile"); //手机号
			String u_nickname = sharedu.loadStringSharedPreference("nickname");   //昵称
			phone = u_mobile;
			// Nickname wins; without one, an 11-character mobile is masked, e.g. 13812345678
			// becomes 138****5678 (first three and last four digits); otherwise the not-logged-in
			// label is shown.
			String username = "";
			if(u_nickname!=null&&u_nickname.length()>0){
				username = u_nickname;
			}else{
				if(!StringUtil.isNullOrEmpty(u_mobile)&&u_mobile.length()==11){
					username = u_mobile.substring(0, 3)+"****"+u_mobile.substring(7, 11);
				}else{
					username = "未登录";
				}
				
			}
			// The field layout must hold the new menu before anything below reads from it; the
			// later lookups all go through this.layout.
			layout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.index_dialog, null);
	
			ll_tip = (LinearLayout) layout.findViewById(R.id.ll_tip);
			message_tip = (TextView) layout.findViewById(R.id.message_tip);
			// Starts the background unread-count request; its reply fills message_tip and ll_tip
			// found just above, so those lookups must come first.
			getMessageCount();
			RelativeLayout rl_new =(RelativeLayout) layout.findViewById(R.id.rl_new);
			  // This local shadows the field of the same name, which is why the code that follows
			  // reaches the menu root through this.layout.
			  LinearLayout layout = (LinearLayout) this.layout.findViewById(R.id.about_tip); 
				// Shows the new-version marker only when the version check in onCreate has already
				// set isnew; a menu opened before the reply arrives will not show it.
				if(isnew==1){
					rl_new.setVisibility(View.VISIBLE);
				}		
		popupWindow = new PopupWindow(ctx);
		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		popupWindow.setBackgroundDrawable(cd); 
		// With x taken as a fifth of the screen width by the menu button, a 1080-pixel screen
		// gives x = 216 and a popup 864 pixels wide, leaving the left fifth of the screen
		// uncovered.
		popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth()-x);
		popupWindow.setHeight(getWindowManager().getDefaultDisplay().getHeight());
		// A transparent background together with outside touch and focus lets a tap outside or the
		// back key dismiss the popup, which runs the listener below.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true); 
		popupWindow.setContentView(this.layout);
		popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.LEFT | Gravity.TOP, 0, y);
		popupWindow.setAnimationStyle(R.style.IndexPopupAnimation); 
		popupWindow.update();
		// Every way the popup closes ends here, fading out the dimming layer and clearing iszk so
		// the menu can be opened again.
		popupWindow.setOnDismissListener(new OnDismissListener()   {
			@Override
			public void onDismiss() { 
				Animation ani1=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shopinfo_dp_bj_out); 
				index_bj.setVisibility(RelativeLayout.GONE);       
				index_bj.startAnimation(ani1);	
				iszk=0;
			}
		});   
		
		LinearLayout menufh = (LinearLayout) this.layout.findViewById(R.id.menufh);
		menufh.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				iszk=0;
				popupWindow.dismiss();	
				popupWindow = null;
				iszk=0;
			}	
		});
				
		TextView txt_head_title =(TextView) this.layout.findViewById(R.id.txt_head_title);
		txt_head_title.setText(username);
		/**活动**/
		LinearLayout menu2 = (LinearLayout) this.layout.findViewById(R.id.slidemenu_2);
		menu2.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
					// Same logged-in test as the other items: a non-empty phone of exactly 11
					// characters; otherwise the menu closes and the login prompt appears.
					if(!StringUtil.isNullOrEmpty(phone)&&phone.length()==11){
						Intent intent  =new Intent();
						intent.setClass(Index_Menu.this, webview.class);
						intent.putExtra("url", "http://203.0.113.10/api/hd/duihuan/index.php?uid=");
						intent.putExtra("tag", "wc_event");
						intent.putExtra("title", "titlename");
						startActivity(intent);
					}else{
						iszk=0;
						popupWindow.dismiss();	
						popupWindow = null;	
						noLogin();
					}
					}
				});
		/**新品新折**/
		LinearLayout menu5 = (LinearLayout) this.layout.findViewById(R.id.slidemenu_5);
		menu5.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if(!StringUtil.isNullOrEmpty(phone)&&phone.length()==11){	
					iszk=0;
	    			popupWindow.dismiss();	
	    			popupWindow = null;	
					Intent localIntent = new Intent(ctx, shopinfo_add.class);
					
					startActivity(localIntent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}else{
					iszk=0;
					popupWindow.dismiss();	
					popupWindow = null;	
					noLogin();
				}
			 }	
        });
		
		// The avatar is loaded only when a URL is stored; otherwise the view keeps whatever the
		// layout gives it.
		String u_img = sharedu.loadStringSharedPreference("avatarlarge"); // 图片
		System.out.println(""+u_img);
		if(u_img!=null && u_img.length()>0){
			tx_img = (ScaleImageView) this.layout.findViewById(R.id.tx_img);
			
			mImageFetcher.loadImage(u_img, tx_img);
		}
		
		/**发表建议**/
		LinearLayout menu10 = (LinearLayout) this.layout.findViewById(R.id.slidemenu_10);
		menu10.setOnClickListener(new OnClickListener(){


					@Override
					public void onClick(View v) {
						iszk=0;
		    			popupWindow.dismiss();	
		    			popupWindow = null;	
						Intent localIntent = new Intent(ctx,
								advise.class);

						startActivity(localIntent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}		
        });
		/**草稿箱**/
		LinearLayout menu15 = (LinearLayout) this.layout.findViewById(R.id.slidemenu_15);
		menu15.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {

						if(!StringUtil.isNullOrEmpty(phone)&&phone.length()==11){
							iszk=0;
			    			popupWindow.dismiss();	
			    			popupWindow = null;	
							Intent localIntent = new Intent(ctx, draftbox.class);
							startActivity(localIntent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							
						}else{
							iszk=0;
							popupWindow.dismiss();	
							popupWindow = null;	
							/** 
							 * 提示登录
							 * **/
							noLogin();
						}
					}
				});
		/***商家入口**/
		LinearLayout menu14 = (LinearLayout) this.layout.findViewById(R.id.slidemenu_14);
		// The merchant entry is made visible only when the registration reply set isyzht;
		// otherwise it keeps the visibility the layout gives it.
		if(isyzht==1){
			menu14.setVisibility(View.VISIBLE);
		}
		menu14.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!StringUtil.isNullOrEmpty(phone)&&phone.length()==11){
					iszk=0;	
	    			popupWindow.dismiss();	
	    			popupWindow = null;	
				Intent it = new Intent();
				it.setAction(Intent.ACTION_VIEW);
				// Opens the merchant login page in an external viewer through ACTION_VIEW, with
				// the user id appended to the query string.
				Uri content_url = Uri.parse("http://203.0.113.10/api/gcgh/shop/login.php?uid="+userid);
				it.setData(content_url); 
				ctx.startActivity(it);
				}else{
					iszk=0;
					popupWindow.dismiss();	
					popupWindow = null;	
					noLogin();
				}
			}	
		});
		/***优惠列表**/
		LinearLayout menu11 = (LinearLayout) this.layout.findViewById(R.id.slidemenu_11);
		menu11.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!StringUtil.isNullOrEmpty(phone)&&phone.length()==11){
					iszk=0;	
	    			popupWindow.dismiss();	
	    			popupWindow = null;	
				Intent localIntent = new Intent(ctx, NewPreferentialActivity.class);
				
				startActivity(localIntent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				}else{
					iszk=0;
					popupWindow.dismiss();
					popupWindow = null;
					/** 
					 * 提示登录
					 * **/
					noLogin();
				}
			}	
		});
		/***用户头像**/
		RelativeLayout menu6 = (RelativeLayout) this.layout.findViewById(R.id.txt_head_img);	
		menu6.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				iszk=0;
    			popupWindow.dismiss();	
    			popupWindow = null;	
				Intent localIntent = new Intent(ctx, UserCenterActivity.class);				
				startActivity(localIntent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}	
		});
		/***喜欢**/
		LinearLayout menu9 = (LinearLayout) this.layout.findViewById(R.id.slidemenu_6);
		menu9.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(!StringUtil.isNullOrEmpty(phone)&&phone.length()==11){
							iszk=0;
			    			popupWindow.dismiss();	
			    			popupWindow = null;	
							Intent localIntent = new Intent(ctx, UserBooks.class);
							startActivity(localIntent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}else{
							iszk=0;
							popupWindow.dismiss();
							popupWindow = null;
							/** 
							 * 提示登录
							 * **/
							noLogin();
						}
					}
				});	
		/**消息中心**/
		LinearLayout menu7 = (LinearLayout) this.layout.findViewById(R.id.slidemenu_7);
		menu7.setOnClickListener(new OnClickListener(){
					
					@Override
					public void onClick(View v) {

						if(!StringUtil.isNullOrEmpty(phone)&&phone.length()==11){
							// Saves the current server total as the new baseline in a preferences
							// file named per user, so the badge stays hidden until the server
							// total rises past it.
							spu=new SharedPreferencesUtils(Index_Menu.this.ctx, "message_total"+userid);
							spu.saveSharedPreferences("message_total", msg_count);
							msg_count=0;
							ll_tip.setVisibility(View.GONE);
							
							iszk=0;
			    			popupWindow.dismiss();	
			    			popupWindow = null;
							Intent localIntent = new Intent(ctx, MessageActivity.class);				
							startActivity(localIntent);
							overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						}else{
							iszk=0;
							popupWindow.dismiss();
							popupWindow = null;
							/** 
							 * 提示登录
							 * **/
							noLogin();
						}
					}
				});
			/**设置**/
			LinearLayout menu8 = (LinearLayout) this.layout.findViewById(R.id.slidemenu_8);
			menu8.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							iszk=0;
			    			popupWindow.dismiss();	
			    			popupWindow = null;		    			
			    			// Clears the new-version flag so the marker no longer shows the next
			    			// time the menu is built.
			    			isnew=0;	    			
							Intent localIntent = new Intent(ctx, aboutus.class);
							startActivity(localIntent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}
			});
			/**帮助**/
			LinearLayout menu13 = (LinearLayout) this.layout.findViewById(R.id.slidemenu_13);
			menu13.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							iszk=0;
			    			popupWindow.dismiss();	
			    			popupWindow = null;		    			
			    			isnew=0;	    			
							Intent localIntent = new Intent(ctx, help.class);
							startActivity(localIntent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}
			});
		}
		
	}
	/**
	 * Fills the pager with four pages: the first tab starts its real activity, the other three
	 * start placeholder activities that are swapped out on first visit by tabInit2 to tabInit4.
	 */
	private void tabinit()
	{
		pager = (ScaleViewPager) this.findViewById(R.id.viewpage);   
        listv = new ArrayList<View>(); 
        
        // 推荐
        Intent intent= new Intent(this,Index_RecommendActivity.class);
        // The ids "A" to "D" are how later code looks the tab activities up again through
        // manager.getActivity and restarts them from the filter lists.
        listv.add(getViewOncreate("A",intent));
       //橱窗
        Intent intent2= new Intent(this,blank.class);
        
        listv.add(getViewOncreate("B",intent2));
	    // 附近
        Intent intent3= new Intent(this,blank.class);
        listv.add(getViewOncreate("C",intent3));
        //点滴
        Intent intent4= new Intent(this,blank.class);
        listv.add(getViewOncreate("D",intent4));
        pagerLoad();
	}
	/**
	 * Swaps the placeholder at index 1 for the real activity on first visit and rebuilds the pager
	 * adapter so it picks up the new view; later calls do nothing.
	 */
	private void tabInit2(){  
		if(load2==0){
			// Removing and re-adding at the same index keeps listv in tab order, which getCount
			// and instantiateItem rely on.
			listv.remove(1);
			Intent intent2= new Intent(this,Index_SaleActivity.class);
			listv.add(1,getViewOncreate("B",intent2));
			pagerLoad();
			load2=1;
		}
	}
	private void tabInit3(){
		if(load3==0){
			listv.remove(2);
			Intent intent3= new Intent(this,Index_NearActivity.class);
			listv.add(2,getViewOncreate("C",intent3));
			pagerLoad();
			load3=1;
		}
	}
	private void tabInit4(){
		if(load4==0){
			listv.remove(3);
			Intent intent4= new Intent(this,Index_OrderActivity.class);
			listv.add(3,getViewOncreate("D",intent4));
			pagerLoad();
			load4=1;
		}
	}
	/**
	 * Installs a fresh adapter over listv; because the adapter reads listv directly, it must be
	 * reinstalled after any page view is replaced.
	 */
	private void pagerLoad()
	{
		    pager.setAdapter(new PagerAdapter(){
				 @Override
				 public int getCount() {
						 return listv.size();  
				 }

				 @Override
				 public boolean isViewFromObject(View arg0, Object arg1) {
						// Each page object is the view itself, returned by instantiateItem, so an
						// identity comparison is enough.
						return arg0==arg1;
				 }
				 @Override
				 public void destroyItem(View container, int position,Object object) {  
					((ViewPager) container).removeView(listv.get(position));
					}
					

				 @Override
				 public Object instantiateItem(View container, int position) {
					 ((ViewPager) container).addView(listv.get(position));
				     return listv.get(position);
				 }

				 @Override
				 public void finishUpdate(View container) {
				 }

				 @Override
				 public void restoreState(Parcelable state, ClassLoader loader) {
				 }

				 @Override
				 public Parcelable saveState() {
					 // No state is saved, so pages are rebuilt from listv rather than restored.
					 return null;
				 }

				 @Override
				 public void startUpdate(View container) {
				 }
				 
		    } );
		    pager.setOnPageChangeListener(new OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int arg0) { 

				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) { 
				}

				@Override
				public void onPageSelected(int arg0) { 
					pager.setCurrentItem(arg0);  
				}
		    	
		    });
	}
	/**
	 * Starts or reuses the activity under the given id and returns its decor view so it can be
	 * hosted as a pager page.
	 */
	private View getViewOncreate(String id,Intent intent){
	   return   manager.startActivity(id,intent ).getDecorView();
		
	}
	private void right_menuInit(){   
		btn_control = (ImageButton)findViewById(R.id.gomenu);
		btn_control.setVisibility(View.VISIBLE); 
		btn_control.setOnClickListener(new OnClickListener() {   
	   		@Override  
			public void onClick(View v) {  
	   			int y = btn_control.getTop();
	   			// The menu button uses a fifth of the screen width as the popup's left margin; the
	   			// popup's top is the button's own top edge.
	   			int x = getWindowManager().getDefaultDisplay().getWidth() / 5;  
	   			Animation ani1=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shopinfo_dp_bj_in); 
				index_bj.setVisibility(RelativeLayout.VISIBLE);       
				index_bj.startAnimation(ani1);	
				showPopupWindow(x, y);
	   		}
		});
		
		btn_search = (ImageButton)findViewById(R.id.title_btn_search);
		btn_search.setVisibility(View.VISIBLE); 
		btn_search.setOnClickListener(new OnClickListener() {   
	   		@Override  
			public void onClick(View v) {  
	   			// Passes the current open state so searchShow toggles the overlay.
	   			searchShow(issearch);
	   		}
		});
	}
		/**
		 * Wraps the first occurrence of each space-separated search term inside val in a red font
		 * tag for Html.fromHtml. For val "beef noodles" and search "noodles", pos is 5, before is
		 * "beef " and the result is "beef <font color=red>noodles</font>".
		 */
		private String getchangeColor(String val){
			String old = val;
			try{
			String[] str = txtSearch.getText().toString().split(" ");
			for (int i = 0; i < str.length; i++) {
				int pos = val.indexOf(str[i]);
				if(pos==0){ 
					pos=pos+1; 
				}
				String before = val.substring(0, pos);
				String marked = "<font color=red>" + str[i] + "</font>"; 
				// after is cut by length, not by pos, so it starts right past the term in the
				// already-marked string.
				String after = val.substring(before.length() + str[i].length());
				val = before + marked + after;
			} 
			return val;
			}catch(Exception e){
				return old;
			}
		}
		LinearLayout list_d1;
		LinearLayout list_d2;
		LinearLayout list_d3;
		
		ImageView list_i1;
		ImageView list_i2;
		ImageView list_i3;
		
		/**
		 * Hides all three dropdown lists and their indicator images at once; item picks and
		 * closing the search overlay call it.
		 */
		private void colsealllist(){
			list_d1.setVisibility(LinearLayout.GONE);
			list_d2.setVisibility(LinearLayout.GONE);
			list_d3.setVisibility(LinearLayout.GONE);
			
			list_i1.setVisibility(ImageView.GONE);
			list_i2.setVisibility(ImageView.GONE);
			list_i3.setVisibility(ImageView.GONE); 
		}
		/**
		 * Binds the three dropdowns, fills the type and area lists from cache at once, then
		 * replaces them with fresh data from a background thread. The thread posts message 1, and
		 * the handler rebinds the adapters on the main thread.
		 */
		public void binddata(){
			list_d1 = ((LinearLayout)findViewById(R.id.list_d1));
			list_d2 = ((LinearLayout)findViewById(R.id.list_d2));
			list_d3 = ((LinearLayout)findViewById(R.id.list_d3));
			list_i1 = ((ImageView)findViewById(R.id.list_i1));
			list_i2 = ((ImageView)findViewById(R.id.list_i2));
			list_i3 = ((ImageView)findViewById(R.id.list_i3));
			onebindData();
			twobindData();
			threebindData();
			
			// Cached lists go in first so the dropdowns are never empty while the network call
			// runs.
			data1 = op_index.gettypebycache();
			data2 = op_index.getareabycache();
			setdata(); 
			// data1 and data2 are replaced off the main thread; the adapters only see the new
			// lists once the handler runs setdata.
			new Thread(new Runnable(){
				@Override
				public void run() {
					data1 = op_index.gettype();
					data2 = op_index.getarea();

					Message m = new Message();
					m.what =1;
					myMessageHandler.sendMessage(m);
				}
			}).start();
			
		}
		/**
		 * Rebuilds both adapters around whatever lists data1 and data2 now hold; onebindData and
		 * twobindData must have run so listone and listtwo exist.
		 */
		public void setdata(){ 
			adapter1 = new SimpleAdapter(this, data1, R.layout.index_top_items,
					new String[] {"name","value"},
					new int[] { R.id.txt_search,R.id.txt_id});
			listone.setAdapter(adapter1); 
			adapter2 = new SimpleAdapter(this, data2, R.layout.index_top_items,
					new String[] {"name","value"},
					new int[] { R.id.txt_search,R.id.txt_id});
			listtwo.setAdapter(adapter2);
		}
		
		 private ListView listone;
		/**
		 * Type dropdown: a pick closes the lists, shows its label on the type button, stores its
		 * id and label in the current tab's static fields and restarts that tab.
		 */
		private void onebindData()
		{	
		
	        listone = (ListView) findViewById(R.id.listone);
	        listone.setDividerHeight(0);
	        listone.setHeaderDividersEnabled(false);
	        listone.setOnItemClickListener(new OnItemClickListener(){
	 
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) { 
						
						colsealllist();
						
						TextView txt_search = (TextView)arg1.findViewById(R.id.txt_search);  
						TextView txt_id= (TextView)arg1.findViewById(R.id.txt_id);   
						 btntype.setText(txt_search.getText()+"");
						 // Only tabs 0 to 2 take filters; on tab 3 the button label changes but no
						 // field is written and no activity restarted.
						 if(curr==0){
							 type1 = txt_id.getText()+"";
							 type1txt=txt_search.getText()+""; 
							Intent intent1= new Intent(ctx,Index_RecommendActivity.class);
				    		 // The intent carries no extras, so the restarted tab can only learn
				    		 // the choice from the static fields written just above.
				    		 manager.startActivity("A",intent1);
						 }else if(curr==1){
							 type2 = txt_id.getText()+"";
							 type2txt=txt_search.getText()+""; 
							Intent intent2= new Intent(ctx,Index_SaleActivity.class);
				    		 manager.startActivity("B",intent2);
						 }else  if(curr==2){
							 type3 = txt_id.getText()+"";
							 type3txt=txt_search.getText()+""; 
						
							Intent intent3= new Intent(ctx,Index_NearActivity.class);
				    		manager.startActivity("C",intent3);
						 }
					}	
		        	
		        });   
			
		}  
		 private ListView listtwo;
		/**
		 * Area dropdown, built the same way as the type one but writing the area fields.
		 */
		private void twobindData()
		{
			listtwo = (ListView) findViewById(R.id.listtwo);
			listtwo.setDividerHeight(0);
			listtwo.setHeaderDividersEnabled(false);
			listtwo.setOnItemClickListener(new OnItemClickListener(){
				
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {	
					
							colsealllist();
							
							TextView txt_search = (TextView)arg1.findViewById(R.id.txt_search);  
							TextView txt_id= (TextView)arg1.findViewById(R.id.txt_id); 
							 btnarea.setText(txt_search.getText()+"");
							 if(curr==0){
								 area1 = txt_id.getText()+"";
								 area1txt=txt_search.getText()+""; 
								Intent intent1= new Intent(ctx,Index_RecommendActivity.class);
					    		 manager.startActivity("A",intent1);
							 }else if(curr==1){
								 area2 = txt_id.getText()+"";
								 area2txt=txt_search.getText()+""; 
								Intent intent2= new Intent(ctx,Index_SaleActivity.class);
					    		 manager.startActivity("B",intent2);
							 }else  if(curr==2){
								 area3 = txt_id.getText()+"";
								 area3txt=txt_search.getText()+""; 
							
								Intent intent3= new Intent(ctx,Index_NearActivity.class);
					    		manager.startActivity("C",intent3);
							 }
						 
						}	
			        	
			        });
					
		}
		 private ListView listthree;
		/**
		 * order_s and order_id are parallel arrays of equal length: row i shows order_s[i] and
		 * carries order_id[i], e.g. the third row yields the id "0" and the first the empty
		 * string.
		 */
		String[] order_s={"默认排序","距离最近","按评价","费用高到低","费用低到高"}; 
		String[] order_id={"","3","0","1","2"};  
		int dqactivity=0;
		
		/**
		 * Sort dropdown, filled locally from the two arrays rather than from cache or network,
		 * then writing the px fields for the current tab.
		 */
		private void threebindData()
		{	
			listthree = (ListView) findViewById(R.id.listthree);
			data3 = new ArrayList<HashMap<String, Object>>();   
			for(int i=0;i<order_s.length;i++)
			{
				// This local map shadows the row field; each pass adds a new map, so the five rows
				// stay distinct.
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("name", order_s[i]);
				row.put("value", order_id[i]);
				data3.add(row);
			} 
			adapter3 = new SimpleAdapter(this, data3, R.layout.index_top_items,
					new String[] {"name","value"},
					new int[] { R.id.txt_search,R.id.txt_id});
			listthree.setAdapter(adapter3);  

			listthree.setDividerHeight(0);
			listthree.setHeaderDividersEnabled(false);
			listthree.setOnItemClickListener(new OnItemClickListener(){
		
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {  
					
					TextView txt_search = (TextView)arg1.findViewById(R.id.txt_search);  
					TextView txt_id= (TextView)arg1.findViewById(R.id.txt_id); 
					 btnorder.setText(txt_search.getText()+"");
					 if(curr==0){
						 px1 = txt_id.getText()+"";
						 px1txt=txt_search.getText()+"";
						Intent intent1= new Intent(ctx,Index_RecommendActivity.class);
			    		 manager.startActivity("A",intent1);
					 }else if(curr==1){
						 px2 = txt_id.getText()+"";
						 px2txt=txt_search.getText()+"";
						Intent intent2= new Intent(ctx,Index_SaleActivity.class);
			    		 manager.startActivity("B",intent2);
					 }else  if(curr==2){
						 px3 = txt_id.getText()+"";
						 px3txt=txt_search.getText()+"";
						Intent intent3= new Intent(ctx,Index_NearActivity.class);
			    		manager.startActivity("C",intent3);
					 }
				}	
	        	
	        });   
		}   
		private boolean issearch=false;
		/**
		 * Opens or closes the search overlay depending on shown and flips issearch to match; the
		 * same loaded animation is started on the dimming layer and both search panels.
		 */
		private void searchShow(boolean shown){
			if (shown == false) {
				issearch=true; 
				bsearchLayout.setClickable(true);
				Animation ani1= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shopinfo_dp_bj_in); 
				index_bj_s.setVisibility(RelativeLayout.VISIBLE);       
				index_bj_s.startAnimation(ani1);
				tsearchLayout.setVisibility(LinearLayout.VISIBLE);
				tsearchLayout.startAnimation(ani1);
				bsearchLayout.setVisibility(LinearLayout.VISIBLE);
				bsearchLayout.startAnimation(ani1); 
			} else {	
				issearch=false;
				colsealllist();
				// Closing also makes the bottom panel unclickable, so the invisible panel no
				// longer takes touches.
				bsearchLayout.setClickable(false);
				Animation ani1= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shopinfo_dp_bj_out); 
				index_bj_s.setVisibility(RelativeLayout.GONE);       
				index_bj_s.startAnimation(ani1);
				tsearchLayout.setVisibility(LinearLayout.INVISIBLE);
				tsearchLayout.startAnimation(ani1);
				bsearchLayout.setVisibility(LinearLayout.INVISIBLE);
				bsearchLayout.startAnimation(ani1);
			}
		  
		}
		
		/**
		 * Hides the search panels at once, without animation or the dimming layer, and only when
		 * the overlay is open.
		 */
		private void searchclose(){
			if (issearch) {
				issearch=false;
				tsearchLayout.setVisibility(LinearLayout.INVISIBLE);
				bsearchLayout.setVisibility(LinearLayout.INVISIBLE); 
				bsearchLayout.setClickable(false);
			}
		}
		/**
		 * Hosts the tab activities; created in onCreate before tabinit, which starts activities
		 * through it.
		 */
		LocalActivityManager manager = null;  
	@Override
		public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
	        ctx=this;
			// first() builds its request from ctx, which is assigned on the line above.
			first();
	        DisplayMetrics dm = new DisplayMetrics();     
	        getWindowManager().getDefaultDisplay().getMetrics(dm);      
	        swidth = dm.widthPixels;      
	        sheight = dm.heightPixels;
			// Android requires window features to be requested before the content view is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.index_menu);
			PushManager.startWork(getApplicationContext(), 0,
					Utils.getMetaValue(this, "api_key"));
			lmp = LocationManagerProxy.getInstance(this);
			myLocationChanged = new MyLocationChanged();
			// Asks for one location fix; MyLocationChanged removes the updates after the first
			// non-null result.
			enableMyLocation();
			manager = new LocalActivityManager(this,true); 
			// The manager receives the saved state before any child activity is started in
			// tabinit.
			manager.dispatchCreate(savedInstanceState);
			tabinit();
			// After a one-second delay, switches to tab 1 when the launch intent's t extra is "yh"
			// or to tab 3 when it is "ph", forcing that tab's real activity to load first.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					String t="";
					try{
						t=getIntent().getStringExtra("t");
					}catch(Exception e){
						
					}
					if("yh".equals(t)){
						curr=1;
						tabInit2(); 
						pager.setCurrentItem(1);
						imgRecommend.setSelected(false);
						imgSale.setSelected(true);
						imgNear.setSelected(false);
						imgOrder.setSelected(false);
						btns_bg1.setSelected(false);
						btns_bg2.setSelected(true);
						btns_bg3.setSelected(false);
						btns_bg4.setSelected(false); 
					}else if("ph".equals(t)){
						curr=3;
						tabInit4(); 
						pager.setCurrentItem(3);
						imgRecommend.setSelected(false);
						imgSale.setSelected(false);
						imgNear.setSelected(false);
						imgOrder.setSelected(true);
						btns_bg1.setSelected(false);
						btns_bg2.setSelected(false);
						btns_bg3.setSelected(false);
						btns_bg4.setSelected(true); 
					}
					
					
				}
			}, 1000); 
				
			// Read before the version thread starts, because the handler compares the server
			// version with this value when message 4 arrives.
			currentVersion = getCurrentVersion();
			// 检查版本
			SharedPreferences preferences = ctx.getSharedPreferences("cancelcount",
					Context.MODE_PRIVATE);
			int count = preferences.getInt("count", 0);
			System.out.println("count--->"+count);
			// Fetches version info off the main thread and posts it as message 4 to the handler.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String[] result = op_checkversion.getVersionInfo();
					Message message = Message.obtain();
					message.what = 4;
					message.obj = result;
					myMessageHandler.sendMessage(message);
				}
			});
			thread.start();
			
			index_bj = (RelativeLayout)findViewById(R.id.index_bj); 
			// Makes the dimming layer behind the menu semi-transparent, 150 out of 255.
			index_bj.getBackground().setAlpha(150);
			
	    	imgRecommend = (ImageView)findViewById(R.id.btn_recommend);
	        imgSale = (ImageView)findViewById(R.id.btn_sale);
	        imgNear = (ImageView)findViewById(R.id.btn_near);
	        imgOrder = (ImageView)findViewById(R.id.btn_order); 
	        
	        btns_bg1 = (LinearLayout)findViewById(R.id.btns_bg1); 
	        btns_bg2 = (LinearLayout)findViewById(R.id.btns_bg2); 
	        btns_bg3 = (LinearLayout)findViewById(R.id.btns_bg3); 
	        btns_bg4 = (LinearLayout)findViewById(R.id.btns_bg4); 
	        

	        btn_bg1 = (LinearLayout)findViewById(R.id.btn_bg1); 
	        btn_bg2 = (LinearLayout)findViewById(R.id.btn_bg2); 
	        btn_bg3 = (LinearLayout)findViewById(R.id.btn_bg3); 
	        btn_bg4 = (LinearLayout)findViewById(R.id.btn_bg4); 
	        

	        // The first tab starts selected to match the pager, which starts on page 0.
	        imgRecommend.setSelected(true); 
	        btns_bg1.setSelected(true); 
	        
	        btn_bg1.setOnClickListener(new OnClickListener() {   
		   		@Override  
				public void onClick(View v) {   
		   			// Tapping the tab that is already current clears it through its activity's
		   			// clearall instead of only reselecting it.
		   			if(curr==0){
						 recommendTab = (Index_RecommendActivity) manager.getActivity("A");
						 recommendTab.clearall();  
					 }
		   			curr=0; 
		   			pager.setCurrentItem(0);
		   			
		   			imgRecommend.setSelected(true);
		   			imgSale.setSelected(false);
		   			imgNear.setSelected(false);
		   			imgOrder.setSelected(false);
		   			btns_bg1.setSelected(true);
		   			btns_bg2.setSelected(false);
		   			btns_bg3.setSelected(false);
		   			btns_bg4.setSelected(false); 
		   		}
			}); 
	        btn_bg2.setOnClickListener(new OnClickListener() {   
		   		@Override  
				public void onClick(View v) {  
		   			if(curr==1){
						 saleTab = (Index_SaleActivity) manager.getActivity("B");
						 saleTab.clearall();
					 }
		   			curr=1;
		   	        // Loads the real sale activity the first time before the pager moves to it.
		   	        tabInit2();
					pager.setCurrentItem(1);
					imgRecommend.setSelected(false);
		   			imgSale.setSelected(true);
		   			imgNear.setSelected(false);
		   			imgOrder.setSelected(false);
		   			btns_bg1.setSelected(false);
		   			btns_bg2.setSelected(true);
		   			btns_bg3.setSelected(false);
		   			btns_bg4.setSelected(false); 
		   		}
			});  
	        btn_bg3.setOnClickListener(new OnClickListener() {   
		   		@Override  
				public void onClick(View v) {
		   			if(curr==2){
						 nearTab = (Index_NearActivity) manager.getActivity("C");
						 nearTab.clearall();
					 }
		   			curr=2;
		   			tabInit3();
		   			pager.setCurrentItem(2);
					imgRecommend.setSelected(false);
		   			imgSale.setSelected(false);
		   			imgNear.setSelected(true);
		   			imgOrder.setSelected(false);
		   			btns_bg1.setSelected(false);
		   			btns_bg2.setSelected(false);
		   			btns_bg3.setSelected(true);
		   			btns_bg4.setSelected(false); 
		   		}
			});  
	        btn_bg4.setOnClickListener(new OnClickListener() {   
		   		@Override  
				public void onClick(View v) {
		   			curr=3;
		   			tabInit4(); 
		   			pager.setCurrentItem(3);
					imgRecommend.setSelected(false);
		   			imgSale.setSelected(false);
		   			imgNear.setSelected(false);
		   			imgOrder.setSelected(true);
		   			btns_bg1.setSelected(false);
		   			btns_bg2.setSelected(false);
		   			btns_bg3.setSelected(false);
		   			btns_bg4.setSelected(true); 
					// 点滴滑动到最底部
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(!Index_OrderActivity.mAdapterView.isStackFromBottom()){
								Index_OrderActivity.mAdapterView.setStackFromBottom(true);
							}
							Index_OrderActivity.mAdapterView.setStackFromBottom(false);
						}
					}, 1000);
		   		}
			}); 
	        /**
			 * 载入图片
			 */
			mImageFetcher = new ImageFetcher(this, 300);
			mImageFetcher.setLoadingImage(R.drawable.about_img1);
			mImageFetcher.setExitTasksEarly(false);
			
			// A shop id left in preferences leads to a dialog offering to reopen that shop; with
			// none stored, no dialog is shown.
			String dpshopid = getoldvalue();
			if(!StringUtil.isNullOrEmpty(dpshopid)){
			 vdialog = new VersionDialog(ctx, R.style.commondialog,
					  "提示", "是否进入上次评论商家", new VersionDialog.CommonDialogListener() {
				
				@Override
				public void onClick(View view) {
					if (view.getId()==R.id.dialog_ok) {
					 Intent i = new Intent(ctx,shopinfo.class);  
						 i.putExtra("sid", dpshopid);
							startActivity(i);
							Index_Menu.this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						    vdialog.dismiss();
					
					}else {
						 // Declining clears both stored values so the dialog does not appear on
						 // the next start.
						 setoldvalue("","");
					     vdialog.dismiss();
					}
					
				}
			}, "确定", "取消");
			vdialog.show();
			}
		}
		/**
		 * Stores the shop id that getoldvalue later reads and a value under a second key, both in
		 * the same private preferences file.
		 */
		public void setoldvalue(String value,String shopid){
			SharedPreferences MyPreferences = getSharedPreferences("gcgh_zjdp",	Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = MyPreferences.edit();
            editor.putString("dpvalue",value);
            editor.putString("dpshopid",shopid);
			editor.commit();
           
		}
        /**
         * Returns the stored shop id, or an empty string when none is stored or reading fails.
         */
        public String getoldvalue(){
        	String s="";
        	try{
	        	SharedPreferences sp = getSharedPreferences("gcgh_zjdp", Activity.MODE_PRIVATE);      
	        	s = sp.getString("dpshopid", "");
        	}catch(Exception e){
        		
        	}
        	return s;
        }
	/**
	 * Shows the photo source chooser: index 0 is the album, 2 the QR-code scanner and any other
	 * the camera. Logged-in users first choose a picture type, which sets typeStr to "0" for the
	 * first type and "1" for the second.
	 */
	private void show() {
		    
			itemdialog = new ItemsDialog(ctx, R.style.commondialog, "请选择",
					camtype, new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							itemdialog.dismiss();
						}
					}, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								final int arg2, long arg3) {
							itemdialog.dismiss();
							//读取用户登录信息
		            		sharedu = new SharedPreferencesUtils(ctx, null); 
		            		// These locals shadow the fields of the same name and are the values
		            		// the nested listeners read.
		            		final String userid = sharedu.loadStringSharedPreference("userid");	  
		            		final String usertype = sharedu.loadStringSharedPreference("usertype");

		            		if(arg2 == 0){
		            			/** 添加相册选择操作 **/
                        		if(!StringUtil.isNullOrEmpty(userid)){
                        			items = new ItemsDialog(ctx, R.style.commondialog, "请选择图片类型",
                        					types, new android.view.View.OnClickListener() {
                        						@Override
                        						public void onClick(View v) {
                        							items.dismiss();
                        						}
                        					}, new AdapterView.OnItemClickListener() {
                        						@Override
                        						public void onItemClick(AdapterView<?> arg0, View arg1,
                        								int position, long arg3) {
                        							Intent intent = new Intent(ctx,PhotoAlbumActivity.class);
                        							if(position==0){
                        								typeStr = "0";
                        							}else{
                        								typeStr = "1";
                        							}
                        							items.dismiss();
                        							intent.putExtra("pic_type", typeStr);//从系统相来来取
                        							// Users whose stored usertype is "1" are sent as
                        							// "zj", everyone else as "public".
                        							if(!StringUtil.isNullOrEmpty(userid)&&(usertype+"").equals("1")){
                        								intent.putExtra("usertype", "zj");
                        							}else{
                        								intent.putExtra("usertype", "public");
                        							}
                        							intent.putExtra("from", "home");
                        						    ctx.startActivity(intent);
                        							overridePendingTransition(R.anim.push_left_in,
                        									R.anim.push_left_out);
                        						}
                        					});
                        			items.show();
                        		}else{
                        			// Without a user id the album opens at once, with no
                        			// picture-type step and no pic_type extra.
                        			Intent intent = new Intent(ctx,PhotoAlbumActivity.class);
            						if(!StringUtil.isNullOrEmpty(userid)&&(usertype+"").equals("1")){
        								intent.putExtra("usertype", "zj");
        							}else{
        								intent.putExtra("usertype", "public");
        							}
            						intent.putExtra("from", "home");
            						    ctx.startActivity(intent);
            							overridePendingTransition(R.anim.push_left_in,
            									R.anim.push_left_out);
            					
                        		}
		            		
							}
							else if(arg2 == 2){
								Intent intent = new Intent(ctx, CaptureActivity.class);
								ctx.startActivity(intent);
								overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
							}
							else{
								if(!StringUtil.isNullOrEmpty(userid)){
                        			items = new ItemsDialog(ctx, R.style.commondialog, "请选择图片类型",
                        					types, new android.view.View.OnClickListener() {
                        						@Override
                        						public void onClick(View v) {
                        							items.dismiss();
                        						}
                        					}, new AdapterView.OnItemClickListener() {
                        						@Override
                        						public void onItemClick(AdapterView<?> arg0, View arg1,
                        								int arg2, long arg3) {
                        							
                        							if(arg2==0){
                        								typeStr = "0";
                        							}else{
                        								typeStr = "1";
                        							}
                        							items.dismiss();
                        							if (Environment.getExternalStorageState().equals(
                            		        				Environment.MEDIA_MOUNTED)){ 
                            		        			String dirName = SDCARD_ROOT + "/norsarel/camera";  
                            		        			File dir = new File(dirName);
                            		        			if (!dir.exists())
                            		        				dir.mkdirs(); 
                            		        			// The file name is an MD5 of the time formatted to
                            		        			// the second, so two captures in the same second
                            		        			// share a name.
                            		        			String fileName = MD5.getMessageDigest(DateFormat.format(
                            		        					"yyyy-MM-dd-HH-mm-ss",
                            		        					System.currentTimeMillis()).toString().getBytes())
                            		        					+ ".jpg";   
                            		        			// The path is kept in a field because the camera
                            		        			// writes the image there and onActivityResult reads
                            		        			// it back.
                            		        			path = dir + "/" + fileName; 
                            		        		    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            		        			File file = new File(path);
                            		        			Uri outputFileUri = Uri.fromFile(file);
                            		        			i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri); 
                            		        			startActivityForResult(i, PHOTOHRAPH);
                            		        		} else {
                            		        			ToastUtil.toastShort(ctx, "未检测到SD卡");
                            		        		} 
                        						}
                        					});
                        			items.show();
                        		}else{
                        		    if (Environment.getExternalStorageState().equals(
                		        				Environment.MEDIA_MOUNTED)){ 
                		        			String dirName = SDCARD_ROOT + "/norsarel/camera";    
                		        			File dir = new File(dirName);
                		        			if (!dir.exists())
                		        				dir.mkdirs();
                		        			String fileName = MD5.getMessageDigest(DateFormat.format("yyyy-MM-dd-HH-mm-ss",
                		        					System.currentTimeMillis()).toString().getBytes())
                		        					+ ".jpg";
                		        			path = dir + "/" + fileName;
                		        		    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                		        			File file = new File(path);
                		        			Uri outputFileUri = Uri.fromFile(file);
                		        			i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri); 
                		        			startActivityForResult(i, PHOTOHRAPH);
                		        		} else {
                		        			ToastUtil.toastShort(ctx, "未检测到SD卡");
                		        		} 
                        		}
									
							}
						}
					});
			itemdialog.show();
			
		}
		
		/**
		 * On any successful result, opens a review screen with the user id, the photo path and
		 * typeStr; for a camera result the image is first shrunk by getNewImg, which rewrites
		 * path.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			System.out.println("-->"+requestCode);
			if(resultCode == Activity.RESULT_OK){
				if(requestCode == PHOTOHRAPH){
					getNewImg();
				}
		
   			
				sharedu = new SharedPreferencesUtils(ctx, null); 
        		String userid = sharedu.loadStringSharedPreference("userid");  
        		String usertype =sharedu.loadStringSharedPreference("usertype");
        		Intent intent = new Intent();
        		intent.putExtra("userid", userid);
        		intent.putExtra("path", path);
        		intent.putExtra("pic_type", typeStr);
        		
   		        // Users with usertype "1" get the zjdp screen, all others the userdp screen.
   		        if(!StringUtil.isNullOrEmpty(userid)&&usertype.equals("1")){
   		        	intent.setClass(ctx, shopinfo_zjdp.class);
   		        }else{
   		        	intent.setClass(ctx, shopinfo_userdp.class);
   		        }
				startActivity(intent); 
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		/**
		 * Reads the EXIF rotation, decodes the photo scaled to the screen size, rotates it upright
		 * and saves it as a JPEG at quality 70. path then points to the new file.
		 */
		private void getNewImg(){ 
  			int degree = BitmapUtil.readPictureDegree(path);
  			Bitmap bm = BitmapUtil.getDrawable(path,1,swidth,sheight);
  			bm = BitmapUtil.rotaingImageView(degree, bm);
  			
			if (Environment.getExternalStorageState().equals(
	        				Environment.MEDIA_MOUNTED)){
	        			String dirName = SDCARD_ROOT + "/norsarel/camera";
	        			File dir = new File(dirName);
	        			if (!dir.exists())
	        				dir.mkdirs();
	        			// The file name is fixed, so each capture overwrites the previous shrunken
	        			// copy.
	        			File file = new File(dir, MD5.getMessageDigest("pic1".getBytes()) + ".jpg");
	        			try {
							file.createNewFile();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
	        		    FileOutputStream outputStream = null;
						try {
							outputStream = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						bm.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);  //保存接小图地址						
						path = file.getAbsolutePath();
	        		} else {
	        			ToastUtil.toastShort(ctx, "未检测到SD卡");
	        		}  
  			}
		/**
		 * Requests unread message counts only when a user id is stored; the raw reply is posted as
		 * message 2000.
		 */
		private void getMessageCount() {
			 sharedu = new SharedPreferencesUtils(ctx, null);  
			 userid =  sharedu.loadStringSharedPreference("userid");
			if(!StringUtil.isNullOrEmpty(userid)){
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
		            	Map<String,String> maps = new HashMap<String,String>();
		            	maps.put("userid", userid);
						try {
							String result = httpclient.requestByPost("http://203.0.113.10/api/msg/message_count.php", maps,8); 
							System.out.println("llllllllll--->"+result);
							Message message = Message.obtain();
							message.what = 2000;
							message.obj = result;
							myMessageHandler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
						}
				});
				thread.start();
			}
		}

	/**
	 * Returns the installed version code, or 0 when the package lookup fails.
	 */
	public int getCurrentVersion() {
		int currentVersion = 0;

		try {
			PackageManager manager = ctx.getApplicationContext()
					.getPackageManager();

			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			currentVersion = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return currentVersion;
	}
	
	/**
	 * Created as a field, so it is bound to the thread constructing the activity, the main thread;
	 * background threads post here to touch views.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Fresh type and area lists are ready, so rebind both dropdown adapters.
			case 1:  
				setdata();
				break;
			case 4:
				// verinfo holds the version code, a description and a value passed to
				// UpdateVersion; an empty code skips the check altogether.
				String[] verinfo = (String[]) msg.obj;
				if (!StringUtil.isNullOrEmpty(verinfo[0])) {
					int version = Integer.parseInt(verinfo[0]);
					System.out.println("version--->"+version);
					String desc = verinfo[1];
					UpdateVersion v = new UpdateVersion(Index_Menu.this,
							verinfo[2]);
					v.checkVersion(version, desc, currentVersion);
					// Also sets isnew so the side menu shows the new-version marker when next
					// opened.
					if(currentVersion<version){
						isnew=1;
					}
				}
				break;
			case 2000:
				String result = (String) msg.obj;
				try {
					JSONObject object = new JSONObject(result);
					JSONArray jsonArray = object.getJSONArray("result");
					// Sums qty across the result array, e.g. entries of 3 and 4 give 7; with a
					// stored baseline of 5 the badge shows 2, and at or below the baseline it is
					// left as is.
					msg_count = 0;
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jo = jsonArray.getJSONObject(i);
						msg_count = msg_count + Integer.parseInt(jo.getString("qty"));
					}
					
					spu=new SharedPreferencesUtils(Index_Menu.this.ctx, "message_total"+userid);
					int current_count = spu.loadIntSharedPreference("message_total");
					message = msg_count - current_count;
					
					if(message>0){
					ll_tip.setVisibility(View.VISIBLE);
					message_tip.setText(message + "");
					}
					System.out.println("message--->"+message);
				} catch (JSONException e) {

					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * setIntent comes first so any later getIntent returns this intent rather than the launch one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Applies the same t extra handling as onCreate to an intent delivered to a running instance,
	 * switching tabs immediately instead of after a delay.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if ((""+action).equals("handle")) {
			CharSequence tit = intent.getStringExtra("notification_title");
			CharSequence message = intent.getStringExtra("notification_content");
			String pushmessage = intent.getStringExtra("handle");
		}
	String t="";
	try{
		t=intent.getStringExtra("t");
	}catch(Exception e){
		
	}
	if("yh".equals(t)){
		curr=1;
		tabInit2(); 
		pager.setCurrentItem(1);
		imgRecommend.setSelected(false);
		imgSale.setSelected(true);
		imgNear.setSelected(false);
		imgOrder.setSelected(false);
		btns_bg1.setSelected(false);
		btns_bg2.setSelected(true);
		btns_bg3.setSelected(false);
		btns_bg4.setSelected(false); 
	}else if("ph".equals(t)){
		curr=3;
		tabInit4(); 
		pager.setCurrentItem(3);
		imgRecommend.setSelected(false);
		imgSale.setSelected(false);
		imgNear.setSelected(false);
		imgOrder.setSelected(true);
		btns_bg1.setSelected(false);
		btns_bg2.setSelected(false);
		btns_bg3.setSelected(false);
		btns_bg4.setSelected(true); 
	}
}
	
	/**
	 * Turns on GPS and requests updates with thresholds 300 and 10, delivered to
	 * myLocationChanged.
	 */
	public void enableMyLocation() {
        lmp.setGpsEnable(true);
        lmp.requestLocationUpdates("lbs", 300, 10, myLocationChanged);
    }

    /**
     * Safe to call after onDestroy, which sets lmp to null.
     */
    public void disableMyLocation() {
        if (lmp != null) {
            lmp.removeUpdates(myLocationChanged);
        }
    }

    /**
     * Only the AMapLocation overload acts; the plain Location callbacks and the provider status
     * callbacks are empty.
     */
    class MyLocationChanged implements AMapLocationListener {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(AMapLocation location) {
            // Keeps the first non-null fix and stops updates, so each enableMyLocation yields at
            // most one stored location.
            if (location != null) {
                System.out.println("执行了");
            	currentLocation = location;
            	System.out.println("currentLocation--->"+currentLocation.getLatitude());
                disableMyLocation();          
            }
        }
    }
	
	/**
	 * Marks exactly one tab icon as selected by clearing all four and then setting the given one.
	 */
	private void changeBtnState(ImageView button) {
		imgRecommend.setSelected(false);
		imgSale.setSelected(false);
		imgNear.setSelected(false);
		imgOrder.setSelected(false);
		button.setSelected(true);
	}  
	/**
	 * Same exclusive selection for the four tab background layouts.
	 */
	private void changeLinearState(LinearLayout group) {
		btns_bg1.setSelected(false);
		btns_bg2.setSelected(false);
		btns_bg3.setSelected(false);
		btns_bg4.setSelected(false);
		group.setSelected(true);
	}  
	
	//实现动画移动  
	public void moveFrontBg(View v, int startX, int toX, int startY, int toY) {  
	    // Slides the view over 500 ms; fill-after keeps it at the end position when the animation
	    // finishes.
	    TranslateAnimation anim = new TranslateAnimation(startX, toX, startY, toY);  
	    anim.setDuration(500);
	    anim.setFillAfter(true);  
	    v.startAnimation(anim);  
	}  
	
	private LinearLayout btn_bg1; 
	private LinearLayout btn_bg2;  
	private LinearLayout btn_bg3;  
	private LinearLayout btn_bg4; 


	/**
	 * Reports the device to the server on each start: user id, channel, device id, MAC, version
	 * name, build model and a value read from storage under "yz". The reply can enable the
	 * merchant entry, replace that stored value and show a points dialog.
	 */
	private void first(){
	      TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	      String imei = tm.getDeviceId();    //imei
	    //获取MAC地址  
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String mac = info.getMacAddress();
			
			//获取版本号和渠道号
	    String channel="";
			try {    
				ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);    
				// Any failure leaves channel empty; a missing key gives the text "null" because of
				// the string concatenation.
				channel = ""+appInfo.metaData.getString("UMENG_CHANNEL");	      
			} catch (Exception e) {    

			}

			String ver="";
			try { 
				PackageManager manager = ctx.getApplicationContext().getPackageManager();
				PackageInfo pinfo = manager.getPackageInfo(ctx.getPackageName(), 0);  
				ver = pinfo.versionName;  
			} catch (NameNotFoundException e) {
			}
			String imeiyz = op_first.read_sd("yz", ctx);
			
			SharedPreferencesUtils spu = new SharedPreferencesUtils(ctx, null);
			String userId = spu.loadStringSharedPreference("userid");
			
			
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("userid",userId);      
			param.put("ver", "3");
			param.put("channel", channel);
			param.put("imei", imei); 
			param.put("mac", mac); 
			param.put("version", ver);
			param.put("sys", Build.BRAND+" "+Build.MODEL+"|"+Build.VERSION.RELEASE);
			param.put("imeiyz", imeiyz);
			String url ="http://203.0.113.10/api/user/user_first.php"; 
			// The request runs asynchronously once execute is called; requestSuccess fills isyzht,
			// which the side menu reads the next time it opens.
			hru = new HttpRequestUtil(url, param, "POST", new HttpRequestUtil.HttpRequestInterface() {
				
				@Override
				public void requestSuccess(String result) {
					
					try { 
			             JSONObject json = new JSONObject(result);
			             
			             String tit = "";
			             String msg = "";
			             int jf = 0; 
			             
						if(!json.isNull("tit")){
							tit = json.getString("tit");
						} 
						if(!json.isNull("msgnew")){
							msg = json.getString("msgnew");
						} 
						if(!json.isNull("jf")){
							jf = json.getInt("jf");
						}
						
						isyzht = json.isNull("isyzht")?0:json.getInt("isyzht");//是否显示商家入口 
						String imeiyz = json.isNull("imeiyz")?"":json.getString("imeiyz");
						String imeiyz_sc = json.isNull("imeiyz_sc")?"0":json.getString("imeiyz_sc");
						// The new value is written to storage only when the reply sets imeiyz_sc
						// to "1", so the next start sends it.
						if("1".equals(imeiyz_sc)){
							op_first.writetxt_tosd(imeiyz, "yz", ctx);
						}
						
						
						
						// The dialog appears only for a positive jf; a missing or zero value shows
						// nothing.
						if(jf>0){
						WindowManager m = getWindowManager();
					    Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
					    // Sized to 80% of the screen width and 40% of its height, e.g. 864 by 768
					    // on a 1080 by 1920 screen.
					    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)(d.getWidth()*0.8), (int)(d.getHeight()*0.4));  //设置dialog的宽和高
						sd = new ShopinfoDetailDialog(1,Index_Menu.this,R.style.commondialog,tit,msg,new ShopinfoDetailDialog.CommonDialogListener() {
							@Override
							public void onClick(View view) {
								   sd.dismiss();
								   sd.cancel();
							}
						},params);
						sd.show(); 
						}
					} catch (Exception e) { 
					}				
				}
				
				@Override
				public void requestFail() {
				}
			}); 
			hru.execute(""); 
		}


	HttpRequestUtil hru;
	 /**
	  * Back needs two presses within two seconds to quit: a press at t shows a toast and records
	  * t, a second press before t + 2000 exits, and one at t + 2500 shows the toast again.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) { 
		    boolean flag = false;
		    
		    if((keyCode == KeyEvent.KEYCODE_BACK) 
                    && (event.getAction() == KeyEvent.ACTION_DOWN)) {
		        if((System.currentTimeMillis() - exitTime) > 2000) { 
		          ToastUtil.toastShort(this, "再按一次退出莞吃莞喝"); 
		          exitTime = System.currentTimeMillis();
		        } 
		        else {
		       		 // The close flag is written with commit, which finishes before the process is
		       		 // killed on the next line.
		       		 SharedPreferences MyPreferences = getSharedPreferences("close",
		       				 Activity.MODE_PRIVATE);
               		 SharedPreferences.Editor editor = MyPreferences.edit();
                     editor.putInt("close", 0);
               		 editor.commit();
		          android.os.Process.killProcess(android.os.Process.myPid());
		       		 System.exit(0);
		        }
		        System.out.println("123");
		        flag = true; 
		    }
		    else {
		       flag = super.onKeyDown(keyCode, event);
		    }
		    return flag;
		}
	 /**
	  * Removes updates and destroys the location proxy; setting lmp to null makes later
	  * disableMyLocation calls skip it.
	  */
	 @Override
		protected void onDestroy() {
			if (lmp != null) {
	            lmp.removeUpdates(myLocationChanged);
	            lmp.destory();
	        }
	        lmp = null;  
			
			super.onDestroy();
		}
		public void test() {
	   		basetoast("测试调起");
	   	}
		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}
		/**
		 * Stops location updates whenever the activity leaves the foreground; onResume does not
		 * restart them.
		 */
		@Override
		protected void onPause() {
			disableMyLocation();
			super.onPause();
			MobclickAgent.onPause(this);
		}
		@Override
        protected void onStart() { 
            super.onStart();
        }  
		/**
		 * List adapter that shows each row's search text with the search terms marked in red by
		 * getchangeColor.
		 */
		public class RSimpleAdapter extends SimpleAdapter{

			public RSimpleAdapter(Context context,
					List<HashMap<String, Object>> data, int resource,
					String[] from, int[] to) {
				super(context, data, resource, from, to);
			}
			@Override
			public View getView(int position,View convertView,ViewGroup parent){
				// Passing null instead of convertView makes the base class inflate a new row view
				// on every call.
				View view=super.getView(position,null,parent);
				TextView tv = (TextView)view.findViewById(R.id.txt_search);
				// Reads the row from the activity's data field under the key "search", so that
				// field must hold the same list passed to the constructor.
				String names = (String) data.get(position).get("search");
				tv.setText(Html.fromHtml(getchangeColor(names)));
				return view;
				}
		}
		/**
		 * Same two-press exit as the back key, for callers that reach it through the test_exit
		 * interface.
		 */
		@Override
		public void exit() {System.out.println("exitTime->"+exitTime);
			if((System.currentTimeMillis() - exitTime) > 2000) { 
		          ToastUtil.toastShort(this, "再按一次退出莞吃莞喝"); 
		          exitTime = System.currentTimeMillis();
		        } 
		        else {
		       		 SharedPreferences MyPreferences = getSharedPreferences("close",
		       				 Activity.MODE_PRIVATE);
               		 SharedPreferences.Editor editor = MyPreferences.edit();
                     editor.putInt("close", 0);
               		 editor.commit();
		          android.os.Process.killProcess(android.os.Process.myPid());
		       		 System.exit(0);
		        }
		}
		
		/**
		 * Opens the photo source chooser built in show().
		 */
		@Override
		public void camera() {
			show();			
		}
		/**
		 * Shows the login prompt through noLogin.
		 */
		@Override
		public void showdl() { 
			noLogin();
		}

}
