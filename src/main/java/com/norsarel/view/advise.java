/*
 * Feedback screen: once the layout is set, def wires a back button and a submit button whose
 * listener checks the text, gathers the user id, app version and device model, and posts them from
 * a worker thread. The worker reports only through myMessageHandler, with code 1 for success, 2
 * for failure or any exception, and 3 for two specific server replies. Each code shows a toast and
 * closes the shared progress dialog, and code 1 also clears the input.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.httpclient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class advise extends BaseActivity{
	Context ctx;
	SharedPreferencesUtils sharedu;
	EditText et_content;
	ProgressDialog dialog;
	TelephonyManager tm;
	String userid;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advise);
		// def looks up views, so it must run after setContentView or findViewById would return
		// null.
		def();
	}
	private void def(){
		ctx=this;
		TextView title_name=(TextView)findViewById(R.id.title_name);
		title_name.setText(getTitle());
		
		ImageButton goback=(ImageButton)findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				advise.this.finish();
				// Sets the exit animation for the finish just requested.
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		sharedu= new SharedPreferencesUtils(this,null);	
		userid=sharedu.loadStringSharedPreference("userid");
		// An empty stored id is sent to the server as -1 instead.
		if("".equals(userid))
			userid="-1";
		
	
		
		et_content=(EditText)findViewById(R.id.content);
		
		Button submit=(Button)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Concatenating with an empty string turns the Editable into a String before the
				// empty check.
				if(StringUtil.isNullOrEmpty("" + et_content.getText())){
					basetoast("请输入反馈内容");
				}else if(et_content.getText().length()>200){
					basetoast("反馈内容不能超过200个字符");
				} else{
					//先收起输入法
					closeKeyboard(et_content);
					//内容
					final String content= ""+et_content.getText();
					//当前软件版本号
					final String softver = getCurrentVersion();
					//手机型号|系统版本
					final	String systemver = Build.MODEL  + "|" + Build.VERSION.RELEASE;					
									
					// Kept in a field so the handler can close it once the worker replies.
					dialog = new ProgressDialog(ctx);
					dialog.setMessage("数据加载中");
					dialog.show();
					// The post runs off the UI thread, and results come back only as handler
					// messages.
					new Thread(new Runnable(){
						@Override
						public void run() {
							String url="http://203.0.113.10/api/user/user_advice.php";
							Map<String,String> maps = new HashMap<String,String>();
							maps.put("userid", userid);
							maps.put("content", content);
							maps.put("systemver", systemver);
							maps.put("softver", String.valueOf(softver));
							
							try {			
								String result = httpclient.requestByPost(url, maps, 8);
								System.out.println(result);
								System.out.println("result--->" + result);
								// Replies -8 and -9 both map to message 3 and skip JSON parsing; a
								// null reply throws here and ends in the catch as message 2.
								if (result.equals("-8")) {
									myMessageHandler.sendEmptyMessage(3);
									return;
								} else if(result.equals("-9")) {
									myMessageHandler.sendEmptyMessage(3);
									return;
								}
								JSONObject object=new JSONObject(result);
								String state = object.getString("state");
								
								// Only a state of exactly "true" counts as success; any other
								// value gives message 2, and a missing key throws into the catch,
								// also giving 2.
								if("true".equals(state)){
									Message m= new Message();
									m.what=1;
									myMessageHandler.sendMessage(m);
								}else{
									Message m= new Message();
									m.what=2;
									myMessageHandler.sendMessage(m); 
								}
								
							} catch (Exception e) {
								Message m= new Message();
								m.what=2;
								myMessageHandler.sendMessage(m); 
							}
						}


					}).start();					
					
				}		
			}			
		});
		
		
		
	}
	
	/**当前软件版本号*/
	public  String getCurrentVersion()
	{
	    try
	    {
	        PackageInfo packageInfo = ctx.getApplicationContext()
	                .getPackageManager()
	                .getPackageInfo(ctx.getPackageName(), 0);
	        // Appending an empty string turns a null versionName into the text "null".
	        return packageInfo.versionName+"";
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        e.printStackTrace();
	        // An unknown package yields an empty version string.
	        return "";
	    }
	}
	
	
	/**
	 * 处理提交结果
	 * */
	Handler myMessageHandler = new Handler() {		
		// The handler is built during field initialization on the activity's thread, so these
		// messages run on the UI thread, where the dialog and views may be touched.
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {			
				case 1:
					et_content.setText("");
					basetoast("提交成功,感谢您宝贵的意见!");
					// The isShowing check avoids dismissing a dialog that is already closed.
					if(dialog.isShowing()){
						dialog.dismiss();
						dialog.cancel();
					}											
					break;
				case 2:
					basetoast("操作失败,请联系客服");
					if(dialog.isShowing()){
						dialog.dismiss();
						dialog.cancel();
					}	
					break;
				case 3:
					basetoast("网络不通或提交失败,请稍候重试");
					if(dialog.isShowing()){
						dialog.dismiss();
						dialog.cancel();
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
}
