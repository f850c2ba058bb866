/*
 * Each ISetting callback from the P2P core is turned into one app broadcast. The action is
 * "com.eldetra." plus the reply name, or a fixed name. The reply's values go out as extras. Ack
 * codes go out under "result", except for the two renamed wired-alarm acks. Plain numbers are sent
 * under a key chosen by extraName. Friend status and some device values are first written into
 * FList. Every broadcast is sent through App.application.
 */
package com.eldetra.p2p;

import android.content.Intent;

import com.p2p.core.P2PInterface.ISetting;
import com.eldetra.global.App;

/**
 * Receives the device replies from the P2P core and sends each as the app broadcast its screens listen for.
 * Replies that change what the device list shows are stored in FList first.
 */
public class SettingListener implements ISetting {

	@Override
	public void vRetAck(String reply, String deviceId, int result) {
		Intent it = new Intent();
		// replace changes only the _SET_ in the name, so ACK_RET_SET_WIRED_ALARM_OUT becomes
		// com.eldetra.ACK_RET_GET_WIRED_ALARM_OUT.
		if (reply.equals("ACK_RET_SET_WIRED_ALARM_INPUT") || reply.equals("ACK_RET_SET_WIRED_ALARM_OUT")) {
			// AlarmSetActivity takes these under the GET names, with the code in "state".
			it.setAction("com.eldetra." + reply.replace("_SET_", "_GET_"));
			it.putExtra("state", result);
		} else if (reply.equals("ACK_RET_SET_LAMP_STATUS")) {
			// This action also drops the RET_ part of the name.
			it.setAction("com.eldetra.ACK_SET_LAMP_STATUS");
			it.putExtra("result", result);
		} else {
			// Every other ack keeps its name: ACK_RET_SET_TIME becomes
			// com.eldetra.ACK_RET_SET_TIME, which TimeSetActivity registers.
			it.setAction("com.eldetra." + reply);
			it.putExtra("result", result);
		}
		App.application.sendBroadcast(it);
	}

	@Override
	public void vRetValue(String reply, String deviceId, int value) {
		if (reply.equals("RET_GET_SD_CARD_CAPACITY")) {
			// These two are stored and are still broadcast below, under "state", since both start
			// with RET_GET_.
			FList.getInstance().setSDCardState(deviceId, value);
		} else if (reply.equals("RET_GET_REMOTE_DEFENCE")) {
			FList.getInstance().setDefenceState(deviceId, value);
		} else if (reply.equals("RET_GET_DEFENCE_STATES")) {
			// No screen shows it, so it is only stored.
			FList.getInstance().setDefenceState(deviceId, value);
			return;
		}
		// Every value broadcast carries the device ID as contactId.
		Intent it = new Intent("com.eldetra." + reply);
		it.putExtra("contactId", deviceId);
		it.putExtra(extraName(reply), value);
		App.application.sendBroadcast(it);
	}

	/**
	 * The extra each receiver reads the number from: settings mostly as "state", outcomes of changes as
	 * "result".
	 */
	private static String extraName(String reply) {
		// RET_GET_RECORD_TYPE maps to "type", which RecordSetActivity reads. RET_SET_RECORD_TYPE
		// is not listed and does not start with RET_GET_, so it falls to "result".
		switch (reply) {
		case "RET_GET_NET_TYPE":
		case "RET_GET_RECORD_TYPE":
			return "type";
		case "RET_GET_ONLINE_ALARM":
			return "onlineAlarmState";
		case "RET_GET_MOTION":
			return "motionState";
		case "RET_GET_MOTION_VALUE":
			return "motionValue";
		case "RET_GET_BUZZER":
			return "buzzerState";
		default:
			return reply.startsWith("RET_GET_") ? "state" : "result";
		}
	}

	@Override
	public void vRetFriendStatus(String[] ids, int[] status, int[] types) {
		// ids, status and types are read in step by index, so status and types must be at least as
		// long as ids.
		for (int i = 0; i < ids.length; i++) {
			FList.getInstance().setState(ids[i], status[i]);
			FList.getInstance().setType(ids[i], types[i]);
		}
		Intent it = new Intent("com.eldetra.GET_FRIENDS_STATE");
		it.putExtra("contacts", ids);
		it.putExtra("status", status);
		it.putExtra("types", types);
		App.application.sendBroadcast(it);
	}

	@Override
	public void vRetDeviceInfo(String deviceId, int result, String curVersion, int ubootVersion, int kernelVersion,
			int rootfsVersion) {
		// deviceId is not added to this broadcast or to the ones below, except the alarm e-mail
		// broadcast.
		Intent it = new Intent("com.eldetra.RET_GET_DEVICE_INFO");
		it.putExtra("result", result);
		it.putExtra("cur_version", curVersion);
		it.putExtra("iUbootVersion", ubootVersion);
		it.putExtra("iKernelVersion", kernelVersion);
		it.putExtra("iRootfsVersion", rootfsVersion);
		App.application.sendBroadcast(it);
	}

	@Override
	public void vRetBindAlarmId(String deviceId, String[] ids, int maxCount) {
		Intent it = new Intent("com.eldetra.RET_GET_BIND_ALARM_ID");
		it.putExtra("data", ids);
		it.putExtra("max_count", maxCount);
		App.application.sendBroadcast(it);
	}

	@Override
	public void vRetAlarmEmail(String deviceId, String email, int encrypt, String[] smtp, int result, int isSupport,
			int smtpPort) {
		Intent it = new Intent("com.eldetra.RET_GET_ALARM_EMAIL_WITHSMTP");
		// Receivers match extra keys by exact spelling, so these keys must stay as written.
		it.putExtra("contectid", deviceId);
		it.putExtra("email", email);
		it.putExtra("encrypt", encrypt);
		it.putExtra("SmptMessage", smtp);
		it.putExtra("result", result);
		it.putExtra("isSupport", isSupport);
		it.putExtra("smtpport", smtpPort);
		App.application.sendBroadcast(it);
	}

	@Override
	public void vRetRecordFiles(String deviceId, String[] names) {
		Intent it = new Intent("com.eldetra.RET_GET_PLAYBACK_FILES");
		it.putExtra("recordList", names);
		App.application.sendBroadcast(it);
	}

	@Override
	public void vRetDeviceTime(String deviceId, String time) {
		// TimeSetActivity reads the "time" extra of this broadcast.
		Intent it = new Intent("com.eldetra.RET_GET_TIME");
		it.putExtra("time", time);
		App.application.sendBroadcast(it);
	}

	@Override
	public void vRetCheckDeviceUpdate(String deviceId, int result, String curVersion, String upgVersion) {
		// DeviceUpdateActivity reads all three extras and shows the version strings in its 1 and
		// 54 branches.
		Intent it = new Intent("com.eldetra.RET_CHECK_DEVICE_UPDATE");
		it.putExtra("result", result);
		it.putExtra("cur_version", curVersion);
		it.putExtra("upg_version", upgVersion);
		App.application.sendBroadcast(it);
	}

	@Override
	public void vRetDoDeviceUpdate(String deviceId, int result, int value) {
		// This is sent for each progress step; while result is 1, value is the percent
		// DeviceUpdateActivity shows.
		Intent it = new Intent("com.eldetra.RET_DO_DEVICE_UPDATE");
		it.putExtra("result", result);
		it.putExtra("value", value);
		App.application.sendBroadcast(it);
	}
}
