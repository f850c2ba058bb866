// Stand-in for the Weibo sharing service's image (the Weibo app can't be had here).
package com.sina.weibo.sdk.api;

public class ImageObject {
	public String imagePath;
}
