/*
 * Collects a typed message from the user through a title, an EditText and cancel and confirm
 * buttons. type 1 turns the field multi-line with at least six lines. A previous message is
 * pre-filled when present. The buttons get their listeners directly in onCreate. text_message is
 * public so those listeners can read what was typed. The constructors only store values, so the
 * view and its field exist only after the dialog is created.
 */
package com.norsarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsarel.util.StringUtil;
import com.norsarel.view.R;

/**
 * 用户留言对话框
 */
public class UserMessageDialog extends Dialog implements View.OnClickListener {
	String title;// 标题
	/**
	 * Null until onCreate runs, so callers should read it only after show.
	 */
	public EditText text_message;
	ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(
	        ViewGroup.LayoutParams.WRAP_CONTENT,
	        ViewGroup.LayoutParams.WRAP_CONTENT);//对话框大小
	/**
	 * Only 1 changes the field; 0 or any other value keeps the layout's single-line setting.
	 */
	int type;//0：单行 1：多行
	Context context;// 上下文
	private View.OnClickListener listener_cancel;// 取消
	private View.OnClickListener listener_commit;// 确定

	Button dialog_cancel;// 取消
	Button dialog_commit;// 确定
	String messages;

	private LinearLayout.LayoutParams textLayoutParams;

	public UserMessageDialog(Context context) {
		super(context);
		this.context = context;
	}

	public UserMessageDialog(Context context, int theme, String title,
			View.OnClickListener listener_cancel,
			View.OnClickListener listener_commit) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.listener_cancel = listener_cancel;
		this.listener_commit = listener_commit;
	}
	public UserMessageDialog(Context context, int theme, String title,
			View.OnClickListener listener_cancel,
			View.OnClickListener listener_commit,int type,String messages) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.listener_cancel = listener_cancel;
		this.listener_commit = listener_commit;
		this.type=type;
		this.messages=messages;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater factory = LayoutInflater.from(context);
		View v = factory.inflate(R.layout.usermessage_dialog, null);// 自定义一个View
		setContentView(v, params);// dialog显示自定义的View ， 并设置大小
		TextView dialog_title = (TextView) findViewById(R.id.dialog_title);// 标题TextView
		dialog_title.setText(title);

		text_message=(EditText) findViewById(R.id.dialog_um_message);//输入信息
		// Example: type 1 gives a wrapping box six lines tall at minimum.
		if(type==1){
			text_message.setSingleLine(false);
			text_message.setMinLines(6);
		}
		// Pre-fills only messages longer than one character; "a" is skipped while "ab" is shown.
		if(!StringUtil.getString(messages).equals("")&&messages.length()>1){
			text_message.setText(messages);
		}
		dialog_cancel = (Button) findViewById(R.id.dialog_cancel);// 取消
		dialog_cancel.setText("取消");
		// Wired straight to each listener, so the dialog's own onClick is bypassed for these
		// buttons.
		dialog_cancel.setOnClickListener(listener_cancel);
		dialog_commit = (Button) findViewById(R.id.dialog_commit);// 确定
		dialog_commit.setText("确认");
		dialog_commit.setOnClickListener(listener_commit);

		// Applied last so it overrides the EditText's layout parameters from the XML.
		if (textLayoutParams != null)
			text_message.setLayoutParams(textLayoutParams);
	}

	/**
	 * Dispatches by view id to the matching listener; ids other than the two buttons do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_cancel:// 取消按钮
			listener_cancel.onClick(v);
			break;
		case R.id.dialog_commit:// 确定按钮
			listener_commit.onClick(v);
			break;
		}
	}
}
