/*
 * Shows a title, HTML-rendered content and either one close button or a pair of caller-labelled
 * buttons, reusing the versiondialog layout. When the agree label is null or empty, the confirm
 * button is hidden and the cancel button reads "关闭". Both buttons send clicks through this
 * dialog's onClick to the CommonDialogListener, which can tell them apart by view id.
 */
package com.norsarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsarel.util.StringUtil;
import com.norsarel.view.R;

public class PreferentialDialog extends Dialog implements View.OnClickListener {
	/**
	 * 对话框标题
	 */
	String title;
	/**
	 * 对话框内容
	 */
	String content;
	/**
	 * 对话框确定按钮
	 */
	String agress;
	/**
	 * 对话框取消按钮
	 */
	String refuse;
	
	Context context;
	private CommonDialogListener listener;// 监听
	Button dialog_ok;// 确定按钮
	Button dialog_cancel;// 取消按钮

	public PreferentialDialog(Context context) {
		super(context);
		this.context = context;// 上下文
	}

	public PreferentialDialog(Context context, int theme, String title,
			String content, CommonDialogListener listener,String agress,String refuse) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.content = content;
		this.listener = listener;
		this.agress=agress;
		this.refuse=refuse;
	}

	/**
	 * Leaves agress null, so onCreate takes the single close-button branch.
	 */
	public PreferentialDialog(Context context, int theme, String title,
			String content, CommonDialogListener listener) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.content = content;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.versiondialog);// 自定义的View
		/**
		 * 标题
		 */
		TextView dialog_title = (TextView) findViewById(R.id.dialog_title);
		dialog_title.setText(title);
		/**
		 * 内容
		 */
		TextView dialog_content = (TextView) findViewById(R.id.dialog_content);
		// Content is parsed as HTML, so tags such as <br> become formatting rather than literal
		// text.
		dialog_content.setText(Html.fromHtml(content));
		dialog_ok = (Button) findViewById(R.id.dialog_ok);// 确定
		dialog_cancel = (Button) findViewById(R.id.dialog_cancel);// 取消

		// Example: agress "领取" shows both buttons labelled with agress and refuse; agress "" hides
		// the confirm button.
		if (StringUtil.isNullOrEmpty(agress)) {
			dialog_cancel.setText("关闭");
			dialog_ok.setVisibility(View.GONE);
		} else {
			dialog_cancel.setText(refuse);
			dialog_ok.setText(agress);
		}
		// Both buttons route through onClick below, even the hidden one.
		dialog_ok.setOnClickListener(this);
		dialog_cancel.setOnClickListener(this);
	}

	public interface CommonDialogListener {
		public void onClick(View v);
	}

	/**
	 * The listener must be non-null; the one-argument constructor leaves it unset.
	 */
	public void onClick(View v) {
		listener.onClick(v);
	}
}
