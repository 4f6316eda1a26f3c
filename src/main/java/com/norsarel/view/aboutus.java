/*
 * Runs an about screen with a share button and a version check, tracking location through AMap so
 * shares carry coordinates. The version check reads the installed version code and calls
 * op_checkversion on a worker thread. The handler then compares the returned number and shows
 * either a toast or UpdateVersion. Location updates start in onCreate and fill lat and lng, which
 * showShare reads. onDestroy removes the listener, destroys the location manager and stops
 * ShareSDK.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.norsarel.api.op_checkversion;
import com.norsarel.util.NetworkUtil;
import com.norsarel.util.StringUtil;
import com.norsarel.util.UpdateVersion;

public class aboutus extends BaseActivity {
	Context ctx;
	int currentVersion;
	ProgressDialog pd;
	public static String TEST_IMAGE_URL;
	double lat, lng;
	MyLocationChanged myLocationChanged;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				pd.dismiss();
				// res[0] is the server version as a decimal string, res[1] the message and res[2]
				// is handed to UpdateVersion. An empty res[0] only dismisses the dialog, and a
				// non-numeric one makes parseInt throw.
				String[] res = (String[]) msg.obj;
				if (!StringUtil.isNullOrEmpty(res[0])) {
					int version = Integer.parseInt(res[0]);
					System.out.println("version--->"+ version);
					String message = res[1];
					// E.g. with installed 5 and server "6", 5 >= 6 is false, so checkVersion(6,
					// message, 5) runs; equal or newer installed versions get the toast.
					if (currentVersion >= version) {
						basetoast("当前版本是最新版本！");
					} else {
						UpdateVersion updateVersion = new UpdateVersion(
								aboutus.this, res[2]);
						updateVersion.checkVersion(version, message,
								currentVersion);
					}
				}
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutus);
		ShareSDK.initSDK(this);
		def();
		// 高德定位
		mAMapLocManager = LocationManagerProxy.getInstance(this);
		myLocationChanged = new MyLocationChanged();
		enableMyLocation();
	}

	private void def() {
		ctx = this;
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(getTitle());
		ImageButton imageButton = (ImageButton) findViewById(R.id.goback);
		imageButton.setVisibility(View.VISIBLE);
		imageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		Button btn_fenxiang = (Button) this.findViewById(R.id.btn_fenxiang);
		btn_fenxiang.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				fenxiang();
			}
		});
		Button checkversion = (Button) this.findViewById(R.id.checkversion);
		checkversion.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Read on every click and stored in the field the handler compares against.
				currentVersion = getCurrentVersion();
				System.out.println("currentVersion->"+ currentVersion);
				// With no network only a toast appears; no dialog or thread is started.
				if (NetworkUtil.isNetworkConnected(ctx) == false) {
					basetoast("亲，请检测网络");
					return;
				}
				pd = ProgressDialog.show(aboutus.this, null, "正在检测版本更新");
				if (pd.isShowing()) {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							// Runs off the main thread; the whole result array goes to the handler
							// as msg.obj.
							String[] res = op_checkversion
									.getVersionInfo_about();
							Message msg = Message.obtain();
							msg.what = 1;
							msg.obj = res;
							handler.sendMessage(msg);
						}
					});
					thread.start();
				}
			}
		});
	}

	/**
	 * Shares fixed promotional text, not silent and with no preset platform.
	 */
	private void fenxiang() {
		String str1 = "哟哟~发现了一个东莞本土美食客户端【莞吃莞喝】，超多优惠和真实点评，戳戳下面的链接你也搞一个，马上和我一起享受东莞美食~ http://url.cn/KJ5wpi";
		showShare(false, null, str1);
	}

	public int getCurrentVersion() {
		int version = 0;
		try {
			PackageInfo packageInfo = ctx.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			version = packageInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	protected void onDestroy() {
		// The listener is removed before destory(), and the field is then nulled, so a later
		// disableMyLocation does nothing.
		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(myLocationChanged);
			mAMapLocManager.destory();
		}
		mAMapLocManager = null;
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	/**
	 * Starts null; onCreate assigns it.
	 */
	LocationManagerProxy mAMapLocManager = null;

	private void showShare(boolean silent1, String platform1, String str) {
		OnekeyShare oks = new OnekeyShare();
		// 通知栏标题
		oks.setNotification(R.drawable.ic_launcher, "莞吃莞喝");
		// 地址
		oks.setAddress("");
		// 标题
		oks.setTitle(str);
		// 标题的网络链接
		String link = "http://url.cn/KJ5wpi";
		oks.setTitleUrl(link);
		// text是分享文本
		oks.setText(str);
		oks.setImageUrl(TEST_IMAGE_URL);
		oks.setUrl(link);
		// 评论
		oks.setComment(str);
		// site是分享此内容的网站名称
		oks.setSite("莞吃莞喝");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(link);
		oks.setVenueName("莞吃莞喝");
		oks.setVenueDescription("莞吃莞喝太好了!");
		// 定位经纬度
		oks.setLatitude((float) lat);
		oks.setLongitude((float) lng);
		oks.setSilent(silent1);
		// fenxiang passes null, so this step is skipped there.
		if (platform1 != null) {
			oks.setPlatform(platform1);
		}
		// 将快捷分享的操作结果将通过OneKeyShareCallback回调
		oks.setCallback(new OneKeyShareCallback());
		oks.show(ctx);
	}

	public void enableMyLocation() {
		// Turns on GPS and registers myLocationChanged with the "lbs" provider; 1000 and 20 are
		// passed straight to requestLocationUpdates.
		mAMapLocManager.setGpsEnable(true);
		mAMapLocManager.requestLocationUpdates("lbs",
				1000, 20, myLocationChanged);
	}

	/**
	 * Stops updates but keeps the manager, unlike onDestroy, which also destroys it.
	 */
	public void disableMyLocation() {
		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(myLocationChanged);
		}
	}

	class MyLocationChanged implements AMapLocationListener {
		public void onLocationChanged(Location location) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		/**
		 * Only this overload stores coordinates; a null location keeps the previous lat and lng.
		 */
		public void onLocationChanged(AMapLocation location) {
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
		}
	}
}
