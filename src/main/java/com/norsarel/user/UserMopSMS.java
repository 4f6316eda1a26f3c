/*
 * Requests a verification code for a phone number passed in by the previous screen, then moves on
 * to code entry. On confirm it posts the mobile extra together with the device id. Any successful
 * reply opens UserMopConfirm with the same extras; the reply body is only printed. The activity
 * registers with the application's FinishUtil and unregisters when cancelled.
 */
package com.norsarel.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.norsarel.util.FinishUtil;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;

import java.util.HashMap;

public class UserMopSMS extends BaseActivity {

	private HttpRequestUtil hru;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usershowsms);
                final FinishUtil finishu = (FinishUtil)getApplication();
                finishu.putinActivity(this);
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Read once at creation and captured by both click handlers and the request callbacks.
		final String Imei = tm.getDeviceId();   
		Button cancel = (Button) findViewById(R.id.umopsms_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserMopSMS.this.finish();
                                finishu.removeActivity(UserMopSMS.this);
			}
		});
		Button commit = (Button) findViewById(R.id.umopsms_commit);
		commit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                            // Expects the launching intent to carry extras with a mobile entry;
                            // this same bundle is forwarded unchanged.
                            final Bundle mbundle =getIntent().getExtras();
                            String url = "http://203.0.113.10/api/user/user_mobile_code.php";
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("mobile", mbundle.getString("mobile"));
				param.put("iden", Imei);
				hru = new HttpRequestUtil(url, param, "POST",
						new HttpRequestUtil.HttpRequestInterface() {
							@Override
							public void requestSuccess(String result) {
								System.out.print(result.toString());
                                                                Log.v("IMEI",Imei);
								Intent intent = new Intent(
										UserMopSMS.this,
										UserMopConfirm.class);
                                                                // Passing the original extras on gives the confirm
                                                                // screen the mobile value again.
                                                                intent.putExtras(mbundle);
								startActivity(intent);
							}
							@Override
							public void requestFail() {
									Log.e("usermopconfirm", "触发验证码下发错误");
							}
						});
				hru.execute("");
                                Log.e("IMEI",Imei);
			}

		});
	}
}
