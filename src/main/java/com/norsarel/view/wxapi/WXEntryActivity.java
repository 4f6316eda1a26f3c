/*
 * Handles the callback after a WeChat share. onCreate builds the SDK API object and hands it the
 * launching intent, and the SDK then calls onReq or onResp on this instance. A successful response
 * with a stored user id awards share points on a background thread and then clears the stored
 * share shop id. Every response ends by finishing the activity.
 */
package com.norsarel.view.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.norsarel.api.op_integral;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler  {
	
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	private IWXAPI api;
	Context ctx;
	SharedPreferences sp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		// Passing this activity as the handler is what routes the SDK callback into onResp;
		// without this call neither handler method runs.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		
		switch (req.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		String result = "";
		System.out.println("resp.errCode--->" + resp.errCode);
		// Code 0 is success; -2, -5 and -3 give the cancel, refusal and failure texts, and any
		// other code gives the unknown-error text, which is only printed.
		switch (resp.errCode) {
		case 0:
			result = "分享成功";
			final SharedPreferencesUtils spf = new SharedPreferencesUtils(WXEntryActivity.this,
					null);
			final String loginUserId = spf
					.loadStringSharedPreference("userid");
			final String shopid=spf.loadStringSharedPreference("fxshopid");
			if (!(StringUtil.isNullOrEmpty(loginUserId))) {
				// The points call runs off the UI thread and is never joined, so finish() below
				// runs without waiting for it.
				Thread thread = new Thread(new Runnable() {
					public void run() {
						op_integral.addjf(loginUserId, "jf_fenxiang",
								"微信分享", shopid,
								"", "");
						// Cleared only after addjf returns, so the next share does not reuse this
						// shop id.
						spf.saveSharedPreferences("fxshopid", "");
					}
				});
				thread.start();
			}
			break;
		case -2:
			result = "发送取消";
			break;
		case -5:
			result = "拒绝发送";
			break;
		case -3:
			result = "发送失败";
			break;
		default:
			result = "未知错误";
			break;
		}

		System.out.println(result + "---result");
		finish();
	}

}
