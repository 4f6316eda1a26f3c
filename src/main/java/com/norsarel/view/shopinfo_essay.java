/*
 * Shows one essay entry. It reads the essay id and title from the launching intent, loads the
 * essay's items on a worker thread, and inflates one row per item into a vertical container; each
 * row opens the shop screen for its shop id. The thread reports back to a main-thread handler with
 * a message code, 1 for a non-empty list and 2 otherwise, and the handler closes the progress
 * dialog before building rows or showing an error toast. A share button builds a one-key share
 * sheet from the title, a link carrying the essay id, the first item's picture and the latest
 * coordinates from a network location listener.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.norsarel.api.op_shopinfo;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.models.shopinfomw;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.widget.ScaleImageView;

import java.util.List;

/**
 * 美文
 * 
 */
public class shopinfo_essay extends BaseActivity  {
	Context ctx;
	List<shopinfomw> mwlist;
	ProgressDialog pd;
	SharedPreferencesUtils sharedu;
	String userid;
	String mwid,mwtit;
	LinearLayout listdiv;
	ImageFetcher mImageFetcher;
	ProgressDialog dialog; 
	EditText et_content;
	ScaleImageView new_pic;
	ScaleImageView new_pic2;
	TelephonyManager tm;
	/**
	 * Launch flag read from the "ists" extra; when it is 1, leaving this screen also starts the
	 * first activity, both from the title-bar back button and from the hardware Back key.
	 */
	int ists=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopinfo_essay);
		sharedu = new SharedPreferencesUtils(this, null);
		userid=sharedu.loadStringSharedPreference("userid");
		// userid is loaded before def() because def() starts loaddata(), whose worker thread sends
		// it to the API together with the essay id.
		def();
		
		ShareSDK.initSDK(this);
		// Location setup comes after def(), so the share button can be pressed before any fix
		// arrives, and lat and lng are still 0.0 in the share payload.
		mAMapLocManager = LocationManagerProxy.getInstance(shopinfo_essay.this);
		myLocationChanged=new MyLocationChanged();
		enableMyLocation();
	}

	private void def() {
		ctx=this;
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(getTitle());
		ImageButton goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shopinfo_essay.this.finish();

				shopinfo_essay.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);
				// The screen is finished first and the first activity is started afterwards only
				// when ists is 1.
				if(ists==1)
				{
					Intent intent=new Intent(shopinfo_essay.this, first.class);
					 startActivity(intent);
				}
			}
		});
		pd = new ProgressDialog(ctx);
		pd.setMessage("加载中");
		
		// Fetches images at a target size of 480
		mImageFetcher = new ImageFetcher(this, 480);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setExitTasksEarly(false);
		
		Intent intent=getIntent();
		try{
			mwid=intent.getStringExtra("mwid");
			mwtit=intent.getStringExtra("mwtit");
		}catch(Exception e)
		{
			
		}
		try{
			// getIntExtra falls back to 0 when the extra is absent, so Back then just closes this
			// screen.
			ists=intent.getIntExtra("ists",0);
		}catch(Exception e)
		{
			
		}
		// Titles longer than 13 characters are cut to their first 13 for the title bar; a
		// 20-character title shows characters 0 to 12, while the share sheet still uses the full
		// mwtit.
		if(mwtit.length()>13)
		{
			title_name.setText(mwtit.substring(0,13)+"");
		}else
		{
			title_name.setText(mwtit);
		}
		listdiv = (LinearLayout) findViewById(R.id.listdiv);
		// Loading starts only after listdiv is looked up, because the handler's addview() appends
		// rows to it.
		loaddata();
		
		Button mw_fx = (Button)this.findViewById(R.id.mw_fx);
		mw_fx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				fenxiang();
			}
		});
	}
	
  
	  //分享用的图片链接
	  public static  String info_image;
	 
	
	  //列表数据填充
	private void addview() {
				
		// Rows are appended in list order to listdiv without clearing it; addview() is reached
		// from the handler's success branch, after the single load started in def().
		for (int i = 0; i < mwlist.size(); i++) {
		
			// Declared final so both click listeners below can capture this item's shop id.
			final shopinfomw info = mwlist.get(i);
			
			
			View view = LayoutInflater.from(ctx).inflate(
					R.layout.shopinfo_essay_item, null);
			
			LinearLayout mw_shopnamelin = (LinearLayout) view.findViewById(R.id.mw_shopnamelin);
			TextView mw_shopname=(TextView) view.findViewById(R.id.mw_shopname);
			TextView mw_title=(TextView) view.findViewById(R.id.mw_title);
			TextView mw_desc=(TextView) view.findViewById(R.id.mw_desc);
			ScaleImageView mw_img=(ScaleImageView) view.findViewById(R.id.mw_img);
			// The picture and the shop-name strip open the same shop screen, passing the item's
			// shop id under "sid".
			mw_img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i=new Intent(ctx,shopinfo.class);		
					i.putExtra("sid", info.getShopid());
					startActivity(i);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			});
			mw_shopnamelin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i=new Intent(ctx,shopinfo.class);		
					i.putExtra("sid", info.getShopid());
					startActivity(i);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			});
			mw_shopname.setText(info.getShopname());
			mw_title.setText(info.getTitle());
			mw_desc.setText(info.getDescr());
			mImageFetcher.loadImage(info.getMainpic(), mw_img);
			// Only the first item's main picture is kept in the static info_image, which showShare
			// later uses as the share image.
			if(i==0)
			{
				info_image=info.getMainpic();
			}
			listdiv.addView(view);
			
		}
	}

	
	


	// 加载数据
	private void loaddata() {
		pd.show();
		// The network call runs off the main thread; mwlist is assigned before the message is
		// sent, so the handler reads it only after the worker has set it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mwlist = op_shopinfo.getmw(mwid,userid);// 调用接口
				Message m = new Message();
				// A null result and an empty list both take failure code 2.
				if (mwlist != null && mwlist.size() > 0) {
					m.what = 1;
				} else {
					m.what = 2;
				}
				myMessageHandler.sendMessage(m);// 发送消息到主线程
			}
		}).start();
	}

	Handler myMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread; both branches dismiss the progress dialog only if it is
			// still showing, and any other code is ignored.
			switch (msg.what) {
			case 1:
				if (pd.isShowing()) {
					pd.dismiss();
					pd.cancel();
				}
				addview();
				break;
			case 2:
				if (pd.isShowing()) {
					pd.dismiss();
					pd.cancel();
				}
				basetoast("加载数据失败");
				break;
			}
		}

	};
	
	/**
	 * Latest coordinates written by the location listener; they stay 0.0 until the first non-null
	 * fix.
	 */
	double lat;
	double lng;
	
	
	
	
	

	private void fenxiang() {
		
		String shopinfo_text="";
		showShare(false, null, shopinfo_text);		  
		
	}

	/**
	 * fenxiang passes silent false and a null platform, so the share sheet opens and the user
	 * picks the platform.
	 */
	private void showShare(boolean silent, String platform, String shopinfo_text) {
		OnekeyShare oks = new OnekeyShare();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, "莞吃莞喝");
		// address是接收短信的地址
		oks.setAddress("");
		// title标题，在印象笔记、邮箱、信息、微信、人人网和QQ等使用
		oks.setTitle(mwtit);
		// titleUrl是标题的网络链接，仅在Linked-in,QQ和QQ空间使用
		oks.setTitleUrl("http://203.0.113.10/gcghwx/web/wx_meiwen.php?mwid=" + mwid);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(mwtit);

		// info_image stays null until a successful load has run addview().
		oks.setImageUrl(info_image);
		// The same link with the essay id appended serves as title URL, content URL and site URL.
		oks.setUrl("http://203.0.113.10/gcghwx/web/wx_meiwen.php?mwid=" + mwid);
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment(mwtit);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite("莞吃莞喝");
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl("http://203.0.113.10/gcghwx/web/wx_meiwen.php?mwid=" + mwid);
		// venueName是分享社区名称，仅在Foursquare使用
		oks.setVenueName("莞吃莞喝");
		// venueDescription是分享社区描述，仅在Foursquare使用
		oks.setVenueDescription("莞吃莞喝");
		// 设置地理位置纬度
		oks.setLatitude((float) lat);
		// 设置地理位置经度
		oks.setLongitude((float) lng);
		// 是否直接分享（true则直接分享）
		oks.setSilent(silent);
		// 指定分享平台，和slient一起使用可以直接分享到指定的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}
		// 启动分享GUI
		oks.show(ctx);
	}

	public void enableMyLocation() {
		// Requests network-based ("lbs") updates at most every 1000 ms or after 20 metres of
		// movement, delivered to myLocationChanged.
		mAMapLocManager.setGpsEnable(true);
		
		// 设置定位监听
		//定位更新的时间和距离 时间；距离(一段距离会回调接口来通知我们)
		//“lbs”表示采用网络定位
		mAMapLocManager.requestLocationUpdates("lbs", 1000, 20, myLocationChanged);
	}
	/**
	 * Removes the same listener that enableMyLocation registered; onDestroy performs the same
	 * removal itself.
	 */
	public void disableMyLocation() {
		if (mAMapLocManager != null) {
			// 移除定位请求
			mAMapLocManager.removeUpdates(myLocationChanged);
		}
	}
	/**
	 * Only the AMapLocation overload records coordinates; the platform Location overload and the
	 * provider callbacks do nothing.
	 */
	class MyLocationChanged implements AMapLocationListener{

		@Override
		public void onLocationChanged(Location location) {
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			// A null fix is skipped, so the previous coordinates are kept.
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
		}
		
	}
	LocationManagerProxy mAMapLocManager = null;
	MyLocationChanged myLocationChanged;
	@Override
	protected void onDestroy() {
		
		
		// 移除定位请求
		if (mAMapLocManager != null) {
			// Updates are removed before the manager is destroyed, and the field is then nulled so
			// disableMyLocation's null check skips it.
			mAMapLocManager.removeUpdates(myLocationChanged);
			mAMapLocManager.destory();
		}
		mAMapLocManager = null;
		// Pairs with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK(this);
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the Back key press and repeats the back button's steps, including starting the
		// first activity when ists is 1.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			shopinfo_essay.this.finish();
			shopinfo_essay.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			if(ists==1)
			{
				Intent intent=new Intent(shopinfo_essay.this, first.class);
				 startActivity(intent);
				
			}
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
}
