// Stand-in for the WeChat SDK's media message: title, description, thumbnail and the shared object.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** A file, web page or text carried by a message. */
	public interface IMediaObject {
	}
}
