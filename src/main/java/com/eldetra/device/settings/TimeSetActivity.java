/*
 * On creation the screen shows a wait dialog and asks the device for its time, which the get reply
 * writes into text_time. The set button formats the phone's current time, keeps it in setTime and
 * sends it. The string is shown as the device time only when the set reply reports 0. Acks for
 * both requests go to onAck with a lambda that repeats the request.
 */
package com.eldetra.device.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.utils.T;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the device's clock and sets it to the phone's time.
 */
public class TimeSetActivity extends DeviceReplyActivity {
	TextView text_time;
	TextView text_button_set;
	/** The time last sent with setDeviceTime, "yyyy-MM-dd HH:mm"; a 9998 resends it. */
	String setTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_set);
		regFilter("com.eldetra.ACK_RET_GET_TIME", "com.eldetra.RET_GET_TIME",
				"com.eldetra.ACK_RET_SET_TIME", "com.eldetra.RET_SET_TIME");
		showWaitDialog();
		P2PHandler.getInstance().getDeviceTime(mContact.getVisitorID(), mContact.contactPassword);
	}

	@Override
	protected void initView() {
		text_time = (TextView) findViewById(R.id.text_time);
		text_button_set = (TextView) findViewById(R.id.text_button_set);
		text_button_set.setOnClickListener(this);
	}

	@Override
	protected void onReply(Intent intent) {
		if (intent.getAction().equals("com.eldetra.RET_GET_TIME")) {
			dismissDialog();
			// The device's string is shown as it arrives, without parsing.
			text_time.setText(intent.getStringExtra("time"));
		} else if (intent.getAction().equals("com.eldetra.RET_SET_TIME")) {
			dismissDialog();
			int result = intent.getIntExtra("result", -1);
			if (result == 0) {
				// The screen shows the string that was sent rather than asking the device again,
				// so it has no seconds and stays at the minute of the click.
				text_time.setText(setTime);
				T.showShort(mContext, R.string.modify_success);
			} else {
				T.showShort(mContext, R.string.operator_error);
			}
		} else if (intent.getAction().equals("com.eldetra.ACK_RET_GET_TIME")) {
			onAck(intent, "get device time",
					() -> P2PHandler.getInstance().getDeviceTime(mContact.getVisitorID(), mContact.contactPassword));
		} else if (intent.getAction().equals("com.eldetra.ACK_RET_SET_TIME")) {
			// setTime is read when the lambda runs, so a resend carries the time of the last
			// click, not a new one.
			onAck(intent, "set device time",
					() -> P2PHandler.getInstance().setDeviceTime(mContact.getVisitorID(), mContact.contactPassword, setTime));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_set:
			// Locale.US keeps the digits ASCII whatever the phone's language. No zone is set, so
			// the formatter uses the phone's default time zone.
			setTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
			showWaitDialog();
			P2PHandler.getInstance().setDeviceTime(mContact.getVisitorID(), mContact.contactPassword, setTime);
			break;
		default:
			break;
		}
	}
}
