// Stand-in for the WeChat SDK's callback interface: requests from and replies to the app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
