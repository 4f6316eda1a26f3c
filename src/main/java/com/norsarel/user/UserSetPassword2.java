/*
 * Second step of the password reset, where the user types the SMS code and the new password twice
 * and submits them with the mobile number passed from UserSetPassword. A Handler runs a
 * once-per-second countdown that hides the resend button and shows the seconds left. When the
 * count reaches zero the button reappears, and a tap requests a new code through putvercode and
 * restarts the count. A content observer on the SMS provider is handed the code field.
 * resetpassword validates the fields and posts them, and on a "true" state it calls allFinish to
 * close the registered reset screens. onDestroy clears pending countdown messages and unregisters
 * the observer.
 */
package com.norsarel.user;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.norsarel.util.SmsContentUtil;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSetPassword2 extends BaseActivity {
    private ProgressDialog progressDialog;
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        // Each what=1 message is one tick that lowers recLen before showing it: starting from 61,
        // the first tick shows 60 and the tick that reaches 0 shows the button about 60 seconds
        // after the first tick.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    recLen--;
                    // The label is looked up again on every tick, because this handler can run
                    // before any other code has stored it.
                    veragain = (TextView) findViewById(R.id.umop_veragain);
                    if (recLen > 0) {
                        getyzm_submit.setVisibility(View.GONE);
                        veragain.setVisibility(View.VISIBLE);
                        veragain.setText(recLen + "秒后点击重新发送短信");
                        //延迟1000ms后再次触发1的动作
                        Message message = handler.obtainMessage(1);
                        handler.sendMessageDelayed(message, 1000);
                    } else {
                        getyzm_submit.setVisibility(View.VISIBLE);
                        veragain.setVisibility(View.GONE);
                        // A fresh listener is attached each time the count reaches zero, replacing
                        // the previous one.
                        getyzm_submit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ignores taps while a countdown is running.
                                if (recLen > 0) return;
                                UserSetPassword2.this.putvercode();
                                // Reset to 61 so that the first tick, one second later, shows 60,
                                // the same as the first countdown.
                                recLen = 61;
                                Message message = handler.obtainMessage(1);
                                handler.sendMessageDelayed(message, 1000);
                            }
                        });
                    }

                    break;
            }
            super.handleMessage(msg);
        }

    };
    private TextView veragain;
    Button getyzm_submit;
    private String mobile_numb;
    FinishUtil finishu;
    HttpRequestUtil hru;
    /**
     * Seconds left before a resend is allowed; it starts at 61 because each tick decrements before
     * the value is displayed.
     */
    private int recLen=61;
    private SmsContentUtil smsContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userconfirm);
        finishu=(FinishUtil)this.getApplication();
        finishu.putinActivity(this);
        getyzm_submit=(Button)this.findViewById(R.id.getyzm_submit);
        // The resend button stays hidden until the first countdown ends.
        getyzm_submit.setVisibility(View.GONE);
        setinit();
        EditText editText=(EditText)this.findViewById(R.id.umop_pass2);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the confirm field only recolours it; returning false leaves the
                // keyboard's default handling in place.
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    UserSetPassword2.this.verpass();
                }
                return false;
            }
        });
        // The countdown starts at once, because the first code was requested by UserSetPassword
        // before this screen opened.
        Message message = handler.obtainMessage(1);
        handler.sendMessage(message);
        EditText editText2 = (EditText)this.findViewById(R.id.umop_valcode);
        smsContent = new SmsContentUtil(this,new Handler(),editText2 );
        this.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
    }

    @Override
    protected void onDestroy() {
        // Dropping pending ticks stops the countdown from touching views after destruction, and
        // unregistering stops SMS change callbacks.
        handler.removeCallbacksAndMessages(null);
        if (smsContent != null) {
            this.getContentResolver().unregisterContentObserver(smsContent);
        }
        super.onDestroy();
    }

    public void setinit(){
        TextView textView=(TextView)this.findViewById(R.id.title_name);
        textView.setText("设置密码");
        Intent intent=this.getIntent();
        // Both the resend request and the reset request use this number.
        mobile_numb=intent.getStringExtra("mobile");
        TextView textView1=(TextView)findViewById(R.id.umop_phonenumber);
        textView1.setText(mobile_numb);
        ImageButton imageButton=(ImageButton)findViewById(R.id.goback);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSetPassword2.this.finish();
                overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }
        });
        Button button=(Button)findViewById(R.id.btn_next);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSetPassword2.this.resetpassword();
            }
        });
    }
    void putvercode(){
        // Sends a request to the same forgot-password endpoint as UserSetPassword, which requests
        // a new code.
        progressDialog= ProgressDialog.show(this,"","正在发送短信验证码.");
        HashMap<String,String> params=new HashMap<String,String>();
        params.put("mobile", mobile_numb);
        String url="http://203.0.113.10/api/user/user_forpwd.php";
        hru=new HttpRequestUtil(url, params, "POST", new HttpRequestUtil.HttpRequestInterface() {
            @Override
            public void requestSuccess(String result) {
                try{
                    progressDialog.dismiss();
                    Gson gson=new GsonBuilder().create();
                    HashMap<String,String> j=gson.fromJson(result,new TypeToken<HashMap<String,String>>(){}.getType());
                    // Unlike the first step, this checks the "error" key; a reply with neither
                    // error nor state fails on j.get("state") and goes to the catch block.
                    if(j.containsKey("error")){
                        ToastUtil.toastShort(UserSetPassword2.this,"获取失败:"+j.get("error"));
                    }else if(j.get("state").equals("true")){
                        ToastUtil.toastShort(UserSetPassword2.this,"获取成功,请等待短信验证码");
                    }
                }catch(Exception e){
                    progressDialog.dismiss();
                    basetoast("下发验证码出错,请联系管理员");
                }
            }

            @Override
            public void requestFail() {
                progressDialog.dismiss();
                ToastUtil.toastShort(UserSetPassword2.this,"短信验证码获取失败.");
                Log.e("注册验证码", "数据获取错误");
            }
        });
        hru.execute("");
    }
    void resetpassword(){
        String vercode=((EditText)this.findViewById(R.id.umop_valcode)).getText().toString();
        final String verpass=((EditText)this.findViewById(R.id.umop_pass)).getText().toString();
        String verpass2=((EditText)this.findViewById(R.id.umop_pass2)).getText().toString();
        // Checks run in order: the code must be non-empty, then both passwords must match and be
        // non-empty, and a mismatch also recolours the confirm field.
        if(vercode.isEmpty()){
            ToastUtil.toastShort(this,"请输入验证码");
        }else if(!verpass.equals(verpass2)||verpass.equals("")){
            verpass();
            ToastUtil.toastShort(this,"请确认两次密码输入一致");
        }else{
            progressDialog=new ProgressDialog(this);
            progressDialog.setMessage("数据加载中..");
            progressDialog.show();
            HashMap<String,String> params=new HashMap<String,String>();
            params.put("mobile", mobile_numb);
            // The password goes through StringUtil.tomd5 before sending and is not sent as typed.
            params.put("newpwd", StringUtil.tomd5(verpass));
            params.put("vcode",vercode);
            String url="http://203.0.113.10/api/user/user_setpwd.php";
            hru=new HttpRequestUtil(url, params, "POST", new HttpRequestUtil.HttpRequestInterface() {
                @Override
                public void requestSuccess(String result) {
                    try {
                        JSONObject job = new JSONObject(result);
                        // isNull is true both for a missing key and for JSON null, so these two
                        // checks test for presence, and both can run on one reply.
                        if (!job.isNull("error_code")) {
                            Log.e("重置密码错误", job.getString("error"));
                            ToastUtil.toastShort(UserSetPassword2.this,
                                    job.getString("error"));
                        }
                        if (!job.isNull("state")) {
                            String state = job.getString("state");
                            if ("true".equals(state)) {
                                ToastUtil.toastShort(UserSetPassword2.this,
                                        "重置密码成功.");
                                // Closes every activity registered with FinishUtil, including this
                                // one and UserSetPassword.
                                finishu.allFinish();
                            } else {
                                ToastUtil.toastShort(UserSetPassword2.this,
                                        "重置密码失败.");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.toastShort(UserSetPassword2.this,
                                "重置密码失败.");
                    }
                    // Runs after either the parsed reply or the caught JSONException, so the
                    // dialog closes in both cases.
                    progressDialog.dismiss();
                }

                @Override
                public void requestFail() {
                    // A failed request only dismisses the dialog and logs; no toast is shown.
                    progressDialog.dismiss();
                    Log.e("http_error", "get data in error");
                }
            });
            hru.execute("");
        }
    }


    void verpass(){
        EditText pass2=(EditText)this.findViewById(R.id.umop_pass2);
        String verpass=((EditText)this.findViewById(R.id.umop_pass)).getText().toString();
        // Shows the correct background only when both fields match and the confirm field is
        // non-empty, so two empty fields count as wrong.
        if(verpass.equals(pass2.getText().toString())&&!pass2.getText().toString().equals("")){
            pass2.setBackgroundResource(R.drawable.upass_right);
        }else{
            pass2.setBackgroundResource(R.drawable.upass_wrong);
        }
    }

}
