/*
 * Activity where the signed-in user writes a private message to another user and posts it to the
 * server. onCreate reads the sender id from shared preferences and the recipient id and nickname
 * from intent extras, then initTitle wires the back and send buttons and shows "@nickname" as the
 * title. Sending posts the text with HttpRequestUtil and reads the reply as a flat map of strings:
 * an error_code key shows the server's error text, and anything else shows success and closes the
 * screen.
 */
package com.norsarel.user;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class UserSendMessage extends BaseActivity {
    private String uname;
    /**
     * Sender id loaded from shared preferences in onCreate and posted as fromuid.
     */
    private String userid;
    /**
     * Recipient id from the "touid" extra, posted as touid.
     */
    private String touid;
    private SharedPreferencesUtils sharedu;
    /**
     * Replaced by a new request object on each tap of send.
     */
    private HttpRequestUtil hru;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usersendmessage);
        //获取用户ID信息
        sharedu=new SharedPreferencesUtils(this,null);
        userid=sharedu.loadStringSharedPreference("userid");
        touid= StringUtil.getString( this.getIntent().getStringExtra("touid"));
        uname=StringUtil.getString( this.getIntent().getStringExtra("nick"));
        Log.e("userSendMessage",touid);
        Log.e("userSendMessage",uname);
        // An empty recipient id or nickname only triggers a toast; the screen still initialises
        // and the send button still works.
        if(touid.isEmpty()||uname.isEmpty()){
            ToastUtil.toastShort(this,"数据错误..");
        }
        initTitle();
    }
    private void initTitle() {
        ImageButton back=(ImageButton)findViewById(R.id.goback);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Plays the slide-right animation in place of the default exit transition.
                overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }
        });
        ImageButton send=(ImageButton)findViewById(R.id.btn_u_sendmessage);
        send.setVisibility(View.VISIBLE);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edt=(EditText)findViewById(R.id.user_sendmsg_text);
                String msg= StringUtil.getString(edt.getText().toString());
                // Only non-empty text is posted; an empty box shows a reminder toast instead.
                if(!(msg.isEmpty()||msg.length()<1)){
                    //判断如果不为空白信息,则发送信息
                    String url="http://203.0.113.10/api/msg/message_send.php";
                    HashMap<String,String> params=new HashMap<>();
                    params.put("touid",UserSendMessage.this.touid);
                    params.put("fromuid",userid);
                    params.put("title","Message");
                    params.put("content",msg);
                    hru=new HttpRequestUtil(url, params, "POST", new HttpRequestUtil.HttpRequestInterface() {
                        @Override
                        public void requestSuccess(String result) {
                            System.out.print(result);
                            Gson gson=new GsonBuilder().create();
                            // The reply is parsed as a flat JSON object whose values are all
                            // strings.
                            HashMap<String,String> j=gson.fromJson(result, new TypeToken<HashMap<String,String>>(){}.getType());
                            // Any error_code key marks failure, whatever its value; the text shown
                            // comes from the separate "error" key.
                            if(j.containsKey("error_code")){
                                ToastUtil.toastShort(UserSendMessage.this,"发送失败:"+j.get("error"));
                            }else {
                                ToastUtil.toastShort(UserSendMessage.this,"发送成功");
                                // On success the activity closes and returns to the screen that
                                // opened it.
                                finish();
                            }
                        }

                        @Override
                        public void requestFail() {
                            Log.e("UserBooks_bug", "发送私信错误");
                            ToastUtil.toastShort(UserSendMessage.this,"发送失败");
                        }
                    });
                    hru.execute("");
                }else {
                    ToastUtil.toastShort(UserSendMessage.this,"亲,是否忘记填写内容了");
                }
            }
        });
        TextView title=(TextView)findViewById(R.id.title_name);
        title.setText("@"+uname);
    }
}
