/*
 * Shows the signed-in user's own profile by reusing the UserInfo profile screen. onCreate puts the
 * saved user id into the intent as uid before the parent's onCreate runs. _upinit sends the user
 * to UserLogin and closes this screen when the saved id is empty. Otherwise _init wires the back,
 * date, mail, settings and friends buttons and the avatar, then fills the page from saved
 * preferences. Returning from the avatar picker redraws the page, and returning after a logout
 * closes it.
 */
package com.norsarel.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.view.R;

/**
 * 个人中心：自己的会员资料页（头像、等级、喜好、去过/喜欢/分享的店），
 * 从这里进入好友、约饭地图、消息中心、设置和更换头像
 */
public class UserCenterActivity extends UserInfo {
	private SharedPreferencesUtils sharedu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, because the uid extra read from preferences has to be on
		// the intent before the parent screen starts.
		sharedu = new SharedPreferencesUtils(this, null);
		// 会员资料页按 uid 显示，这里显示自己
		getIntent().putExtra("uid", sharedu.loadStringSharedPreference("userid"));
		super.onCreate(savedInstanceState);
	}

	@Override
	void _upinit() {
		// An empty, blank or "null" user id means nobody is signed in; logout in UserSetting
		// leaves userid as "".
		if (StringUtil.isNullOrEmpty(sharedu.loadStringSharedPreference("userid"))) {
			Intent intent = new Intent(this, UserLogin.class);
			// Passes finish=true to UserLogin, then finishes this screen so it is not left showing
			// an empty profile.
			intent.putExtra("finish", true);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
			_init();
		}
	}

	@Override
	void _init() {
		ImageButton back = (ImageButton) findViewById(R.id.goback);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		((TextView) findViewById(R.id.title_name)).setText("个人中心");
		// showTitleButton makes each of the three title buttons visible and routes its click by
		// view id.
		showTitleButton(R.id.btn_u_date);
		showTitleButton(R.id.btn_u_mail_view);
		showTitleButton(R.id.btn_u_setting);

		Button books = (Button) findViewById(R.id.user_btn_books);
		books.setText("好友");
		books.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserBooks_OnClick(v);
			}
		});
		// user_face comes from the parent. Tapping it opens the default-avatar picker with request
		// code 0, and that picker's return triggers onActivityResult.
		user_face = (ImageView) findViewById(R.id.user_face);
		user_face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(UserCenterActivity.this,
						UserMopFaceDefault_Center.class), 0);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		showUser();

		// top_pager and UserEvent_Pages come from the parent; the three tab labels are set after
		// both have run.
		top_pager();
		UserEvent_Pages();
		((TextView) findViewById(R.id.userevent_gone)).setText("我去过的");
		((TextView) findViewById(R.id.userevent_like)).setText("我喜欢的");
		((TextView) findViewById(R.id.userevent_share)).setText("我分享的");
	}

	private void showTitleButton(int id) {
		View button = findViewById(id);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener body serves all three buttons by switching on the id; any other id
				// does nothing.
				switch (v.getId()) {
				case R.id.btn_u_date:
					UserDate_OnClick(v);
					break;
				case R.id.btn_u_mail_view:
					UserMail_OnClick(v);
					break;
				case R.id.btn_u_setting:
					UserSetting_OnClick(v);
					break;
				}
			}
		});
	}

	/** 自己的资料来自登录/注册时保存的偏好 */
	private void showUser() {
		// Shows the nickname unless it is empty, "null" or equal to the mobile number. In that
		// case the masked mobile is shown, so a nickname equal to 13812345678 appears as
		// 138****5678.
		String nick = sharedu.loadStringSharedPreference("nickname");
		String mobile = sharedu.loadStringSharedPreference("mobile");
		((TextView) findViewById(R.id.user_center_nick)).setText(StringUtil
				.isNullOrEmpty(nick) || nick.equals(mobile) ? StringUtil.phoneNumb_show(mobile) : nick);
		((TextView) findViewById(R.id.user_level)).setText("LV." + sharedu.loadStringSharedPreference("ulevel"));
		((TextView) findViewById(R.id.userfoodareas)).setText(sharedu.loadStringSharedPreference("ulikearearname"));
		((TextView) findViewById(R.id.userfoodstyles)).setText(sharedu.loadStringSharedPreference("ulikefoodstylename"));
		((TextView) findViewById(R.id.user_desc_view)).setText(sharedu.loadStringSharedPreference("descr"));
		// Builds a fresh ImageFetcher on each call, with the user_face drawable as the placeholder
		// while avatarlarge loads.
		ImageFetcher fetcher = new ImageFetcher(this, 240);
		fetcher.setLoadingImage(R.drawable.user_face);
		fetcher.loadImage(sharedu.loadStringSharedPreference("avatarlarge"), user_face);
	}

	/** 换了默认头像后刷新 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Redraws whatever requestCode and resultCode are, so a cancelled avatar change also
		// refreshes from preferences.
		showUser();
	}

	/** 在设置里退出登录后不再显示 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Logout in settings blanks userid, so coming back here after logging out closes this
		// screen instead of showing the old profile.
		if (StringUtil.isNullOrEmpty(sharedu.loadStringSharedPreference("userid"))) {
			finish();
		}
	}

	/** 点击好友 */
	@Override
	public void UserBooks_OnClick(View view) {
		startActivity(new Intent(this, UserBooks.class));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
