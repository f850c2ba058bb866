// Stand-in for the WeChat sharing service's send request (the WeChat app can't be had here).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		/** Send to a chat. */
		public static final int WXSceneSession = 0;
		/** Post to the timeline. */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
