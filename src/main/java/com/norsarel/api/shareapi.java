/*
 * Builds and shows a ShareSDK one-key share dialog with a fixed title, text, links and
 * notification. An instance of this class is registered as its content customizer.
 */
package com.norsarel.api;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.norsarel.view.R;

public class shareapi implements  ShareContentCustomizeCallback {



	/**
	 * silent is passed straight to OnekeyShare, and a null platform means no platform is set.
	 */
	public  static  void showShare(boolean silent, String platform, Context ctx) {
		OnekeyShare oks = new OnekeyShare();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_noavatar, "12312");
		oks.setAddress("12345678901");
		oks.setTitle("莞吃莞喝分享");
		oks.setTitleUrl("http://www.shop-share.example");
		oks.setText("莞吃莞喝分享http://www.shop-share.example");
		oks.setUrl("http://www.shop-share.example");

		oks.setFilePath("");
		oks.setComment("comment");
		oks.setSite("appname");
		oks.setSiteUrl("http://www.shop-share.example");
		oks.setVenueName("gcghsdk");
		oks.setVenueDescription("gcgh");
		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setShareContentCustomizeCallback(new shareapi());

		oks.show(ctx);
	}






	/**
	 * This callback leaves the share parameters exactly as showShare configured them.
	 */
	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
	}
}
