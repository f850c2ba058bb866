package com.eldetra.device.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;
import com.eldetra.p2p.FList;
import com.eldetra.utils.T;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the device's clock and sets it to the phone's time.
 */
public class TimeSetActivity extends BaseActivity {
	Contact mContact;
	TextView text_time;
	TextView text_button_set;
	MaterialDialog mDialog;
	boolean isRegFilter;
	/** The time last sent with setDeviceTime, "yyyy-MM-dd HH:mm"; a 9998 resends it. */
	String setTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_time_set);
		regFilter();
		showWaitDialog();
		P2PHandler.getInstance().getDeviceTime(mContact.getVisitorID(), mContact.contactPassword);
	}

	@Override
	protected void initView() {
		text_time = (TextView) findViewById(R.id.text_time);
		text_button_set = (TextView) findViewById(R.id.text_button_set);
		text_button_set.setOnClickListener(this);
	}

	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldetra.ACK_RET_GET_TIME");
		filter.addAction("com.eldetra.RET_GET_TIME");
		filter.addAction("com.eldetra.ACK_RET_SET_TIME");
		filter.addAction("com.eldetra.RET_SET_TIME");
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
			if (intent.getAction().equals("com.eldetra.RET_GET_TIME")) {
				dismissDialog();
				text_time.setText(intent.getStringExtra("time"));
			} else if (intent.getAction().equals("com.eldetra.RET_SET_TIME")) {
				dismissDialog();
				int result = intent.getIntExtra("result", -1);
				if (result == 0) {
					text_time.setText(setTime);
					T.showShort(mContext, R.string.modify_success);
				} else {
					T.showShort(mContext, R.string.operator_error);
				}
			} else if (intent.getAction().equals("com.eldetra.ACK_RET_GET_TIME")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					dismissDialog();
					T.showShort(mContext, R.string.error_device_pwd);
				} else if (result == 9998) {
					Log.e("my", "net error resend:get device time");
					P2PHandler.getInstance().getDeviceTime(mContact.getVisitorID(), mContact.contactPassword);
				}
			} else if (intent.getAction().equals("com.eldetra.ACK_RET_SET_TIME")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					dismissDialog();
					T.showShort(mContext, R.string.error_device_pwd);
				} else if (result == 9998) {
					Log.e("my", "net error resend:set device time");
					P2PHandler.getInstance().setDeviceTime(mContact.getVisitorID(), mContact.contactPassword, setTime);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_set:
			setTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
			showWaitDialog();
			P2PHandler.getInstance().setDeviceTime(mContact.getVisitorID(), mContact.contactPassword, setTime);
			break;
		default:
			break;
		}
	}

	private void showWaitDialog() {
		mDialog = new MaterialDialog.Builder(mContext)
				.title(R.string.loading)
				.content(R.string.wait)
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.show();
		mDialog.setCanceledOnTouchOutside(false);
	}

	private void dismissDialog() {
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
