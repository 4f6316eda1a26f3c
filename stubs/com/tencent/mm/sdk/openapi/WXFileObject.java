// Stand-in for the WeChat SDK's file object: the path of the file to share.
package com.tencent.mm.sdk.openapi;

public class WXFileObject implements WXMediaMessage.IMediaObject {

	private String filePath;

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
