/*
 * Hosts a notice page and a letter page inside one FrameLayout using the ActivityGroup's
 * LocalActivityManager. Changing the radio group calls show, which swaps in the chosen page's
 * window. Both page Intents are built once and kept in fields, so each switch passes the same
 * intent for a tag. hideTip is the hook a child calls, through the IHideHandle interface, once
 * notices have loaded.
 */
package com.norsarel.view;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * 消息中心：通知（NoticeActivity）和私信（LetterActivity）两个标签页，作为子页面承载（子页面用 getParent()）
 */
public class MessageActivity extends ActivityGroup implements IHideHandle {
	private FrameLayout content;
	private RadioGroup radioGroup;
	private Intent notice;
	private Intent letter;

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

		// The layout's frame with the platform tabcontent id is the container for the child
		// windows.
		content = (FrameLayout) findViewById(android.R.id.tabcontent);
		// 推送打开时带 ists，通知页据此在返回时回到首页
		notice = new Intent(this, NoticeActivity.class);
		// ists defaults to 0 when the extra is absent.
		notice.putExtra("ists", getIntent().getIntExtra("ists", 0));
		letter = new Intent(this, LetterActivity.class);
		// The notice page is shown before the radio listener is attached, so this first display
		// does not come from a radio change.
		show("notice", notice);

		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other checked id is ignored.
				switch (checkedId) {
				case R.id.notice:
					show("notice", notice);
					break;
				case R.id.letter:
					show("letter", letter);
					break;
				}
			}
		});
	}

	/** 启动（或回到）该标签的子页面，显示它的窗口 */
	private void show(String tag, Intent intent) {
		View page = getLocalActivityManager().startActivity(tag, intent).getDecorView();
		// Clearing the frame first leaves exactly one child window in it.
		content.removeAllViews();
		content.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** 通知已加载：隐藏通知标签上的未读提示 */
	@Override
	public void hideTip() {
		findViewById(R.id.ll_notice).setVisibility(View.GONE);
	}
}
