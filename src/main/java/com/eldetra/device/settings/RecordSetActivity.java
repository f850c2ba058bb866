/*
 * On creation the screen asks the device for its settings and waits for the record type reply,
 * then checks the matching radio. A click on a radio sends that type, unless it is already the
 * device's type. recordType changes only when the set reply reports 0. Either way the radios are
 * redrawn from recordType, so a failed change moves the check back. Acks for both requests go to
 * onAck with a lambda that repeats the request.
 */
package com.eldetra.device.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.utils.T;

/**
 * Shows and sets when the device records: 0 manual, 1 on alarm, 2 on schedule.
 */
public class RecordSetActivity extends DeviceReplyActivity {
	RadioGroup radio_group;
	RadioButton radio_manual, radio_alarm, radio_timer;
	/** The type the device last reported or confirmed; -1 until the first reply. */
	int recordType = -1;
	/** The type last sent with setRecordType; a 9998 resends it. */
	int cur_modify_record_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_set);
		// The type is requested through getNpcSettings, so the ack registered is the settings
		// request's ack, while the answer arrives as RET_GET_RECORD_TYPE.
		regFilter("com.eldetra.ACK_RET_GET_NPC_SETTINGS", "com.eldetra.RET_GET_RECORD_TYPE",
				"com.eldetra.ACK_RET_SET_RECORD_TYPE", "com.eldetra.RET_SET_RECORD_TYPE");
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

	@Override
	protected void onReply(Intent intent) {
		if (intent.getAction().equals("com.eldetra.RET_GET_RECORD_TYPE")) {
			dismissDialog();
			// A reply without a type sets -1, which clears all the radios.
			recordType = intent.getIntExtra("type", -1);
			showRecordType();
		} else if (intent.getAction().equals("com.eldetra.RET_SET_RECORD_TYPE")) {
			dismissDialog();
			int result = intent.getIntExtra("result", -1);
			if (result == 0) {
				// Only a 0 result accepts the sent type: from manual (0), a click on alarm sends
				// 1, and recordType becomes 1 only here.
				recordType = cur_modify_record_type;
				T.showShort(mContext, R.string.modify_success);
			} else {
				T.showShort(mContext, R.string.operator_error);
			}
			// This runs on failure too, where the radio the user clicked is already checked and is
			// moved back to recordType.
			showRecordType();
		} else if (intent.getAction().equals("com.eldetra.ACK_RET_GET_NPC_SETTINGS")) {
			onAck(intent, "get npc settings",
					() -> P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword));
		} else if (intent.getAction().equals("com.eldetra.ACK_RET_SET_RECORD_TYPE")) {
			// The code returned by onAck is used here as well as the resend.
			int result = onAck(intent, "set record type",
					() -> P2PHandler.getInstance().setRecordType(mContact.getVisitorID(), mContact.contactPassword, cur_modify_record_type));
			if (result == 9999) {
				// The clicked radio goes back to the device's type.
				showRecordType();
			}
		}
	}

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
		// A click on the type already held sends nothing; while recordType is -1, every click
		// sends.
		if (type == recordType) {
			return;
		}
		// The sent type is kept for the set reply and for a resend after the ack.
		cur_modify_record_type = type;
		showWaitDialog();
		P2PHandler.getInstance().setRecordType(mContact.getVisitorID(), mContact.contactPassword, type);
	}
}
