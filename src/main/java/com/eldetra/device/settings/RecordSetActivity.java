package com.eldetra.device.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;
import com.eldetra.p2p.FList;
import com.eldetra.utils.T;

/**
 * Shows and sets when the device records: 0 manual, 1 on alarm, 2 on schedule.
 */
public class RecordSetActivity extends BaseActivity {
	Contact mContact;
	RadioGroup radio_group;
	RadioButton radio_manual, radio_alarm, radio_timer;
	MaterialDialog mDialog;
	boolean isRegFilter;
	/** The type the device last reported or confirmed; -1 until the first reply. */
	int recordType = -1;
	/** The type last sent with setRecordType; a 9998 resends it. */
	int cur_modify_record_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_record_set);
		regFilter();
		showWaitDialog();
		P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
	}

	@Override
	protected void initView() {
		radio_group = (RadioGroup) findViewById(R.id.radio_group);
		radio_manual = (RadioButton) findViewById(R.id.radio_manual);
		radio_alarm = (RadioButton) findViewById(R.id.radio_alarm);
		radio_timer = (RadioButton) findViewById(R.id.radio_timer);
		radio_manual.setOnClickListener(this);
		radio_alarm.setOnClickListener(this);
		radio_timer.setOnClickListener(this);
	}

	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldetra.ACK_RET_GET_NPC_SETTINGS");
		filter.addAction("com.eldetra.RET_GET_RECORD_TYPE");
		filter.addAction("com.eldetra.ACK_RET_SET_RECORD_TYPE");
		filter.addAction("com.eldetra.RET_SET_RECORD_TYPE");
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
			if (intent.getAction().equals("com.eldetra.RET_GET_RECORD_TYPE")) {
				dismissDialog();
				recordType = intent.getIntExtra("type", -1);
				showRecordType();
			} else if (intent.getAction().equals("com.eldetra.RET_SET_RECORD_TYPE")) {
				dismissDialog();
				int result = intent.getIntExtra("result", -1);
				if (result == 0) {
					recordType = cur_modify_record_type;
					T.showShort(mContext, R.string.modify_success);
				} else {
					T.showShort(mContext, R.string.operator_error);
				}
				showRecordType();
			} else if (intent.getAction().equals("com.eldetra.ACK_RET_GET_NPC_SETTINGS")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					dismissDialog();
					T.showShort(mContext, R.string.error_device_pwd);
				} else if (result == 9998) {
					Log.e("my", "net error resend:get npc settings");
					P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
				}
			} else if (intent.getAction().equals("com.eldetra.ACK_RET_SET_RECORD_TYPE")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					dismissDialog();
					T.showShort(mContext, R.string.error_device_pwd);
					showRecordType();
				} else if (result == 9998) {
					Log.e("my", "net error resend:set record type");
					P2PHandler.getInstance().setRecordType(mContact.getVisitorID(), mContact.contactPassword, cur_modify_record_type);
				}
			}
		}
	};

	/** Checks the radio of recordType; none while it is unknown. */
	public void showRecordType() {
		if (recordType == 0) {
			radio_manual.setChecked(true);
		} else if (recordType == 1) {
			radio_alarm.setChecked(true);
		} else if (recordType == 2) {
			radio_timer.setChecked(true);
		} else {
			radio_group.clearCheck();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_manual:
			setRecordType(0);
			break;
		case R.id.radio_alarm:
			setRecordType(1);
			break;
		case R.id.radio_timer:
			setRecordType(2);
			break;
		default:
			break;
		}
	}

	private void setRecordType(int type) {
		if (type == recordType) {
			return;
		}
		cur_modify_record_type = type;
		showWaitDialog();
		P2PHandler.getInstance().setRecordType(mContact.getVisitorID(), mContact.contactPassword, type);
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
