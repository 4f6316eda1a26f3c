/*
 * Shows a title, HTML-rendered update text and confirm and cancel buttons using the versiondialog
 * layout. The labels default to "确认" and "取消", and two constructors override them. A third
 * constructor can hide the cancel button by passing showCancel 0. Both buttons send clicks through
 * onClick to the CommonDialogListener, and when no listener is set the clicks are ignored.
 */
package com.norsarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsarel.view.R;

public class VersionDialog extends Dialog implements View.OnClickListener {
	String title;// 版本标题版本
	String content;//版本更新内容
	Context context;
	private CommonDialogListener listener;
	Button dialog_ok;
	Button dialog_cancel;
	String oktit="确认";
	String canceltit="取消";
	/**
	 * Any value other than 0 leaves the cancel button visible.
	 */
	int showCancel=1;// 0：隐藏取消按钮

	public VersionDialog(Context context) {
		super(context);
		this.context = context;
	}

	public VersionDialog(Context context, int theme, String title,
			String content, CommonDialogListener listener) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.content = content;
		this.listener = listener;
	}
	/**
	 * Passing showCancel 0 hides cancel, leaving a single button labelled oktit.
	 */
	public VersionDialog(Context context, int theme, String title,
			String content, CommonDialogListener listener,int showCancel,
			String oktit) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.content = content;
		this.listener = listener;
		this.showCancel=showCancel;
		this.oktit=oktit;
	}
	public VersionDialog(Context context, int theme, String title,
			String content, CommonDialogListener listener,
			String oktit,String canceltit) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.content = content;
		this.listener = listener;
		this.oktit=oktit;
		this.canceltit=canceltit;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.versiondialog);

		TextView dialog_title = (TextView) findViewById(R.id.dialog_title);
		dialog_title.setText(title);
		
		TextView dialog_content = (TextView) findViewById(R.id.dialog_content);
		// Null content becomes an empty body instead of going into Html.fromHtml.
		dialog_content.setText(Html.fromHtml(content == null ? "" : content)); 
		dialog_ok = (Button) findViewById(R.id.dialog_ok);
		dialog_ok.setText(oktit);
		dialog_cancel = (Button) findViewById(R.id.dialog_cancel);
		dialog_cancel.setText(canceltit);
		dialog_ok.setOnClickListener(this);
		dialog_cancel.setOnClickListener(this);
		// The hidden button keeps its listener, but it cannot be tapped while gone.
		if(showCancel==0){
			dialog_cancel.setVisibility(View.GONE);
		}
	}

	public interface CommonDialogListener {
		public void onClick(View v);
	}

	/**
	 * The null check lets the one-argument constructor's dialog show with buttons that do nothing.
	 */
	public void onClick(View v) {
		if (listener != null) {
			listener.onClick(v);
		}
	}
}
