// Stand-in for the WeChat SDK's request base: a transaction tag and the request kind.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public String transaction;

	public abstract int getType();
}
