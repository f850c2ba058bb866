// Stand-in for the WeChat sharing service's API (the WeChat app can't be had here).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	/**
	 * Answers the handler: onReq when the intent's boolean extra "isReq" is true, otherwise onResp
	 * with errCode (int extra "errCode", default 0) and errStr (String extra "errStr", default "").
	 */
	void handleIntent(Intent intent, IWXAPIEventHandler handler);
}
