/*
 * Builds WeChat share requests through an IWXAPI created for APP_ID: a file with an image
 * thumbnail, a shop web page, a map location link and plain text. Each sender wraps a media object
 * in a WXMediaMessage and, where there is an image, attaches a small thumbnail. It then tags the
 * request with a transaction string from buildTransaction and sends it with sendReq. The file, web
 * page and map senders call registerWX first and target a chat (WXSceneSession). The text sender
 * targets the timeline (WXSceneTimeline), which isSupportWXSceneTimeline can check beforehand.
 */
package com.norsarel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.amap.api.maps.model.LatLng;
import com.norsarel.util.BitmapUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXFileObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/**
 * 莞吃莞喝分享到微信
 * 
 */
public class BaseWXChat {
	private static final String APP_ID = "YOUR_WX_APP_ID";

	// 支持朋友圈的最低微信API版本
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	private IWXAPI api;
	private Context context;

	public BaseWXChat(Context cxt) {
		// The API object is created once per instance; registration is repeated for each share
		// through registerWX.
		api = WXAPIFactory.createWXAPI(cxt, APP_ID);
		context = cxt;
	}

	/**
	 * 分享文件
	 */
	public void shareFileToWX(String path, String exactaddress) {
		// 向微信注册应用
		registerWX();
		WXFileObject fileObject = new WXFileObject();
		fileObject.setFilePath(path);

		WXMediaMessage msg = new WXMediaMessage(fileObject);
		msg.title = "我在这里";
		msg.description = exactaddress;

		// path must be a decodable image, since the same file is decoded here for the thumbnail;
		// the full bitmap is recycled once the 105x105 copy exists.
		Bitmap bmp = BitmapFactory.decodeFile(path);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 105, 105, true);
		bmp.recycle();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		msg.thumbData = baos.toByteArray();
		thumbBmp.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("file");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	/**
	 * 分享网页
	 * 
	 * @param file_name
	 *            商铺地图截图
	 * @param title
	 *            商铺名
	 * @param descript
	 *            商品简介
	 * @param ShopId
	 *            商铺id
	 */
	public void shareWebpageToWX(String file_name, String title,
			String descript, int ShopId) {
		// 向微信注册应用
		registerWX();
		WXWebpageObject webpage = new WXWebpageObject();
		// The page link carries ShopId as its t query parameter.
		webpage.webpageUrl = "http://203.0.113.10/gcghwx/web/shopinfo.php?t="
				+ ShopId;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = descript;

		// The shop snapshot is scaled to 105x105 by BitmapUtil and then compressed as JPEG for the
		// thumbnail.
		Bitmap bmp = BitmapUtil.scalePicture(file_name, 105f, 105f);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		msg.thumbData = baos.toByteArray();
		bmp.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
	
	/**
	 * 手机地图分享到微信
	 * 
	 * @param latLng
	 * @param title
	 */
	public void shareWebMapToWX(LatLng latLng, String title) {
		// 向微信注册应用
		registerWX();
		WXWebpageObject webpage = new WXWebpageObject();
		// The link carries latitude, longitude and the URI-encoded title, so spaces or Chinese
		// characters in the title stay valid in the query.
		webpage.webpageUrl = "http://mo.amap.com/?q=" + latLng.latitude + ","
				+ latLng.longitude + "&name=" + Uri.encode(title) + "&dev=0";

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "我在这里";
		msg.description = (title + "\n" + "#莞吃莞喝Android版#");

		// The thumbnail here is a bundled location drawable rather than a snapshot, and it is
		// compressed as PNG.
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.favorites_location_pic);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		msg.thumbData = baos.toByteArray();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
	
	/**
	 * 功能描述：分享文本信息到朋友圈
	 * 
	 * @param text 朋友圈中用户只能看到该文字描述
	 */
	public void sendPyqToWx(String text) {
		// 初始化一个WXTextObject对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		// transaction字段用与唯一标示一个请求
		req.message = msg;
		// Targets the timeline, unlike the other senders, which all target a chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;

		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

	/**
	 * 向微信注册应用
	 */
	public void registerWX() {
		// Registers APP_ID with the WeChat app through the API object.
		api.registerApp(APP_ID);
	}

	/**
	 * 判断是否支持朋友圈
	 */
	public boolean isSupportWXSceneTimeline() {
		// Compares the installed app's reported API level with TIMELINE_SUPPORTED_VERSION; a level
		// at or above it means timeline sharing is available.
		return (api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION);
	}

	/**
	 * 生成唯一的标识
	 */
	private String buildTransaction(final String type) {
		// Appends the current millisecond time to the type, so two requests of the same type
		// differ only when built in different milliseconds; a null type yields just the time.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
