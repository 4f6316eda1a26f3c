/*
 * Toasts the name of each platform a share goes to, and for Twitter replaces the shared text with
 * a fixed string in the share parameters.
 */
package com.norsarel.view;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.norsarel.util.ToastUtil;

/**
 * @功能描述: 分享的回调函数
 */
public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		ToastUtil.toastShort(platform.getContext(), platform.getName());
		
		// 改写twitter分享内容中的text字段
		if ("Twitter".equals(platform.getName())) {
			String text = "123";
			paramsToShare.setText(text);
		}
	}

}
