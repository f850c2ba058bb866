// Stand-in for the Weibo sharing service's message (the Weibo app can't be had here).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public ImageObject imageObject;
}
