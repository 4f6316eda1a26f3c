/*
 * Sends the "str" extra, extended with a platform tag and the stored user id, as an HTTP GET
 * through ServerAddress.route, then branches on the shop and coupon ids in the JSON reply. The
 * activity sets no layout of its own and shows only a progress dialog while the request runs. When
 * started with a "from" of "yh" or "et", it hands the ids back to its caller as a result.
 * Otherwise it starts a shop or coupon screen chosen by which ids are present. Every path ends in
 * finish(), so the activity lives for one request only.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.norsarel.util.ServerAddress;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class sacnblank extends BaseActivity {
	String from = null;
	Context ctx;
	ProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ctx = this;
		Intent intent = getIntent();
		String str = intent.getStringExtra("str");
		from = intent.getStringExtra("from");
		//取出共享记录的值
		SharedPreferencesUtils sharedu = new SharedPreferencesUtils(this,null);
		String userid = sharedu.loadStringSharedPreference("userid");
		
		String qrString = str;		
		
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			// Requests time out after 12000 ms (12 s).
			client.setTimeout(12000);
			dialog = ShowDialog.showDialog(this, "处理中...");
			qrString += "&tag=android&userid=" + userid;
			client.get(ServerAddress.route(qrString),new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					if (dialog.isShowing()) {
						dialog.dismiss();
						dialog.cancel();
					}
					try {
						// Each value falls back to "" when its key is absent or JSON null, so the
						// StringUtil.isEmpty checks below treat missing and empty alike.
						String sid = response.isNull("shopid") ? "" : response.getString("shopid");
						String cpid = response.isNull("cpid") ? "" : response.getString("cpid");
						String ecpid = response.isNull("ecpid") ? "" : response.getString("ecpid");
						
						String haveecp = response.isNull("haveecp") ? "" : response.getString("haveecp");
						String havecp = response.isNull("havecp") ? "" : response.getString("havecp");
						
						// Callers passing "yh" or "et" get a result instead of a new screen. For
						// example, with from "et", an ecpid of "7" and a caller "cpid" extra of
						// "7", state comes out as "1".
						if("yh".equals(from) || "et".equals(from)){
							Intent data = new Intent();
							if("yh".equals(from))
								data.setClass(ctx, shopinfo_yh_new.class);	
							else if("et".equals(from))
								data.setClass(ctx, coupon_use.class);								
							data.putExtra("shopid", sid);
							data.putExtra("cpid", cpid);
							data.putExtra("ecpid", ecpid);
							// the caller's coupon (cpid for "yh", the e-ticket for "et") is this shop's
							data.putExtra("state", ("yh".equals(from) ? cpid : ecpid).equals(getIntent().getStringExtra("cpid")) ? "1" : "0");

							setResult(RESULT_OK, data);
							finish();
						}else{
							Intent data = new Intent();
							data.putExtra("sid", sid);
							data.putExtra("cpid", cpid);
							data.putExtra("ecpid", ecpid);

							if ((!StringUtil.isEmpty(cpid))
									&& StringUtil.isEmpty(ecpid)) {
								data.setClass(ctx, shopinfo_yh_new.class);
								data.putExtra("from", "qrcode");
								
							} else if (StringUtil.isEmpty(cpid)
									&& !StringUtil.isEmpty(ecpid)) {
								// 优惠券
								data.setClass(ctx, coupon_use.class);
								// The e-ticket id overwrites cpid, so coupon_use receives it under
								// the "cpid" key.
								data.putExtra("cpid", ecpid);
							} else if (!StringUtil.isEmpty(cpid)
									&& !StringUtil.isEmpty(ecpid)) {
								// With both ids present, a "1" in either haveecp or havecp opens
								// NewPreferentialActivity; otherwise the plain shop page opens.
								if("1".equals(haveecp) || "1".equals(havecp)){
									data.putExtra("from", "qrcode_coupon");									
									data.setClass(ctx, NewPreferentialActivity.class);									
								}else{
									data.setClass(ctx, shopinfo.class);
								}								
							} else {
								// With neither id present, only the shop page opens, and its sid
								// may be empty.
								data.setClass(ctx, shopinfo.class);
							}	
							startActivity(data);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						basetoast("扫描错误!");
						if (dialog.isShowing()) {
							dialog.dismiss();
							dialog.cancel();
						}
						finish();
					}
				}

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					basetoast(errorResponse.toString());
					if (dialog.isShowing()) {
						dialog.dismiss();
						dialog.cancel();
					}
					finish();
				}

				// The library calls onFinish after either success or failure, so the dialog is
				// closed and the activity finished even when onSuccess has already done both.
				@Override
				public void onFinish() {					
					if (dialog.isShowing()) {
						dialog.dismiss();
						dialog.cancel();
					}
					finish();
				}

			});
		} catch (Exception ex) {
			// This catches exceptions thrown while building or sending the request, before any
			// callback runs.
			ToastUtil.toastLong(this, "扫描失败");			
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
			}
			finish();
		}
	}
}
