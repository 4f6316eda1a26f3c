/*
 * Reports the outcome of a ShareSDK share action. Each callback shows a short toast on the
 * platform's context and ignores any exception from the toast. onComplete also logs the result
 * map, and onError prints the stack trace.
 */
package com.norsarel.view;

import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.norsarel.util.ToastUtil;

import java.util.HashMap;

public class OneKeyShareCallback implements PlatformActionListener {

	public void onCancel(Platform plat, int action) {
		// 取消
		try{ToastUtil.toastShort(plat.getContext(), "处理");}catch(Exception e){}
	}

	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// 成功

		Log.d(getClass().getSimpleName(), res.toString());
		try{ToastUtil.toastShort(plat.getContext(), "成功");}catch(Exception e){}
	}

	public void onError(Platform plat, int action, Throwable t) {
		// 失败
		t.printStackTrace();
		try{ToastUtil.toastShort(plat.getContext(), "失败");}catch(Exception e){}
	}
}
