// Stand-in for the WeChat sharing service's request (the WeChat app can't be had here).
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
	public String transaction;
}
