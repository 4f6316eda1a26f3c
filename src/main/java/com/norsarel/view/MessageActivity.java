package com.norsarel.view;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * 消息中心：通知（NoticeActivity）和私信（LetterActivity）两个标签页
 */
public class MessageActivity extends TabActivity implements IHideHandle {
	private TabHost tabHost;
	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_info);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("消息中心");
		ImageButton goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});

		tabHost = getTabHost();
		// 推送打开时带 ists，通知页据此在返回时回到首页
		Intent notice = new Intent(this, NoticeActivity.class);
		notice.putExtra("ists", getIntent().getIntExtra("ists", 0));
		tabHost.addTab(tabHost.newTabSpec("notice").setIndicator("NOTICE")
				.setContent(notice));
		tabHost.addTab(tabHost.newTabSpec("letter").setIndicator("LETTER")
				.setContent(new Intent(this, LetterActivity.class)));

		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.notice:
					tabHost.setCurrentTabByTag("notice");
					break;
				case R.id.letter:
					tabHost.setCurrentTabByTag("letter");
					break;
				}
			}
		});
	}

	/** 通知已加载：隐藏通知标签上的未读提示 */
	@Override
	public void hideTip() {
		findViewById(R.id.ll_notice).setVisibility(View.GONE);
	}
}
