package com.eldetra.device.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.utils.T;

import java.util.ArrayList;

/**
 * Lists the accounts the device sends alarm pushes to, and removes one of them. The device holds the
 * list as "data"; "0" entries are empty places, and an empty list is sent as {"0"}.
 */
public class AlarmPushAccountActivity extends DeviceReplyActivity {
	LinearLayout layout_accounts;
	TextView text_empty;
	/** The list the device last reported. */
	String[] last_bind_data;
	/** The list last sent with setBindAlarmId; a 9998 resends it. */
	String[] new_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_push_account);
		regFilter("com.eldetra.ACK_RET_GET_BIND_ALARM_ID", "com.eldetra.RET_GET_BIND_ALARM_ID",
				"com.eldetra.ACK_RET_SET_BIND_ALARM_ID", "com.eldetra.RET_SET_BIND_ALARM_ID");
		showWaitDialog();
		P2PHandler.getInstance().getBindAlarmId(mContact.getVisitorID(), mContact.contactPassword);
	}

	@Override
	protected void initView() {
		layout_accounts = (LinearLayout) findViewById(R.id.layout_accounts);
		text_empty = (TextView) findViewById(R.id.text_empty);
	}

	@Override
	protected void onReply(Intent intent) {
		if (intent.getAction().equals("com.eldetra.RET_GET_BIND_ALARM_ID")) {
			dismissDialog();
			last_bind_data = intent.getStringArrayExtra("data");
			showAccounts();
		} else if (intent.getAction().equals("com.eldetra.RET_SET_BIND_ALARM_ID")) {
			int result = intent.getIntExtra("result", -1);
			if (result == 0) {
				T.showShort(mContext, R.string.modify_success);
				// The dialog stays until the list is read back.
				P2PHandler.getInstance().getBindAlarmId(mContact.getVisitorID(), mContact.contactPassword);
			} else {
				dismissDialog();
				T.showShort(mContext, R.string.operator_error);
			}
		} else if (intent.getAction().equals("com.eldetra.ACK_RET_GET_BIND_ALARM_ID")) {
			onAck(intent, "get alarm bind id",
					() -> P2PHandler.getInstance().getBindAlarmId(mContact.getVisitorID(), mContact.contactPassword));
		} else if (intent.getAction().equals("com.eldetra.ACK_RET_SET_BIND_ALARM_ID")) {
			onAck(intent, "set alarm bind id",
					() -> P2PHandler.getInstance().setBindAlarmId(mContact.getVisitorID(), mContact.contactPassword, new_data.length, new_data));
		}
	}

	/** One row per bound account, each with a Delete word. */
	public void showAccounts() {
		layout_accounts.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (String id : last_bind_data) {
			if (id.equals("0")) {
				continue;
			}
			View row = inflater.inflate(R.layout.item_alarm_push_account, layout_accounts, false);
			TextView text_account = (TextView) row.findViewById(R.id.text_account);
			TextView text_delete = (TextView) row.findViewById(R.id.text_delete);
			text_account.setText(id);
			text_delete.setTag(id);
			text_delete.setOnClickListener(this);
			layout_accounts.addView(row);
		}
		if (layout_accounts.getChildCount() == 0) {
			text_empty.setVisibility(View.VISIBLE);
		} else {
			text_empty.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_delete:
			removeAccount((String) v.getTag());
			break;
		default:
			break;
		}
	}

	/** Sends the list without the given account, or {"0"} when no account is left. */
	private void removeAccount(String account) {
		ArrayList<String> rest = new ArrayList<String>();
		for (String id : last_bind_data) {
			if (!id.equals("0") && !id.equals(account)) {
				rest.add(id);
			}
		}
		if (rest.size() == 0) {
			rest.add("0");
		}
		new_data = rest.toArray(new String[rest.size()]);
		showWaitDialog();
		P2PHandler.getInstance().setBindAlarmId(mContact.getVisitorID(), mContact.contactPassword, new_data.length, new_data);
	}
}
