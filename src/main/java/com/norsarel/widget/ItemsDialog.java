/*
 * Shows a titled list of string choices with a cancel button in a dialog. The constructors only
 * store the title, items, listeners and optional size. The view is built later, in onCreate, when
 * the dialog is created. onCreate inflates the itemsdialog layout and sizes it with params. It
 * wires the cancel button straight to the given click listener and fills the ListView through an
 * ArrayAdapter. A tap on a row goes to the item listener, whose position is the index into the
 * items array.
 */
package com.norsarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norsarel.view.R;

/**
 * Dialog 内容为ListView，Title，取消按钮
 */
public class ItemsDialog extends Dialog implements View.OnClickListener {
	String title;// 标题
	ListView list;
	String items[];//选择项
	/**
	 * Wraps content by default; the constructor that takes params replaces this, and onCreate
	 * applies it through setContentView.
	 */
	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);// 对话框大小
	Context context;// 上下文
	private View.OnClickListener listener;// 取消按钮Listener
	Button dialog_cancel;
	private AdapterView.OnItemClickListener itemlistener;

	/**
	 * Leaves title, items and listeners null; onCreate reads items.length, so items must be set
	 * before the dialog is created.
	 */
	public ItemsDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ItemsDialog(Context context, int theme, String title,
			String[] items, View.OnClickListener listener,
			AdapterView.OnItemClickListener itemlistener) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.listener = listener;
		this.items = items;
		this.itemlistener = itemlistener;
	}

	public ItemsDialog(Context context, int theme, String title,
			String[] items, View.OnClickListener listener,
			AdapterView.OnItemClickListener itemlistener, ViewGroup.LayoutParams params) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.listener = listener;
		this.items = items;
		this.itemlistener = itemlistener;
		this.params = params;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater factory = LayoutInflater.from(context);
		View v = factory.inflate(R.layout.itemsdialog, null);// 自定义一个View
		// The view must be set before the findViewById calls below, since they search the dialog's
		// content view.
		setContentView(v, params);// dialog显示自定义的View ， 并设置大小
		TextView dialog_title = (TextView) findViewById(R.id.dialog_title);// 标题TextView
		dialog_title.setText(title);
		dialog_cancel = (Button) findViewById(R.id.dialog_cancel);// 取消按钮
		dialog_cancel.setText("取消");
		// The button calls the caller's listener directly, not this dialog's onClick, and nothing
		// here dismisses the dialog, so closing it is up to that listener.
		dialog_cancel.setOnClickListener(listener);
		list = (ListView) findViewById(R.id.dialoglist);
		System.out.println(items.length);
		// Each row is inflated from itemsdialog_item and the string goes into its R.id.txt
		// TextView; position 2 in the item callback is items[2].
		ArrayAdapter adapter = new ArrayAdapter(context,
				R.layout.itemsdialog_item, R.id.txt, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemlistener);
	}

	public interface ItemsDialogListener {
		public void onClick(View v);
	}

	/**
	 * Forwards to the cancel listener, which must be non-null here.
	 */
	public void onClick(View v) {
		listener.onClick(v);
	}
}
