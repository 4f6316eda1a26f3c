/*
 * Static helpers that show a short or long Android toast from a string or a string resource id.
 */
package com.norsarel.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast信息提示工具类
 */
public class ToastUtil {

	private ToastUtil(){}

	public static final void toastShort(Context context, String msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The int overload is resolved as a string resource id, so passing a plain number needing
	 * display fails to find a resource.
	 */
	public static final void toastShort(Context context, int msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static final void toastLong(Context context, String msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static final void toastLong(Context context, int msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	} 
}
