// Stand-in for the WeChat sharing service's response (the WeChat app can't be had here).
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
	public String errStr;
}
