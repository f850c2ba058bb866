/*
 * Receives WeChat SDK callbacks. The shared App.wxapi client reads the launching intent and calls
 * onReq or onResp, each of which logs the call and closes the screen.
 */
package com.eldetra.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.eldetra.global.App;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.wxapi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e("my", req.toString());
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("my", resp.errStr + ":" + resp.errCode);
		finish();
	}

}
