// Stand-in for the Weibo sharing service (the Weibo app can't be had here): a share request is
// accepted, logged and its image path kept in lastSharedImagePath.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class WeiboShareSDK {
	private static final String TAG = "WeiboShareAPI";
	private static final String WEIBO_PACKAGE = "com.sina.weibo";
	/** Lifetime of a token the web authorization issues, in seconds. */
	private static final String TOKEN_EXPIRES_IN = "86400";

	/** The image path of the last accepted share request. */
	public static String lastSharedImagePath;

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new WeiboShareAPI(context, appKey);
	}

	private static class WeiboShareAPI implements IWeiboShareAPI {
		private final Context context;
		private final String appKey;

		WeiboShareAPI(Context context, String appKey) {
			this.context = context;
			this.appKey = appKey;
		}

		@Override
		public boolean registerApp() {
			return true;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
			share("client", appKey, request);
			return true;
		}

		@Override
		public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
				String token, final WeiboAuthListener listener) {
			// Unlike the Weibo SDK, which has the user sign in on a web page, this stub shows no
			// page: an empty token at once gets random access and refresh tokens, passed to
			// onComplete on the main thread. A null token skips this step.
			if ("".equals(token)) {
				final Bundle values = new Bundle();
				values.putString("access_token", UUID.randomUUID().toString());
				values.putString("refresh_token", UUID.randomUUID().toString());
				values.putString("expires_in", TOKEN_EXPIRES_IN);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onComplete(values);
					}
				});
			}
			share("web", authInfo.getAppKey(), request);
			return true;
		}

		private void share(String way, String appKey, SendMultiMessageToWeiboRequest request) {
			lastSharedImagePath = request.multiMessage.imageObject.imagePath;
			Log.i(TAG, "share for " + appKey + " through the " + way + ", transaction " + request.transaction + ": "
					+ lastSharedImagePath);
		}
	}
}
