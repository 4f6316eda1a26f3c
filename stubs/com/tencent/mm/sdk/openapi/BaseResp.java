// Stand-in for the WeChat SDK's reply: errCode 0 is success, negative values are cancel/failure.
package com.tencent.mm.sdk.openapi;

public class BaseResp {

	public int errCode;
}
