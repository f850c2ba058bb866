// Stand-in for the WeChat sharing service's image (the WeChat app can't be had here).
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject {
	public String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}
}
