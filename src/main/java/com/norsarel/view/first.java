/*
 * Splash screen. It resets an ad flag and requests ad data in the background, and after three
 * seconds it chooses where to go. If the welcome preference for the current version code reads
 * "1", it opens Index_Menu. Otherwise it shows a non-cancelable dialog offering a home-screen
 * shortcut, and either answer leads to WelcomeActivity. The ad request only records its outcome in
 * the "index" preferences under "curr" and "adstr". Navigation does not wait on it.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.ServerAddress;
import com.norsarel.widget.VersionDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class first extends BaseActivity{
	Context ctx;
	HttpRequestUtil hru;
	VersionDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first);
		ctx = this;
		loadad();
		// The ad request runs alongside this fixed 3000 ms wait.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				// Left with back before the wait ends, the splash opens nothing.
				if (!isFinishing()) {
					def();
				}
				}
			}, 3000L);
	}
	
	private void loadad(){
		SharedPreferences MyPreferences;
		MyPreferences = getSharedPreferences("index",MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		// "curr" is set to "0" up front, so a "1" from an earlier launch does not survive a
		// request that never succeeds.
		editor.putString("curr", "0");
		editor.commit();
		
		AsyncHttpClient client = new AsyncHttpClient();  
		// Timeout in milliseconds.
		client.setTimeout(2500);
		String url = "http://203.0.113.10/api/shop/shop_ad.php";
		client.get(ServerAddress.route(url), new AsyncHttpResponseHandler() {  
			@Override  
			public void onSuccess(String arg0) {  
				try {
					JSONArray arr = new JSONObject(arg0).getJSONArray("result");
					// Only a reply whose "result" array has at least one entry sets "curr" to "1"
					// and stores the whole raw body in "adstr". An empty array leaves the "0"
					// written earlier.
					if(arr.length() > 0){
						//载入数据
						SharedPreferences MyPreferences = getSharedPreferences("index",MODE_PRIVATE);
						SharedPreferences.Editor editor = MyPreferences.edit();
						editor.putString("curr", "1");
						editor.putString("adstr", arg0);
						editor.commit();
					}
				} catch (Exception e) {
					// A body that is not valid JSON, or that lacks "result", lands here and resets
					// "curr" to "0".
					SharedPreferences MyPreferences = getSharedPreferences("index",MODE_PRIVATE);
					SharedPreferences.Editor editor = MyPreferences.edit();
					editor.putString("curr", "0");
					editor.commit();
				}
			}  
		
			@Override  
			public void onFailure(Throwable arg0) {   
				SharedPreferences MyPreferences = getSharedPreferences("index",MODE_PRIVATE);
				SharedPreferences.Editor editor = MyPreferences.edit();
				editor.putString("curr", "0");
				editor.commit(); 
			}   
		
			@Override  
			public void onFinish() {  
			}  
		});
	}
	
	private void def(){
		SharedPreferences sp=getSharedPreferences("gcgh_welcome", MODE_PRIVATE);
		// The key depends on versionCode: for example, version 12 reads "is12". A missing key
		// defaults to "0", so a version whose key was never set to "1" takes the dialog path.
		String name = "is"+getCurrentVersion();
		String is=sp.getString(name, "0");
		if("1".equals(is)){
			Intent intent = new Intent(this,	Index_Menu.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		}else{
			dialog = new VersionDialog(ctx, R.style.commondialog,"桌面快捷方式","是否现在生成桌面快捷方式？", new VersionDialog.CommonDialogListener(){
				public void onClick(View view) {
					// Only the OK button creates the shortcut. Every button then dismisses the
					// dialog and moves on to WelcomeActivity.
					if(view.getId()==R.id.dialog_ok){
						createDeskShortCut();
					}
					dialog.dismiss();
					Intent intent = new Intent(first.this,	WelcomeActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}						
			});
			// Back cannot dismiss the dialog, so the user must pick a button.
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	
	public int getCurrentVersion(){
		// Stays 0 if the package lookup fails, which makes the key "is0".
		int i=0;
		try {
			PackageInfo packageInfo = ctx.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			i=packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return i;
	}
	
	public void createDeskShortCut(){
		// Asks the launcher through its install-shortcut broadcast for an icon with the app's
		// name. "duplicate" set to false asks it not to add a second copy.
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.putExtra("duplicate",false);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));     
		Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher);  
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);  
		String bao = "com.norsarel.view"; //本应用的包名
		Intent intent3 = getPackageManager().getLaunchIntentForPackage(bao);
		// Putting the same extra again below replaces this value, so the shortcut ends up opening
		// first with MAIN and LAUNCHER.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,intent3); 
		Intent intent4 = new Intent(getApplicationContext(),first.class);
		intent4.putExtra("duplicate",false);
		intent4.setAction(Intent.ACTION_MAIN);    
		intent4.addCategory(Intent.CATEGORY_LAUNCHER);    
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent4);   
		sendBroadcast(shortcutIntent);
	}
	
	@Override  
	public void onResume() {  
        super.onResume();  
        // Umeng analytics measures sessions from these calls paired in onResume and onPause.
        MobclickAgent.onResume(this);  
  	}
	
	@Override  
	public void onPause() {  
        super.onPause();  
        MobclickAgent.onPause(this);  
	}
}
