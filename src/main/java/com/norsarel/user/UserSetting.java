/*
 * Settings screen that ties eight switches to preference keys and offers a logout. toggleIds and
 * toggleKeys are parallel arrays: each switch starts checked only when its key holds "1", and it
 * writes "1" or "0" on every change. Logout asks for confirmation in a VersionDialog, then blanks
 * every loginKeys entry and closes the screen.
 */
package com.norsarel.user;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsarel.common.UDataFinal;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;
import com.norsarel.widget.VersionDialog;

/**
 * 设置：动态同步和分享平台开关（"1"开/"0"关存入偏好），退出登录
 */
public class UserSetting extends BaseActivity {
	private SharedPreferencesUtils sharedu;
	private VersionDialog exitDialog;

	/**
	 * Must match toggleKeys in length and order, because the loop indexes both arrays by i; a
	 * shorter toggleKeys throws ArrayIndexOutOfBoundsException.
	 */
	private int[] toggleIds = { R.id.setting_likeSynchro, R.id.setting_messageSynchro,
			R.id.setting_writeSynchro, R.id.setting_followSynchro, R.id.setting_weixin,
			R.id.setting_tencent, R.id.setting_qzone, R.id.setting_sina };
	private String[] toggleKeys = { UDataFinal.LikeSynchro, UDataFinal.MessageSynchro,
			UDataFinal.WriteSynchro, UDataFinal.FollowSynchro, UDataFinal.WeiXin,
			UDataFinal.Tencent, UDataFinal.QZONE, UDataFinal.Sina };
	// 登录/注册时写入的用户信息
	private String[] loginKeys = { UDataFinal.User_ID, UDataFinal.User_Mobile,
			UDataFinal.User_PassKeys, UDataFinal.User_Avatarlarge, UDataFinal.User_Avatarsmall,
			UDataFinal.UserType, UDataFinal.User_Level, UDataFinal.User_LikeArear,
			UDataFinal.User_LikeArearname, UDataFinal.User_LikeFoodStyle,
			UDataFinal.User_LikeFoodStyleName, UDataFinal.User_Nickname, UDataFinal.User_DESCR };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersetting);
		sharedu = new SharedPreferencesUtils(this, null);
		((TextView) findViewById(R.id.title_name)).setText("设置");
		ImageButton back = (ImageButton) findViewById(R.id.goback);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});

		for (int i = 0; i < toggleIds.length; i++) {
			// Copied into a final local so that each listener keeps its own key.
			final String key = toggleKeys[i];
			CompoundButton toggle = (CompoundButton) findViewById(toggleIds[i]);
			// Any value other than "1", including the "" returned for a missing key, shows the
			// switch as off.
			toggle.setChecked("1".equals(sharedu.loadStringSharedPreference(key)));
			// The listener is attached after setChecked, so loading the saved state does not write
			// it back.
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					sharedu.saveSharedPreferences(key, isChecked ? "1" : "0");
				}
			});
		}

		findViewById(R.id.usetting_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept in a field so the callback can dismiss it. Every button dismisses the
				// dialog, and only dialog_ok logs out.
				exitDialog = new VersionDialog(UserSetting.this, R.style.commondialog, "提示",
						"确定退出当前账号？", new VersionDialog.CommonDialogListener() {
							@Override
							public void onClick(View view) {
								exitDialog.dismiss();
								if (view.getId() == R.id.dialog_ok) {
									logout();
								}
							}
						});
				exitDialog.show();
			}
		});
	}

	/** 清空登录信息（以 userid/mobile 为空判断未登录） */
	private void logout() {
		for (String key : loginKeys) {
			// Writes "" instead of removing the key; a reader sees the same "" either way, because
			// loadStringSharedPreference defaults to "". The switch keys are not in loginKeys, so
			// switch settings survive logout.
			sharedu.saveSharedPreferences(key, "");
		}
		ToastUtil.toastShort(this, "已退出登录");
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
