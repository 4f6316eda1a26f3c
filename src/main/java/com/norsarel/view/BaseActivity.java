/*
 * Base screen for the app's activities. It hides the title bar, keeps the activity as BaseCtx, and
 * offers shared helpers: throttled toasts, press-twice-to-exit, hiding the soft keyboard, a system
 * share chooser and a prompt that leads to UserLogin. Back presses finish the screen with a
 * slide-right animation.
 */
package com.norsarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norsarel.user.UserLogin;
import com.norsarel.util.ToastUtil;
import com.norsarel.widget.VersionDialog;

import java.io.File;

public class BaseActivity extends Activity {
	/**
	 * exitTime and toasttime hold the last times the exit hint or a basetoast was shown; both
	 * start at zero, so the first call always passes.
	 */
	long exitTime = 0;
	long toasttime = 0;
	Context BaseCtx;
	VersionDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subclasses must call setContentView only after this super call, since
		// requestWindowFeature has to run before content is set.
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BaseCtx = this;
	}

	/**
	 * toast
	 */
	public void basetoast(String msg) {
		if (System.currentTimeMillis() - toasttime > 2000) {
			ToastUtil.toastShort(BaseCtx, msg);
			toasttime = System.currentTimeMillis();
		}
	}

	/**
	 * 退出
	 */
	public void baseexit() {
		// A second call within two seconds of the hint exits; any later call just shows the hint
		// again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			ToastUtil.toastShort(this, "再按一次退出莞吃莞喝");
			exitTime = System.currentTimeMillis();
		} else {
			SharedPreferences MyPreferences = getSharedPreferences("close", MODE_PRIVATE);
			SharedPreferences.Editor MyEditor = MyPreferences.edit();
			MyEditor.putInt("close", 0);
			// commit writes synchronously, so close=0 is stored before the process is killed on
			// the next line.
			MyEditor.commit();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}

	}

	/**
	 * 软键盘关闭
	 * 
	 * @param edit
	 *            参数
	 */
	public void closeKeyboard(EditText edit) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	/**
	 * 分享信息
	 * 
	 * @param context
	 * @param activityTitle
	 * @param msgTitle
	 * @param msgText
	 * @param imgPath
	 */
	public static void shareMsg(Context context, String activityTitle,
			String msgTitle, String msgText, String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// A null or empty imgPath sends plain text. A path naming an existing regular file is
		// attached as a PNG stream, and any other path leaves both type and stream unset.
		if (imgPath == null || imgPath.equals("")) {
			intent.setType("text/plain"); // 纯文本
		} else {
			File f = new File(imgPath);
			if (f != null && f.exists() && f.isFile()) {
				intent.setType("image/png");
				Uri u = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		// NEW_TASK lets the chooser start from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, activityTitle));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first key-down event finishes the screen; auto-repeats while the key is
			// held go to the default handling.
			if (event.getRepeatCount() == 0) {
				finish();
				this.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				ret = true;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * 用户未登录
	 */
	public void noLogin(){
		dialog=new VersionDialog(BaseCtx, R.style.commondialog, "你还未登录", "是否现在登录？",
				new VersionDialog.CommonDialogListener() {
			@Override
			public void onClick(View v) {
				// Both buttons dismiss the dialog; only confirm opens UserLogin, with the finish
				// extra set to true.
				if(v.getId()==R.id.dialog_ok){
					Intent intent = new Intent(BaseCtx,UserLogin.class);
					intent.putExtra("finish", true);
					BaseCtx.startActivity(intent);
					BaseActivity.this.overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					dialog.dismiss();
				}
				else if(v.getId()==R.id.dialog_cancel){
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

}
