package com.eldetra.device.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldetra.R;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;
import com.eldetra.p2p.FList;
import com.eldetra.utils.T;

/**
 * Base of a settings screen that sends requests to one device (the "contact" extra) and handles its
 * replies in onReply while a wait dialog is shown.
 */
public abstract class DeviceReplyActivity extends BaseActivity {
	Contact mContact;
	MaterialDialog mDialog;
	boolean isRegFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
	}

	/** Registers the receiver for the given actions; it is unregistered in onDestroy. */
	public void regFilter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		mContext.registerReceiver(mReceiver, filter);
		isRegFilter = true;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies that carry a device id come for any device: only this contact's (its id, or its
			// LAN ip flag as text) are handled.
			String contactId = intent.getStringExtra("contactId");
			if (contactId != null && !contactId.equals(mContact.contactId)
					&& !contactId.equals(String.valueOf(FList.getInstance().getIpFlag(mContact.contactId)))) {
				return;
			}
			onReply(intent);
		}
	};

	/** Handles a reply of this screen's device. */
	protected abstract void onReply(Intent intent);

	/**
	 * The usual ACK rule: 9999 (wrong device password) closes the wait dialog and says so, 9998 (net
	 * error) sends the request again. Returns the result.
	 */
	protected int onAck(Intent intent, String request, Runnable resend) {
		int result = intent.getIntExtra("result", -1);
		if (result == 9999) {
			dismissDialog();
			T.showShort(mContext, R.string.error_device_pwd);
		} else if (result == 9998) {
			Log.e("my", "net error resend:" + request);
			resend.run();
		}
		return result;
	}

	protected void showWaitDialog() {
		mDialog = new MaterialDialog.Builder(mContext)
				.title(R.string.loading)
				.content(R.string.wait)
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.show();
		mDialog.setCanceledOnTouchOutside(false);
	}

	protected void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			mContext.unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
	}
}
