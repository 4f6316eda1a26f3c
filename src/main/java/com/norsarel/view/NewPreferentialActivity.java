/*
 * Shows a three-tab coupon screen, with tabs for the PreferentialNotUsed, PreferentialUsed and
 * PreferentialReturn screens, switched by a radio group. The shop id and origin passed in the
 * launch intent are forwarded only to the first tab. handleintent runs both at creation and on
 * onNewIntent. When the intent marks a coupon as just used, it switches to the used tab and may
 * show a tip dialog.
 */
package com.norsarel.view;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.norsarel.widget.VersionDialog;

public class NewPreferentialActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener {

	private ImageButton goback;
	private TextView title;
	private TabHost tabHost;
	private RadioGroup group;

	/**
	 * Read from the "sid" extra but forwarded to the first tab under the key "shopid".
	 */
	private String shopid;
	private String from;

	private Context context;
	RadioButton used;

	VersionDialog vdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferential);
		Intent intent = getIntent();
		shopid = intent.getStringExtra("sid");
		from = intent.getStringExtra("from");
		init();
		setListener();

		// Must come after init(), because handleintent needs tabHost and context, which init sets.
		handleintent(intent);
	}

	private void init() {
		context = this;
		group = (RadioGroup) findViewById(R.id.radio_group);
		tabHost = getTabHost();

		title = (TextView) findViewById(R.id.title_name);
		title.setVisibility(View.VISIBLE);
		title.setText("优惠券");
		goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);

		// Only this tab gets extras; the used and returned tabs start with bare intents.
		Intent notUsedIntent = new Intent(context, PreferentialNotUsed.class);
		notUsedIntent.putExtra("shopid", shopid);
		notUsedIntent.putExtra("from", from);
		// Tabs are added in the order notused=0, used=1, used_r=2, and onCheckedChanged and
		// handleintent select them by these indices.
		tabHost.addTab(tabHost.newTabSpec("notused").setIndicator("NOTUSED")
				.setContent(notUsedIntent));
		tabHost.addTab(tabHost
				.newTabSpec("used")
				.setIndicator("USED")
				.setContent(new Intent(context, PreferentialUsed.class)));
		tabHost.addTab(tabHost
				.newTabSpec("used_r")
				.setIndicator("USED_R")
				.setContent(new Intent(context, PreferentialReturn.class)));
	}

	private void setListener() {
		group.setOnCheckedChangeListener(this);
		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	/**
	 * Shared by the title back button and the hardware back key, so both close with the same
	 * right-slide animation.
	 */
	private void back() {
		finish();
		overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps each radio id to a fixed tab index; any other id leaves the current tab unchanged.
		if (checkedId == R.id.used) {
			tabHost.setCurrentTab(1);
		} else if (checkedId == R.id.notused) {
			tabHost.setCurrentTab(0);
		} else if (checkedId == R.id.used_r) {
			tabHost.setCurrentTab(2);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * getIntent() still returns the launch intent here, so the new intent is handled directly.
	 */
	protected void onNewIntent(Intent intent) {
		handleintent(intent);
		super.onNewIntent(intent);
	}

	private void handleintent(Intent intent) {
		// These defaults are overwritten by getStringExtra, which returns null for a missing
		// extra; the "1".equals checks below treat null as not set.
		String isuse = "0";
		String isyh = "0";
		String isdz = "0";
		String tip = "您已使用优惠劵,请出示本页面给服务员查看。";
		try {
			isuse = intent.getStringExtra("isuse");
			isyh = intent.getStringExtra("isyh");
			isdz = intent.getStringExtra("isdz");
		} catch (Exception e) {
		}
		// For example, with isuse=1, isyh=1 and isdz=0, the used tab is selected and a dialog
		// shows the default tip; with isyh=0, only the tab switches.
		if ("1".equals(isuse)) {
			if ("1".equals(isdz)) {
				tip = "本券将只能打开一次，请务必与服务员确认时打开，确认成功后才关闭！";
			}

			used = (RadioButton) findViewById(R.id.used);
			// The checked-change listener fires only when the state actually changes, so the tab
			// is also set explicitly in case the button was already checked.
			used.setChecked(true);
			tabHost.setCurrentTab(1);
			if ("1".equals(isyh)) {
				vdialog = new VersionDialog(context, R.style.commondialog, "温馨提示",
						tip, new VersionDialog.CommonDialogListener() {
							@Override
							public void onClick(View v) {
								// Both buttons simply close the dialog.
								switch (v.getId()) {
								case R.id.dialog_ok:
									vdialog.dismiss();
									break;
								case R.id.dialog_cancel:
									vdialog.dismiss();
									break;

								default:
									break;
								}
							}
						}, 0, "确定");
				vdialog.show();

			}
		}
	}

}
