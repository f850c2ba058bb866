package com.eldetra.device.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;
import com.eldetra.p2p.FList;
import com.eldetra.utils.T;

/**
 * Sets the e-mail address the device sends alarms to, or unbinds it ("0"). AlarmSetActivity reads
 * the address again when it comes back to the front.
 */
public class ModifyBoundEmailActivity extends BaseActivity {
	Contact mContact;
	String email;
	EditText edit_email;
	TextView text_button_save;
	TextView text_button_unbind;
	MaterialDialog mDialog;
	boolean isRegFilter;
	/** The address last sent with setAlarmEmail; a 9998 resends it. */
	String setEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		// AlarmSetActivity passes the text of its e-mail row, which is the "unbound" label when no
		// address is set.
		email = getIntent().getStringExtra("email");
		setContentView(R.layout.activity_modify_bound_email);
		regFilter();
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

	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldetra.ACK_RET_SET_ALARM_EMAIL");
		filter.addAction("com.eldetra.RET_SET_ALARM_EMAIL");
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
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					dismissDialog();
					T.showShort(mContext, R.string.error_device_pwd);
				} else if (result == 9998) {
					Log.e("my", "net error resend:set alarm email");
					P2PHandler.getInstance().setAlarmEmail(mContact.getVisitorID(), mContact.contactPassword, setEmail);
				}
			}
		}
	};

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
		mDialog = new MaterialDialog.Builder(mContext)
				.title(R.string.loading)
				.content(R.string.wait)
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.show();
		mDialog.setCanceledOnTouchOutside(false);
		P2PHandler.getInstance().setAlarmEmail(mContact.getVisitorID(), mContact.contactPassword, value);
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
