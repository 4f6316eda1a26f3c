// Stand-in for ShareSDK's Platform: names the share target and carries the context it was shown from.
package cn.sharesdk.framework;

import android.content.Context;

public class Platform {

	private final Context context;
	private final String name;

	public Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public Context getContext() {
		return context;
	}

	public String getName() {
		return name;
	}

	/** What is shared to one platform; a customize callback may rewrite it. */
	public static class ShareParams {
		private String text;

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}
