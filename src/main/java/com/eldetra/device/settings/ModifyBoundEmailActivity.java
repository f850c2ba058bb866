package com.eldetra.device.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.utils.T;

/**
 * Sets the e-mail address the device sends alarms to, or unbinds it ("0"). AlarmSetActivity reads
 * the address again when it comes back to the front.
 */
public class ModifyBoundEmailActivity extends DeviceReplyActivity {
	String email;
	EditText edit_email;
	TextView text_button_save;
	TextView text_button_unbind;
	/** The address last sent with setAlarmEmail; a 9998 resends it. */
	String setEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AlarmSetActivity passes the text of its e-mail row, which is the "unbound" label when no
		// address is set.
		email = getIntent().getStringExtra("email");
		setContentView(R.layout.activity_modify_bound_email);
		regFilter("com.eldetra.ACK_RET_SET_ALARM_EMAIL", "com.eldetra.RET_SET_ALARM_EMAIL");
	}

	@Override
	protected void initView() {
		edit_email = (EditText) findViewById(R.id.edit_email);
		text_button_save = (TextView) findViewById(R.id.text_button_save);
		text_button_unbind = (TextView) findViewById(R.id.text_button_unbind);
		text_button_save.setOnClickListener(this);
		text_button_unbind.setOnClickListener(this);
		if (!email.equals(getString(R.string.unbound))) {
			edit_email.setText(email);
		}
	}

	@Override
	protected void onReply(Intent intent) {
		if (intent.getAction().equals("com.eldetra.RET_SET_ALARM_EMAIL")) {
			dismissDialog();
			int result = intent.getIntExtra("result", -1);
			if (result == 0) {
				T.showShort(mContext, R.string.modify_success);
				finish();
			} else {
				T.showShort(mContext, R.string.operator_error);
			}
		} else if (intent.getAction().equals("com.eldetra.ACK_RET_SET_ALARM_EMAIL")) {
			onAck(intent, "set alarm email",
					() -> P2PHandler.getInstance().setAlarmEmail(mContact.getVisitorID(), mContact.contactPassword, setEmail));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_save:
			String input = edit_email.getText().toString().trim();
			if (input.equals("")) {
				T.showShort(mContext, R.string.error_empty_email);
				break;
			}
			setAlarmEmail(input);
			break;
		case R.id.text_button_unbind:
			// "0" tells the device that no address is bound.
			setAlarmEmail("0");
			break;
		default:
			break;
		}
	}

	private void setAlarmEmail(String value) {
		setEmail = value;
		showWaitDialog();
		P2PHandler.getInstance().setAlarmEmail(mContact.getVisitorID(), mContact.contactPassword, value);
	}
}
