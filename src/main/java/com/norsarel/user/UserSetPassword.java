/*
 * First step of a password reset, in which the user enters a mobile number and requests a
 * verification code. userreset checks that the field is non-empty and that
 * StringUtil.isPhoneNumber accepts it, then shows a progress dialog and posts the number to the
 * forgot-password endpoint. A reply containing "state" opens UserSetPassword2 with the number as
 * an extra. onCreate registers the activity with the application's FinishUtil, so the next step
 * can close both screens together.
 */
package com.norsarel.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class UserSetPassword extends BaseActivity {
    HttpRequestUtil hru;
    ProgressDialog progressDialog;
    FinishUtil finishu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usersetpass);
        // The application object is cast to FinishUtil; registering here lets UserSetPassword2
        // close this screen through allFinish once the reset succeeds.
        finishu=(FinishUtil)this.getApplication();
        finishu.putinActivity(this);
        setinit();
        buttoninit();
    }

    public void setinit(){
        TextView textView=(TextView)this.findViewById(R.id.title_name);
        textView.setText("忘记密码");
        ImageButton imageButton=(ImageButton)findViewById(R.id.goback);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSetPassword.this.finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    public void buttoninit(){
        Button button=(Button)findViewById(R.id.user_reset_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userreset();
            }
        });
    }
    public void userreset() {
        String mobile = ((EditText) findViewById(R.id.user_reset_mobile)).getText().toString();
        // Checks run in order: an empty field first, then the number format, and only a number
        // that passes both is sent.
        if(mobile.isEmpty()){
            ToastUtil.toastShort(this,"请输入手机号码");
        }else if(!StringUtil.isPhoneNumber(mobile)){
            ToastUtil.toastShort(this,"手机号码格式不正确");
        }else{
            // The dialog stays up until one of the callbacks below dismisses it.
            progressDialog=new ProgressDialog(this);
            progressDialog.setMessage("数据加载中..");
            progressDialog.show();
            String url="http://203.0.113.10/api/user/user_forpwd.php";
            HashMap<String,String> params=new HashMap<>();
            params.put("mobile", mobile);
            hru=new HttpRequestUtil(url, params, "POST", new HttpRequestUtil.HttpRequestInterface() {
                @Override
                public void requestSuccess(String result) {
                    try{
                        Gson gson=new GsonBuilder().create();
                        HashMap<String,String> j=gson.fromJson(result, new TypeToken<HashMap<String,String>>(){}.getType());
                        // error_code and state are checked independently: a reply holding both
                        // shows the error and still moves on, and a reply holding neither leaves
                        // the dialog showing.
                        if(j.containsKey("error_code")){
                            progressDialog.dismiss();
                            ToastUtil.toastShort(UserSetPassword.this,j.get("error"));
                        }
                        if(j.containsKey("state")) {
                            progressDialog.dismiss();
                            Intent intent = new Intent(UserSetPassword.this, UserSetPassword2.class);
                            // The next screen shows this number and sends it again with the code
                            // and new password.
                            intent.putExtra("mobile", mobile);
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }catch(Exception e){
                        progressDialog.dismiss();
                        basetoast("下发验证码出错,请联系管理员");
                        Log.e("userresetpassword", "触发验证码下发错误");
                    }
                }

                @Override
                public void requestFail() {
                    // A failed request only dismisses the dialog and logs; the user sees no toast.
                    progressDialog.dismiss();
                    Log.e("userresetpassword", "触发验证码下发错误");
                }
            });
            hru.execute("");
        }
    }
}
