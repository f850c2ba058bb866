// Stand-in for the QQ sharing service (the QQ app can't be had here): a share request is accepted,
// logged and its image path kept in lastSharedImagePath.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Tencent {
	private static final String TAG = "Tencent";

	/** The "imageLocalUrl" of the last accepted share request. */
	public static String lastSharedImagePath;

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastSharedImagePath = params.getString("imageLocalUrl");
		Log.i(TAG, "share for " + appId + " from " + params.getString("appName") + ", type "
				+ params.getInt("req_type") + ": " + lastSharedImagePath);
	}
}
