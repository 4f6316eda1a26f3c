// Stand-in for the WeChat SDK's factory. WeChat can't be reached here: the handle takes each request as
// sent and replies the way WeChat does, by starting the app's <package>.wxapi.WXEntryActivity, with the
// reply carried as int extra "errCode" (0, sent), which handleIntent passes on to the app's handler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	/** The request last sent, as WeChat received it. */
	public static BaseReq lastSent;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				lastSent = req;
				Intent reply = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
				context.startActivity(reply.putExtra("errCode", 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}

			public int getWXAppSupportAPI() {
				return 0;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("errCode")) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("errCode", 0);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
