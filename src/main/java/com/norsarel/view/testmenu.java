/*
 * Test launcher screen. Each of the thirteen buttons is registered with this activity as its click
 * listener, and onClick maps the clicked view's id to a target activity and starts it. Only the
 * media player target receives an extra, a video address under "url"; every other target is
 * started with an empty intent. The screen title is taken from the activity's label.
 */
package com.norsarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsarel.user.UserBooks;
import com.norsarel.user.UserCenterActivity;
import com.norsarel.user.UserDateMap;
import com.norsarel.user.UserSetting;

public class testmenu extends Activity implements View.OnClickListener {
	
	private Button recommend;
	private Button critic;
	private Button mediaplayer;
	private Button imageBrowser;
	private Button message;
	private Button shopinfo;
	private Button shopinfo_add;
	private Button shopinfo_userdp;
	private Button shopinfo_zjdp;
	private Button usercenter;
	private Button userbook;
	private Button usermap;
	private Button usersetting;
	private Intent intent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testmenu);
		TextView title_name = (TextView) findViewById(R.id.title_name);
		// The title comes from the activity's label rather than from a fixed string.
		title_name.setText(this.getTitle());
		recommend = (Button) findViewById(R.id.recommend);
		critic = (Button) findViewById(R.id.critic);
		mediaplayer = (Button) findViewById(R.id.mediaplayer);
		imageBrowser = (Button) findViewById(R.id.imagebrowser);
		message = (Button) findViewById(R.id.message);
		shopinfo = (Button) findViewById(R.id.shopinfo);
		shopinfo_add = (Button) findViewById(R.id.shopinfo_add);
		shopinfo_userdp = (Button) findViewById(R.id.shopinfo_userdp);
		shopinfo_zjdp = (Button) findViewById(R.id.shopinfo_zjdp);
		usercenter = (Button) findViewById(R.id.usercenter);
		userbook = (Button) findViewById(R.id.userbook);
		usermap = (Button) findViewById(R.id.usermap);
		usersetting = (Button) findViewById(R.id.usersetting);
		// All buttons share this one listener; onClick tells them apart only by view id, so each
		// id in the layout must match a case below.
		recommend.setOnClickListener(this);
		critic.setOnClickListener(this);
		mediaplayer.setOnClickListener(this);
		imageBrowser.setOnClickListener(this);
		message.setOnClickListener(this);
		shopinfo.setOnClickListener(this);
		shopinfo_add.setOnClickListener(this);
		shopinfo_userdp.setOnClickListener(this);
		shopinfo_zjdp.setOnClickListener(this);
		usercenter.setOnClickListener(this);
		userbook.setOnClickListener(this);
		usermap.setOnClickListener(this);
		usersetting.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
	
		// A fresh intent on every click keeps the "url" extra from one click out of later
		// launches.
		intent = new Intent();
		// An id not covered by the switch leaves the intent without a target class, and
		// startActivity is still called with it.
		switch (v.getId()) {
		case R.id.recommend:
			intent.setClass(this, Index_RecommendActivity.class);
			break;
		case R.id.critic:
			intent.setClass(this, CriticInfoActivity.class);
			break;
		case R.id.mediaplayer:
			// The media player reads its stream address from the "url" extra.
			intent.putExtra("url", "http://203.0.113.20:9092/test/java.mp4");
			intent.setClass(this, MediaPlayerUtil.class);
			break;
		case R.id.imagebrowser:
			intent.setClass(this, ImagePagerActivity.class);
			break;
		case R.id.message:
			intent.setClass(this, MessageActivity.class);
			break;
		case R.id.shopinfo:
			intent.setClass(this, shopinfo.class);
			break;
		case R.id.shopinfo_zjdp:
			intent.setClass(this, shopinfo_zjdp.class);
			break;
		case R.id.shopinfo_userdp:
			intent.setClass(this, shopinfo_userdp.class);
			break;
		case R.id.shopinfo_add:
			intent.setClass(this, shopinfo_add.class);
			break;
		case R.id.usercenter:
			intent.setClass(this, UserCenterActivity.class);
			break;
		case R.id.userbook:
			intent.setClass(this, UserBooks.class);
			break;
		case R.id.usermap:
			intent.setClass(this, UserDateMap.class);
			break;
		case R.id.usersetting:
			intent.setClass(this, UserSetting.class);
			break;
		}
		// Starts the chosen screen without finishing this one, so Back returns to the menu.
		startActivity(intent);
	}
}
