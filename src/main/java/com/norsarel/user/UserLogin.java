/*
 * Login screen: the commit button or the keyboard Done action posts the mobile number, an MD5 hash
 * of the password, and the app and SDK versions through HttpRequestUtil. A reply map with more
 * than one entry counts as success: the profile fields are saved through SharedPreferencesUtils,
 * push registration starts on a background thread, and the screen closes. Any other outcome shows
 * one failure toast. Other controls open UserRegister or UserSetPassword. onRestart closes the
 * screen when a mobile number is already saved, and onResume and onPause report the session to
 * MobclickAgent.
 */
package com.norsarel.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norsarel.api.op_bdypush;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UserLogin extends BaseActivity {

    private HttpRequestUtil hru;
    private ProgressDialog progressDialog;

    private SharedPreferencesUtils sharedu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userlogin);

        Button commit = (Button) findViewById(R.id.ulogin_commit);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ulogin();
            }
        });

        EditText upass = (EditText) findViewById(R.id.ulogin_pass);
        // Returning false leaves the action unconsumed, so the keyboard's default Done handling
        // still runs after the login starts.
        upass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ulogin();
                }
                return false;
            }
        });
        Button reg = (Button) findViewById(R.id.ulogin_reg);
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserLogin.this,UserRegister.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
            }
        });

        TextView reset = (TextView) findViewById(R.id.ulogin_forget);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserLogin.this,UserSetPassword.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
            }
        });

    }

    /**
     * Reads both fields anew on every call, so edits made after a failed attempt are picked up.
     */
    void ulogin(){
        EditText mobile = (EditText) findViewById(R.id.ulogin_mobile);
        final String ulogin_mobile = mobile.getText().toString();
        EditText pass = (EditText) findViewById(R.id.ulogin_pass);
        // The hash is what gets sent and stored as userkey; the emptiness check below uses the raw
        // text instead.
        final String ulogin_pass = StringUtil.tomd5(pass.getText().toString());
        String url = "http://203.0.113.10/api/user/user_valid.php";
        // Both fields must be non-empty; whitespace-only input passes this check.
        if(!ulogin_mobile.isEmpty() && !pass.getText().toString().isEmpty()){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("数据加载中..");
            // Every outcome branch below dismisses this dialog.
            progressDialog.show();
            HashMap<String, String> param = new HashMap<>();
            param.put("mobile", ulogin_mobile);
            param.put("userkey", ulogin_pass);
            param.put("vcode", StringUtil.packVersion(this));
            param.put("acode", String.valueOf(StringUtil.sdkVersion()));
            hru =new HttpRequestUtil(url, param, "POST", new HttpRequestUtil.HttpRequestInterface() {
                @Override
                public void requestSuccess(String result) {
                    try{
                        GsonBuilder gsonb = new GsonBuilder();
                        Gson gson = gsonb.create();
                        // A reply that cannot be parsed as a flat string map throws and falls into
                        // the catch below. An empty body gives a null map, so size() throws and
                        // also ends there.
                        final Map<String,String > s = gson.fromJson(result, new TypeToken<Map<String, String>>(){}.getType());

                        // Success is judged only by key count. A one-entry reply such as
                        // {"status":"0"} counts as a failure, while a full profile map counts as
                        // success.
                        if(s.size()>1){
                            // Several server keys are stored under different names: userlevel as
                            // ulevel, likefoodname as ulikefoodstylename, nick as nickname and
                            // desc as descr. A key missing from the reply is stored as null.
                            sharedu = new SharedPreferencesUtils(UserLogin.this,null);
                            sharedu.saveSharedPreferences("userid",s.get("userid"));
                            sharedu.saveSharedPreferences("mobile",ulogin_mobile);
                            sharedu.saveSharedPreferences("userkey", ulogin_pass);
                            sharedu.saveSharedPreferences("avatarlarge", s.get("avatarlarge"));
                            sharedu.saveSharedPreferences("avatarsmall", s.get("avatarsmall"));
                            sharedu.saveSharedPreferences("usertype", s.get("usertype"));
                            sharedu.saveSharedPreferences("ulevel", s.get("userlevel"));
                            sharedu.saveSharedPreferences("ulikearear", s.get("likearea"));
                            sharedu.saveSharedPreferences("ulikearearname", s.get("likeareaname"));
                            sharedu.saveSharedPreferences("ulikefoodstyle", s.get("likefoodstyle"));
                            sharedu.saveSharedPreferences("ulikefoodstylename", s.get("likefoodname"));
                            sharedu.saveSharedPreferences("nickname", s.get("nick"));
                            sharedu.saveSharedPreferences("descr", s.get("desc"));

                            // Both push identifiers come from the default preferences and fall
                            // back to an empty string when absent.
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UserLogin.this);
                            final String user_id = sp.getString("user_id", "");
                            // 获取channel_id
                            final String channel_id = sp.getString("channel_id", "");

                            // The push registration runs off the main thread and is not waited
                            // for. The screen closes right after starting it, and its result is
                            // only printed.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run(){
                                    String idencode = getIMEI(UserLogin.this);
                                    String result = op_bdypush.registBDY(channel_id, user_id,idencode,s.get("userid"));
                                    System.out.println("result_push--->"+result);
                                }
                            });

                            thread.start();
                            progressDialog.dismiss();
                            finish();
                            overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
                        }else{
                            progressDialog.dismiss();
                            ToastUtil.toastShort(UserLogin.this,"登陆失败,请检查手机号码密码是否正确");
                        }

                        }catch(Exception e){
                            progressDialog.dismiss();
                            ToastUtil.toastShort(UserLogin.this,"登陆失败,请检查手机号码密码是否正确");
                    }
                }

                @Override
                public void requestFail() {
                    ToastUtil.toastShort(UserLogin.this,"登陆失败,请检查手机号码密码是否正确");
                    progressDialog.dismiss();
                    Log.e("http_error", "get data in error");
                }
            });
            hru.execute("");
        }else {
            ToastUtil.toastShort(this, "请输入手机号码,密码");
        }
    }
    @Override
    protected void onRestart() {
        sharedu = new SharedPreferencesUtils(this,null);
        String umobile = sharedu.loadStringSharedPreference("mobile");
        if(umobile != null && !umobile.isEmpty()){
            finish();
        }
        super.onRestart();
    }
    public String getIMEI(Context context)
    {
        // getDeviceId needs the phone-state permission; its value is sent as the device identifier
        // during push registration.
        TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent onResume and onPause are paired here so each visible period is reported as
        // one session.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
