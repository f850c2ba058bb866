// Stand-in for the Weibo sharing service's API (the Weibo app can't be had here).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {
	boolean registerApp();

	/**
	 * True when the Weibo client (package com.sina.weibo) is installed on the phone.
	 */
	boolean isWeiboAppInstalled();

	/**
	 * Shares through the installed client.
	 */
	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

	/**
	 * Shares through the web page when the client is missing; with an empty token the user is
	 * authorized first and the new token goes to listener.onComplete.
	 */
	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo, String token,
			WeiboAuthListener listener);
}
