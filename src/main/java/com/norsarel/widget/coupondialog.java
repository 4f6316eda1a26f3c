/*
 * Shows a title and a plain-text body in the coupondialog layout with a single close button. The
 * confirm button is hidden. The constructors store the title, content, listener and, optionally,
 * size and an HTML flag. onCreate reads only the size, so the body always shows as plain text.
 * Clicks on either button go through onClick and reach the CommonDialogListener only when one is
 * set. Dismissal is left to that listener.
 */
package com.norsarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norsarel.view.R;

/**
 * Dialog 内容为Text
 * */
public class coupondialog extends Dialog implements View.OnClickListener {
	String title;// 标题
	String content;// 内容
	String flag;
	/**
	 * Cancel-button label; no constructor shown here changes it, so the button reads "关闭".
	 */
	String close = "关闭";
	/**
	 * Wraps content by default; the constructors taking params replace it before onCreate applies
	 * it.
	 */
	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);// 对话框大小
	int htmlContent = 0;
	Context context;// 上下文
	private CommonDialogListener listener;// 监听
	Button dialog_ok;// 确定按钮
	Button dialog_cancel;// 取消按钮

	public coupondialog(Context context) {
		super(context);
		this.context = context;// 上下文
	}

	public coupondialog(Context context, int theme, String title,
			String content, CommonDialogListener listener) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.content = content;
		this.listener = listener;
	}

	public coupondialog(Context context, int theme, String title,
			String content, CommonDialogListener listener,
			ViewGroup.LayoutParams params) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.content = content;
		this.listener = listener;
		this.params = params;
	}

	/**
	 * htmlContent comes first so this signature stays distinct from the one above with the same
	 * other parameters.
	 */
	public coupondialog(int htmlContent,Context context, int theme, String title,
			String content, CommonDialogListener listener,
			ViewGroup.LayoutParams params) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.content = content;
		this.listener = listener;
		this.params = params;
		this.htmlContent=htmlContent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater factory = LayoutInflater.from(context);
		View v = factory.inflate(R.layout.coupondialog, null);// 自定义一个View
		setContentView(v, params);// dialog显示自定义的View ， 并设置大小
		TextView dialog_title = (TextView) findViewById(R.id.dialog_title);// 标题TextView
		dialog_title.setText(title);
		TextView dialog_content = (TextView) findViewById(R.id.dialog_content);// 内容TextView
		// Set as plain text, so markup such as "<b>" appears literally.
		dialog_content.setText(content);

		dialog_ok = (Button) findViewById(R.id.dialog_ok);// 确定
		dialog_cancel = (Button) findViewById(R.id.dialog_cancel);// 取消
		dialog_cancel.setText(close);
		// The only visible button is the close button.
		dialog_ok.setVisibility(View.GONE);
		dialog_ok.setOnClickListener(this);
		dialog_cancel.setOnClickListener(this);

	}

	public interface CommonDialogListener {
		public void onClick(View v);
	}

	/**
	 * The null check makes clicks harmless when the one-argument constructor left the listener
	 * unset.
	 */
	public void onClick(View v) {
		if (listener != null) {
			listener.onClick(v);
		}
	}
}
