// Stand-in for the WeChat sharing service's message (the WeChat app can't be had here).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public WXImageObject mediaObject;
}
