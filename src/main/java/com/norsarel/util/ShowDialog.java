/*
 * Builds and shows standard dialogs: a progress dialog that ignores outside touches, and three
 * confirm dialogs. In each confirm dialog the positive button calls the given listener, and the
 * negative button only closes the dialog.
 */
package com.norsarel.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class ShowDialog {

	// 显示并返回一个等待框
	public static ProgressDialog showDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		// Only outside touches are blocked; the back key can still cancel the dialog, because it
		// stays cancelable.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// The caller keeps the returned dialog and must dismiss it when the work ends.
		return dialog;
	}

	// 以 view 为内容的确认框,确定时回调 listener
	public static void showAlert(Context context, View view, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setView(view)
				.setPositiveButton("确定", listener).setNegativeButton("取消", null).show();
	}

	public static void showAlert(Context context, String title, String msg,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", listener).setNegativeButton("取消", null).show();
	}

	public static void showAlert(Context context, String title, View view, String ok, String cancel,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setView(view)
				.setPositiveButton(ok, listener).setNegativeButton(cancel, null).show();
	}
}
