// Stand-in for ShareSDK's OnekeyShare (no sharing service can be had): keeps what is set and, on show,
// lets the customize callback rewrite the text, then reports the kept content to the callback as completed.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare {

	private static final int ACTION_SHARE = 1;

	/** What the last share shown handed to its platform (the content set, the text as customized). */
	public static HashMap<String, Object> lastShared;

	private final HashMap<String, Object> params = new HashMap<String, Object>();
	private String platform;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setNotification(int icon, String title) {
		params.put("notificationIcon", icon);
		params.put("notificationTitle", title);
	}

	public void setAddress(String address) {
		params.put("address", address);
	}

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setFilePath(String filePath) {
		params.put("filePath", filePath);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setComment(String comment) {
		params.put("comment", comment);
	}

	public void setSite(String site) {
		params.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		params.put("siteUrl", siteUrl);
	}

	public void setVenueName(String venueName) {
		params.put("venueName", venueName);
	}

	public void setVenueDescription(String venueDescription) {
		params.put("venueDescription", venueDescription);
	}

	public void setLatitude(float latitude) {
		params.put("latitude", latitude);
	}

	public void setLongitude(float longitude) {
		params.put("longitude", longitude);
	}

	public void setSilent(boolean silent) {
		params.put("silent", silent);
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	/**
	 * Unlike ShareSDK's OnekeyShare, which opens its share panel and calls back once the platform
	 * answers, this stub shows nothing and reports onComplete at once with the kept content; the
	 * customize callback sees only the text.
	 */
	public void show(Context context) {
		Platform plat = new Platform(context, platform == null ? "OnekeyShare" : platform);
		HashMap<String, Object> res = new HashMap<String, Object>(params);
		if (customizeCallback != null) {
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setText((String) params.get("text"));
			customizeCallback.onShare(plat, sp);
			res.put("text", sp.getText());
		}
		lastShared = res;
		if (callback != null) {
			callback.onComplete(plat, ACTION_SHARE, res);
		}
	}
}
