/*
 * Runs the first step of registration: the user enters a mobile number and a nickname. Tapping
 * Next or the keyboard's done action calls reg_user, which validates the number locally and posts
 * it to a validity endpoint. Only when that reply's state is true does it post the number with the
 * device id to the code endpoint. A successful code request opens UserMopConfirm carrying nick,
 * mobile and imei. A progress dialog covers both requests, and analytics sessions follow onResume
 * and onPause.
 */
package com.norsarel.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsarel.util.FinishUtil;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegister extends BaseActivity {

	private HttpRequestUtil hru;
        /**
         * Every outcome of the request chain dismisses it: both results of the code request, a
         * non-true state, a malformed reply and a failed first request.
         */
        ProgressDialog progressDialog;
	/**
	 * The device id, read in onCreate, is sent as iden with the code request and then forwarded to
	 * the confirm screen.
	 */
	String Imei;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                FinishUtil finishu = (FinishUtil)getApplication();
                // Registering here lets a later FinishUtil allFinish call close this screen along
                // with the rest of the flow.
                finishu.putinActivity(this);
		setContentView(R.layout.userregister);
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		Imei = tm.getDeviceId();
                title_init();
                EditText reg_mobile = (EditText) findViewById(R.id.ureg_mobile);
                reg_mobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v,int  actionId,KeyEvent event) {
                        // Pressing done on the mobile field submits just like the Next button.
                        if(actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            reg_user();
                        }
                        // Returning false leaves the event unconsumed, so the system's default
                        // handling of the action still runs.
                        return false;
                    }
                });
	}

        //--自定义标题--
        void title_init()
        {
            Button reg_next = (Button) findViewById(R.id.btn_next);
            // VISIBLE is the View constant reached through ImageButton, so it applies to this
            // plain Button as well.
            reg_next.setVisibility(ImageButton.VISIBLE);
            reg_next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    reg_user();
                }
            });
            ImageButton back = (ImageButton) findViewById(R.id.goback);
            back.setVisibility(ImageButton.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Back finishes with the slide-right animation, the reverse of the slide-left
                    // used when moving forward.
                    UserRegister.this.finish();
                    UserRegister.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
                }
            });
            TextView title_name = (TextView) findViewById(R.id.title_name);
            title_name.setText("填写手机号码");
            // Switching to login replaces this screen, since it is finished right after UserLogin
            // starts.
            TextView other = (TextView) findViewById(R.id.other_login);
            other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(UserRegister.this, UserLogin.class);
                    UserRegister.this.startActivity(intent);
                    UserRegister.this.finish();
                    UserRegister.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
            TextView agreement = (TextView) findViewById(R.id.reg_agreement);
            agreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The agreement opens on top without finishing this screen, so returning from
                    // it shows this screen with its fields as they were.
                    Intent intent = new Intent(UserRegister.this, UserRegAgreement.class);
                    UserRegister.this.startActivity(intent);
                    UserRegister.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
        }
        
	void reg_user()
        {
                    // The nickname is never checked; it is forwarded as typed, even when empty.
                    final String mobile = ((EditText) findViewById(R.id.ureg_mobile)).getText().toString();
                    final String nick = ((EditText) findViewById(R.id.ureg_nick)).getText().toString();
                    // Checks run in order: empty number first, then format via
                    // StringUtil.isPhoneNumber. Either failure shows a toast and sends nothing.
                    if (mobile.isEmpty()) {
                            ToastUtil.toastShort(UserRegister.this, "请输入手机号码");
                    } else if (!StringUtil.isPhoneNumber(mobile)) {
                            ToastUtil.toastShort(UserRegister.this, "手机号码格式不正确");
                    } else {
                        // A new dialog is created for each submission and stored in the field that
                        // the callbacks dismiss.
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage("数据加载中..");
                        progressDialog.show();
                        String url = "http://203.0.113.10/api/user/user_mobile_valid.php";
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("mobile", mobile);
                        // The first request asks whether the number may be registered. The code
                        // request is built only inside its success callback, so a code is
                        // requested only after the number passes.
                        hru = new HttpRequestUtil(url, param, "POST",new HttpRequestUtil.HttpRequestInterface() {
                                        @Override
                                        public void requestSuccess(String result) {
                                                try {
                                                        JSONObject state = new JSONObject(result);
                                                        // A state of true means the number is free; anything
                                                        // else is reported as already registered.
                                                        if (state.getString("state").equals("true")) {
                                                                String url = "http://203.0.113.10/api/user/user_mobile_code.php";
                                                                HashMap<String, String> param = new HashMap<String, String>();
                                                                param.put("mobile", mobile);
                                                                param.put("iden", Imei);
                                                                // Reassigns hru to the second request from within
                                                                // the first request's callback.
                                                                hru = new HttpRequestUtil(url, param,
                                                                        "POST",
                                                                        new HttpRequestUtil.HttpRequestInterface() {
                                                                                @Override
                                                                                public void requestSuccess(
                                                                                                String result) {
                                                                                        // The code reply is printed but not parsed, so any
                                                                                        // successful response moves on to the confirm
                                                                                        // screen.
                                                                                        System.out.print(result
                                                                                                        .toString());
                                                                                        progressDialog.dismiss();
                                                                                        Intent intent = new Intent(
                                                                                                        UserRegister.this,
                                                                                                        UserMopConfirm.class);
                                                                                        Bundle mbundle = new Bundle();
                                                                                        mbundle.putString("nick", nick);
                                                                                        mbundle.putString("mobile", mobile);
                                                                                        mbundle.putString("imei", Imei);
                                                                                        intent.putExtras(mbundle);
                                                                                        // This screen stays underneath the confirm screen,
                                                                                        // since it is not finished here.
                                                                                        startActivity(intent);
                                                                                        UserRegister.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                                                                }
                                                                                @Override
                                                                                public void requestFail() {
                                                                                        progressDialog.dismiss();
                                                                                        Log.e("usermopconfirm", "触发验证码下发错误");
                                                                                }
                                                                        });
                                                                hru.execute("");
                                                        }else{
                                                                progressDialog.dismiss();
                                                                ToastUtil.toastShort(UserRegister.this, "该手机号码已经注册, 请填写其它号码.");
                                                        }
                                                } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        progressDialog.dismiss();
                                                        ToastUtil.toastShort(UserRegister.this, "数据加载失败");
                                                }
                                           }
                                          @Override
                                          public void requestFail() {
                                                  progressDialog.dismiss();
                                                  Log.e("http_error", "get data in error");
                                          }
                        });
                        hru.execute("");
                    }
        }
        
	@Override
	public void onResume() {
	  super.onResume();
	  // The resume and pause calls to the analytics agent must stay paired, one in onResume and
	  // one in onPause.
	  MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
	  super.onPause();
	  MobclickAgent.onPause(this);
	}
}
