/*
 * Runs the second registration step: it shows the phone number passed in the launching Intent,
 * lets the user enter the SMS code, a password twice and an optional referrer number, then posts
 * them to the server. A Handler-driven countdown limits how often a new SMS code can be requested,
 * and an SMS content observer fills the code field. When the server accepts the registration, the
 * returned profile fields are written to shared preferences and the avatar screen is opened.
 * Validation runs in u_registed before any request is made, and the progress dialog it shows is
 * dismissed by both HTTP callbacks.
 */
package com.norsarel.user;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.norsarel.util.FinishUtil;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.HttpRequestUtil.HttpRequestInterface;
import com.norsarel.util.LogUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.SmsContentUtil;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class UserMopConfirm extends BaseActivity {

	/**
	 * Application object cast to FinishUtil; this activity registers itself there so it can be
	 * closed together with the rest of the flow.
	 */
	FinishUtil finishu;
	// 用于逻辑方面的网络连接活动对象
	private HttpRequestUtil hru;
	private TextView mobile,veragain;
	private String url;
	// 缓存等待的对话框对象
	private ProgressDialog progressDialog;
	private SharedPreferencesUtils sharedu;
	// 手机号接收容器
	private String phonenumber;
	//验证码计数器
	private int recLen = 61;
	// 推荐手机号
	private EditText etReferrer;
	// 推荐选择按钮
	private RadioGroup rdgReferrer;
	// 短信内容监听对象
	private SmsContentUtil smsContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userconfirm);
		finishu = (FinishUtil) getApplication();
		finishu.putinActivity(UserMopConfirm.this);
		mobile = (TextView) findViewById(R.id.umop_phonenumber);
		// The "mobile" extra is required here: a missing extras Bundle throws at this call.
		phonenumber = this.getIntent().getExtras().getString("mobile");
		mobile.setText(phonenumber);
		// 注册按钮
		Button next = (Button) findViewById(R.id.btn_next);
		next.setVisibility(View.VISIBLE);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				u_registed();
			}
		});
		//返回按钮
		ImageButton back = (ImageButton) findViewById(R.id.goback);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserMopConfirm.this.finish();
				finishu.removeActivity(UserMopConfirm.this);
			}
		});
		((TextView) findViewById(R.id.title_name)).setText("填写验证码");
		((EditText) findViewById(R.id.umop_pass2))
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT
								|| actionId == EditorInfo.IME_ACTION_DONE) {
							// Editing the confirmation field and pressing next or done recolours
							// it through verpass.
							verpass();
						}
						// Returning false leaves the action unconsumed, so the keyboard still
						// performs its default next or done behaviour.
						return false;
					}
				});
		// 推荐手机号等按钮初始化
		etReferrer = (EditText) findViewById(R.id.referrer_mobile_number);
		rdgReferrer = (RadioGroup) findViewById(R.id.has_referrer);
		// Starts with "has referrer" selected, so the referrer field begins enabled and u_registed
		// requires it unless the user picks "no".
		rdgReferrer.check(R.id.referrer_yes);
		// 推荐选择按钮设置点击
		rdgReferrer.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (R.id.referrer_no == checkedId) {
					// Clearing the field means an empty tjmobile is sent when the user has no
					// referrer.
					etReferrer.setText("");
					etReferrer.setEnabled(false);
					etReferrer.setFocusable(false);
				} else {
					LogUtil.i("ffff",(R.id.referrer_yes == checkedId) + "");
					etReferrer.setFocusable(true);
					etReferrer.setFocusableInTouchMode(true);
					etReferrer.setEnabled(true);
				}
			}
		});
		
		//发送handle消息，启动重新发送短信的倒计时
		Message message = handler.obtainMessage(1); 
	    // The handler field is initialised when the object is built, before onCreate, so it can be
	    // used here. The first message is handled at once and starts the countdown at 60.
	    handler.sendMessage(message);
		//获取短信
		EditText edVerifyText = (EditText)findViewById(R.id.umop_valcode);  
        // The observer gets a Handler bound to the main thread and the code field it should fill.
        smsContent = new SmsContentUtil(this, new Handler(), edVerifyText);  
        ContentResolver contentResolver = getContentResolver(); 
        Uri uri = Uri.parse("content://sms/");  
        // Passing true also reports changes under child URIs of the SMS provider; the observer is
        // removed again in onDestroy.
        contentResolver.registerContentObserver(uri, true, smsContent);  
	}

	@Override
	protected void onDestroy() {
		// Drops pending countdown messages so the handler does not touch views after the activity
		// is gone.
		handler.removeCallbacksAndMessages(null);
		if (smsContent != null) {
			getContentResolver().unregisterContentObserver(smsContent);
		}
		super.onDestroy();
	}

	//handler定义
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what){
				case 1:
					// Trace: 61 becomes 60 and shows "60秒…"; one message per second follows until
					// the value reaches 0, after about 60 seconds in total.
					recLen--;
					veragain = (TextView)findViewById(R.id.umop_veragain);
					if(recLen > 0){
						veragain.setText(recLen+"秒后点击重新发送短信");
						//发送一个handle，延时1秒执行,相当于秒的操作
						Message message = handler.obtainMessage(1);
						// Each tick schedules the next one only while recLen is still positive, so
						// no more than one countdown message is pending at a time.
						handler.sendMessageDelayed(message, 1000);
					}else{
						veragain.setText("点击重新发送短信");
						veragain.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v){
								// 倒计时期间不再响应点击
								veragain.setOnClickListener(null);
								// The listener is removed before the request is sent, so repeated
								// taps during the next countdown do not send more codes.
								putvercode();
								recLen = 61;
								//启动handle
								Message message = handler.obtainMessage(1);
								// After one second recLen goes from 61 to 60 and the countdown
								// text replaces the resend prompt.
								handler.sendMessageDelayed(message, 1000);
							};
						});
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Reads all inputs and applies the checks in order, so only the first failing rule shows a
	 * toast. Only when every check passes does it send the registration request.
	 */
	void u_registed() {
		String vercode = ((EditText) findViewById(R.id.umop_valcode)).getText()
				.toString();
		String verpass = ((EditText) findViewById(R.id.umop_pass)).getText()
				.toString();
		String verpass2 = ((EditText) findViewById(R.id.umop_pass2)).getText()
				.toString();
		// 获取推荐手机号
		String refererMobileNum = ((EditText) findViewById(R.id.referrer_mobile_number)).getText()
				.toString();

		if (vercode.isEmpty()) {
			ToastUtil.toastShort(this, "请输入验证码");
		} else if (!verpass.equals(verpass2) || verpass.equals("")) {
			// Also paints the confirmation field's background red, because the two passwords
			// differ or are empty.
			verpass();
			ToastUtil.toastShort(this, "请确认两次密码输入一致");
		} else if (R.id.referrer_yes == rdgReferrer.getCheckedRadioButtonId() && refererMobileNum.isEmpty()) {
			ToastUtil.toastShort(this, "请输入手机号码");
		} else if (R.id.referrer_yes == rdgReferrer.getCheckedRadioButtonId() && !StringUtil.isPhoneNumber(refererMobileNum)) {
			ToastUtil.toastShort(this, "手机号码格式不正确");
		} else {
			//等待框
			progressDialog = new ProgressDialog(UserMopConfirm.this);
			progressDialog.setMessage("数据加载中..");
			progressDialog.show();

			// Final so the success callback can read the mobile number again when saving
			// preferences.
			final Bundle bundle = this.getIntent().getExtras();
			String nick = bundle.getString("nick");
			// A missing or empty nickname falls back to the phone number.
			if (nick == null || nick.equals("")) {
				nick = bundle.getString("mobile");
			}
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("mobile", bundle.getString("mobile"));
			param.put("nick", nick);
			// Only the MD5 of the password is sent; the same hash is stored locally as userkey
			// after success.
			param.put("userkey", StringUtil.tomd5(verpass));
			param.put("v", vercode);
			param.put("tjmobile", refererMobileNum);

			url = "http://203.0.113.1/api/user/user_add.php";

			hru = new HttpRequestUtil(url, param, "POST",
					new HttpRequestInterface() {
						@Override
						public void requestSuccess(String result) {
							try {
								GsonBuilder gsonb = new GsonBuilder();
								Gson gson = gsonb.create();
								// The response is read as a flat map of strings. Any parse failure
								// is caught below and shown as the exception toast.
								Map<String, String> s = gson.fromJson(
										result,
										new TypeToken<Map<String, String>>() {
										}.getType());
								// An error_code key marks a refused registration; the server's
								// error text is only logged.
								if (s.containsKey("error_code")) {
									Log.e("注册错误", s.get("error").toString());
									ToastUtil.toastShort(UserMopConfirm.this,
											"亲,注册暂时不成功");
								} else {
									sharedu = new SharedPreferencesUtils(
											UserMopConfirm.this, null);
									// Some stored keys differ from the response keys, for example
									// ulevel comes from userlevel and ulikefoodstylename from
									// likefoodname.
									sharedu.saveSharedPreferences("userid",
											s.get("userid"));
									sharedu.saveSharedPreferences("nickname",
											s.get("nick"));
									sharedu.saveSharedPreferences("mobile",
											bundle.getString("mobile"));
									sharedu.saveSharedPreferences("userkey",
											StringUtil.tomd5(verpass));
									sharedu.saveSharedPreferences(
											"avatarlarge",
											s.get("avatarlarge"));
									sharedu.saveSharedPreferences(
											"avatarsmall",
											s.get("avatarsmall"));
									sharedu.saveSharedPreferences("usertype",
											s.get("usertype"));
									sharedu.saveSharedPreferences("ulevel",
											s.get("userlevel"));
									sharedu.saveSharedPreferences("ulikearear",
											s.get("likearea"));
									sharedu.saveSharedPreferences(
											"ulikearearname",
											s.get("likeareaname"));
									sharedu.saveSharedPreferences(
											"ulikefoodstyle",
											s.get("likefoodstyle"));
									sharedu.saveSharedPreferences(
											"ulikefoodstylename",
											s.get("likefoodname"));
									sharedu.saveSharedPreferences("descr",
											s.get("descr"));
									// 转向一个页面
									Intent intent = new Intent(
											UserMopConfirm.this,
											UserMopFace.class);
									// This activity is not finished here; it stays registered with
									// FinishUtil, whose allFinish closes it later from the avatar
									// screen.
									startActivity(intent);
								}
							} catch (Exception e) {
								basetoast("注册出现异常,请联系管理员");
							}
							// Runs after both branches and after a caught exception, so the dialog
							// closes whenever a response arrives.
							progressDialog.dismiss();
						}

						@Override
						public void requestFail() {
							// On a network failure only the dialog closes and the error is logged;
							// the user sees no message.
							progressDialog.dismiss();
							Log.e("http_error", "get data in error");
						}
					});
			hru.execute("");

		}
	}

	// 检测两个密码是否一致，并更新确认框背景
	void verpass() {
		EditText pass2 = (EditText) findViewById(R.id.umop_pass2);
		if (((EditText) findViewById(R.id.umop_pass)).getText().toString()
				.equals(pass2.getText().toString())
				&& !pass2.getText().toString().equals("")) {
			// The fields match only if both are equal and the confirmation is non-empty; two empty
			// fields still show the wrong background.
			pass2.setBackgroundResource(R.drawable.upass_right);
		} else {
			pass2.setBackgroundResource(R.drawable.upass_wrong);
		}
	}

	// 发送获取验证码请求并处理服务器返回结果
	void putvercode() {
		Bundle m = this.getIntent().getExtras();
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("mobile", m.getString("mobile"));
		// Sends the launching Intent's imei extra as the device identifier.
		param.put("iden", m.getString("imei"));
		String url = "http://203.0.113.1/api/user/user_mobile_code.php";
		hru = new HttpRequestUtil(url, param, "POST",
				new HttpRequestInterface() {
					@Override
					public void requestSuccess(String result) {
						HashMap<String, String> s = new GsonBuilder()
								.create().fromJson(result,
										new TypeToken<HashMap<String, String>>() {
										}.getType());
						// An error key wins. Otherwise a success toast appears only when state is
						// the string "true"; any other value shows nothing.
						if (s.containsKey("error")) {
							ToastUtil.toastShort(UserMopConfirm.this, "获取失败:"
									+ s.get("error"));
						} else if (s.get("state").equals("true")) {
							ToastUtil.toastShort(UserMopConfirm.this,
												"获取成功,请等待短信验证码");
						}
					}

					@Override
					public void requestFail() {
						ToastUtil.toastShort(UserMopConfirm.this, "短信验证码获取失败.");
						Log.e("注册验证码", "数据获取错误");
					}
				});
		hru.execute("");
	}

}
