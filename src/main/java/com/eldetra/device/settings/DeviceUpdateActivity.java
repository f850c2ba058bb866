/*
 * On creation the screen registers for the check, update and cancel replies, their acks and the
 * not-supported reply. It then shows a wait dialog and asks the device whether an update exists.
 * The check reply fills text_info and shows the update button only when a new version is offered.
 * A click on that button swaps it for the progress bar and cancel button and sends the update
 * request. Progress replies move the bar until a finish or failure code hides the progress
 * controls again. Cancel waits behind a dialog for its own reply, and a not-supported reply closes
 * the screen.
 */
package com.eldetra.device.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.utils.T;

/**
 * Checks the device firmware on entry, and updates it with progress or cancels the update.
 */
public class DeviceUpdateActivity extends DeviceReplyActivity {
	TextView text_info;
	ProgressBar progress_bar;
	TextView text_button_update;
	TextView text_button_cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_update);
		// Each request has a separate ACK action and RET action, and both are registered; onReply
		// tells them apart only by the action string.
		regFilter("com.eldetra.ACK_RET_CHECK_DEVICE_UPDATE", "com.eldetra.RET_CHECK_DEVICE_UPDATE",
				"com.eldetra.ACK_RET_DO_DEVICE_UPDATE", "com.eldetra.RET_DO_DEVICE_UPDATE",
				"com.eldetra.ACK_RET_CANCEL_DEVICE_UPDATE", "com.eldetra.RET_CANCEL_DEVICE_UPDATE",
				"com.eldetra.RET_DEVICE_NOT_SUPPORT");
		// The dialog stays until the check reply or the not-supported reply dismisses it.
		showWaitDialog();
		P2PHandler.getInstance().checkDeviceUpdate(mContact.getVisitorID(), mContact.contactPassword);
	}

	@Override
	protected void initView() {
		text_info = (TextView) findViewById(R.id.text_info);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		text_button_update = (TextView) findViewById(R.id.text_button_update);
		text_button_cancel = (TextView) findViewById(R.id.text_button_cancel);
		text_button_update.setOnClickListener(this);
		text_button_cancel.setOnClickListener(this);
	}

	@Override
	protected void onReply(Intent intent) {
		if (intent.getAction().equals("com.eldetra.RET_CHECK_DEVICE_UPDATE")) {
			dismissDialog();
			// A reply with no result reads as -1 and falls to the error toast.
			int result = intent.getIntExtra("result", -1);
			String cur_version = intent.getStringExtra("cur_version");
			String upg_version = intent.getStringExtra("upg_version");
			// Result 1 lists both versions and shows the update button, the only way an update
			// starts; 54 lists only the current version and leaves the button hidden.
			if (result == 1) {
				text_info.setText(getString(R.string.current_version) + ": " + cur_version + "\n"
						+ getString(R.string.new_version) + ": " + upg_version);
				text_button_update.setVisibility(View.VISIBLE);
			} else if (result == 54) {
				text_info.setText(getString(R.string.device_latest_version) + "\n"
						+ getString(R.string.current_version) + ": " + cur_version);
			} else {
				T.showShort(mContext, R.string.operator_error);
			}
		} else if (intent.getAction().equals("com.eldetra.RET_DO_DEVICE_UPDATE")) {
			// Progress comes with result 1 and the percent in value: a value of 40 passes 40 to
			// the bar and adds " 40%" after the updating text.
			int result = intent.getIntExtra("result", -1);
			if (result == 1) {
				int value = intent.getIntExtra("value", 0);
				progress_bar.setProgress(value);
				text_info.setText(getString(R.string.device_updating) + " " + value + "%");
			} else if (result == 65) {
				hideProgress();
				text_info.setText(R.string.device_update_success);
			} else {
				// Any other code ends the update view, and the update button comes back so the
				// update can be started again.
				hideProgress();
				text_button_update.setVisibility(View.VISIBLE);
				T.showShort(mContext, R.string.operator_error);
			}
		} else if (intent.getAction().equals("com.eldetra.RET_CANCEL_DEVICE_UPDATE")) {
			dismissDialog();
			int result = intent.getIntExtra("result", -1);
			// Success here is 0, unlike the check and update replies, which use 1.
			if (result == 0) {
				hideProgress();
				text_button_update.setVisibility(View.VISIBLE);
				text_info.setText(R.string.device_update_cancelled);
			} else {
				// On failure the progress bar and cancel button stay as they were.
				T.showShort(mContext, R.string.operator_error);
			}
		} else if (intent.getAction().equals("com.eldetra.RET_DEVICE_NOT_SUPPORT")) {
			dismissDialog();
			T.showShort(mContext, R.string.not_support);
			// The screen closes with only the toast shown.
			finish();
		} else if (intent.getAction().equals("com.eldetra.ACK_RET_CHECK_DEVICE_UPDATE")) {
			// The lambda repeats the same check with the same visitor ID and password; the 9998
			// branch below does the same directly for the update.
			onAck(intent, "check device update",
					() -> P2PHandler.getInstance().checkDeviceUpdate(mContact.getVisitorID(), mContact.contactPassword));
		} else if (intent.getAction().equals("com.eldetra.ACK_RET_DO_DEVICE_UPDATE")) {
			// Not onAck: the update shows no wait dialog, and a wrong password puts the update button back.
			int result = intent.getIntExtra("result", -1);
			if (result == 9999) {
				hideProgress();
				text_button_update.setVisibility(View.VISIBLE);
				T.showShort(mContext, R.string.error_device_pwd);
			} else if (result == 9998) {
				// Each 9998 ack sends one more update request; codes other than 9999 and 9998 are
				// ignored, and progress replies carry the update from here.
				Log.e("my", "net error resend:do device update");
				P2PHandler.getInstance().doDeviceUpdate(mContact.getVisitorID(), mContact.contactPassword);
			}
		} else if (intent.getAction().equals("com.eldetra.ACK_RET_CANCEL_DEVICE_UPDATE")) {
			onAck(intent, "cancel device update",
					() -> P2PHandler.getInstance().cancelDeviceUpdate(mContact.getVisitorID(), mContact.contactPassword));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_update:
			// The controls switch before the request goes out, so the screen shows 0% at once and
			// the hidden button cannot start a second update.
			text_button_update.setVisibility(View.GONE);
			progress_bar.setProgress(0);
			progress_bar.setVisibility(View.VISIBLE);
			text_button_cancel.setVisibility(View.VISIBLE);
			text_info.setText(R.string.device_updating);
			P2PHandler.getInstance().doDeviceUpdate(mContact.getVisitorID(), mContact.contactPassword);
			break;
		case R.id.text_button_cancel:
			// Unlike the update, the cancel waits behind a dialog that its reply dismisses.
			showWaitDialog();
			P2PHandler.getInstance().cancelDeviceUpdate(mContact.getVisitorID(), mContact.contactPassword);
			break;
		default:
			break;
		}
	}

	/**
	 * The update button is not touched here; each caller that allows a retry shows it again
	 * itself.
	 */
	private void hideProgress() {
		progress_bar.setVisibility(View.GONE);
		text_button_cancel.setVisibility(View.GONE);
	}
}
