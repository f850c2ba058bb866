// Stand-in for the WeChat sharing service (the WeChat app can't be had here): a share request is
// accepted, logged and kept in lastSharedImagePath / lastScene.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
	private static final String TAG = "WXAPI";

	/** The image path and scene of the last accepted share request. */
	public static String lastSharedImagePath;
	public static int lastScene;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXAPI(appId);
	}

	private static class WXAPI implements IWXAPI {
		private String appId;

		WXAPI(String appId) {
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			SendMessageToWX.Req send = (SendMessageToWX.Req) req;
			lastSharedImagePath = send.message.mediaObject.imagePath;
			lastScene = send.scene;
			Log.i(TAG, "share for " + appId + ", scene " + send.scene + ", transaction " + send.transaction
					+ ": " + lastSharedImagePath);
			return true;
		}

		@Override
		public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent.getBooleanExtra("isReq", false)) {
				handler.onReq(new BaseReq());
				return;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra("errCode", 0);
			String errStr = intent.getStringExtra("errStr");
			resp.errStr = errStr == null ? "" : errStr;
			handler.onResp(resp);
		}
	}
}
