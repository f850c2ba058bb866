/*
 * Keeps process-wide static call state (current state, current call id and an alarm-screen flag)
 * and turns connection events into app broadcasts, notifications and stored alarm records. Reject
 * clears the call id and broadcasts the reason, and ready broadcasts only on the first change into
 * the ready state. An alarm from a known contact is mapped to a text, announced according to user
 * settings, inserted into the database and queued in PushImageManager. For type 13 the alarm also
 * opens CallActivity and sets the flag, which blocks further alarm handling until vEndAllarm
 * clears it.
 */
package com.eldetra.p2p;

import android.app.Service;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.eldetra.CallActivity;
import com.eldetra.R;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.AlarmRecord;
import com.eldetra.db.Contact;
import com.eldetra.db.DataManager;
import com.eldetra.db.SPManager;
import com.eldetra.global.App;
import com.eldetra.utils.SoundManager;

/**
 * 注释：状态连接管理，对要显示在主界面的消息进行处理。
 */
public class P2PConnect {
	static String TAG = "P2PConnect";
	/**
	 * Only setState writes this; it starts at P2P_STATE_NONE.
	 */
	private static int current_state = P2PConnect.P2P_STATE_NONE; // 当前状态
	/**
	 * "0" stands for no call; vReject resets it to "0", and vAllarming parses it with
	 * Integer.parseInt, so it must stay a numeric string or that parse throws
	 * NumberFormatException.
	 */
	private static String current_call_id = "0"; // 当前呼叫的ID
	/**
	 * True from the moment the visitor screen is opened until vEndAllarm; while true, vAllarming
	 * neither notifies, records nor opens another screen, but still sends the refresh broadcast.
	 */
	private static boolean isAlarm = false;//是否有警报来通知
	/**
	 * 无连接
	 */
	public static final int P2P_STATE_NONE = 0;
	/**
	 * 呼叫
	 */
	public static final int P2P_STATE_CALLING = 1;
	/**
	 * 连接准备好，可随时看视频语音
	 */
	public static final int P2P_STATE_READY = 2;
	/**
	 * 报警
	 */
	public static final int P2P_STATE_ALARM = 4;

	public static int getState() {
		return current_state;
	}

	public static void setState(int current_state) {
		P2PConnect.current_state = current_state;

		// Only states 0, 1 and 2 are logged; P2P_STATE_ALARM or any other value is stored without
		// a log line.
		switch (current_state) {
		case P2P_STATE_NONE:
			Log.e(TAG, "P2P_STATE_NONE");
			break;
		case P2P_STATE_CALLING:
			Log.e(TAG, "P2P_STATE_CALLING");
			break;
		case P2P_STATE_READY:
			Log.e(TAG, "P2P_STATE_READY");
			break;
		}

	}

	public static String getCurrent_call_id() {
		return current_call_id;
	}

	public static void setCurrent_call_id(String current_call_id) {
		P2PConnect.current_call_id = current_call_id;
	}

	/*
	 * 我方呼叫对方
	 */
	public synchronized static void vCalling(boolean isOutCall, final int type) {
		Log.e(TAG, "vCalling:" + current_call_id);
	}

	/*
	 * 呼叫不被接受
	 */
	public synchronized static void vReject(final String msg) {
		Log.e(TAG, "vReject:"+msg);
		// After this reset, a later type 13 alarm from any nonzero device id passes the comparison
		// against the current call id.
		setCurrent_call_id("0");
		
		Intent intent = new Intent();
		intent.setAction("com.eldetra.P2P_REJECT");
		intent.putExtra("reason", msg);
		App.application.sendBroadcast(intent);
	}

	/*
	 * 接受我方呼叫
	 */
	public synchronized static void vAccept() {
		Log.e(TAG, "vAccept");
		Intent intent = new Intent();
		intent.setAction("com.eldetra.P2P_ACCEPT");
		App.application.sendBroadcast(intent);
	}

	/*
	 * 音视频连接成功
	 */
	public synchronized static void vConnectReady() {
		Log.e(TAG, "vConnectReady");
		
		// The guard makes repeated ready callbacks broadcast P2P_READY once, until some other
		// state is set.
		if(current_state != P2P_STATE_READY){
			setState(P2P_STATE_READY);
			Intent intent = new Intent();
			intent.setAction("com.eldetra.P2P_READY");
			App.application.sendBroadcast(intent);
		}
	}

	/**
	 * 报警
	 */
	public synchronized static void vAllarming(int deviceId_int, int type,
			boolean isSupport, int iGroup, int iItem, String imageName) {
		// Alarms from ids that are not in the contact list are dropped before any text, sound or
		// record.
		Contact contact = FList.getInstance().isContact(String.valueOf(deviceId_int));
		if(contact == null){
			return;
		}
		
		// Types without a case (for example 4, 11, 12 or 14) keep the not_know text.
		String strType = App.application.getResources().getString(R.string.not_know);
		switch (type) {
		case 1:
			strType = App.application.getResources().getString(R.string.alarm_type1);
			break;
		case 2:
			strType = App.application.getResources().getString(R.string.alarm_type2);
			break;
		case 3:
			strType = App.application.getResources().getString(R.string.alarm_type3);
			break;
		case 5:
			strType = App.application.getResources().getString(R.string.alarm_type5);
			break;
		case 6:
			strType = App.application.getResources().getString(
					R.string.low_voltage_alarm);
			break;
		case 7:
			strType = App.application.getResources().getString(R.string.alarm_type4);
			break;
		case 8:
			strType = App.application.getResources().getString(R.string.defence);// 布防
			break;
		case 9:
			strType = App.application.getResources().getString(R.string.no_defence);// 撤消防
			break;
		case 10:
			strType = App.application.getResources().getString(
					R.string.battery_low_alarm);
			break;
		case 13:
			strType = App.application.getResources().getString(R.string.visitor_messge);
			break;
		case 15:
			strType = App.application.getResources().getString(R.string.record_failed);
			break;
		default:
			break;
		}
		
		if(!isAlarm){
			// Type 13 skips notification, sound and vibration but is still recorded below; each of
			// the other three channels is gated by its own setting.
			if (type != 13) { //非来访有提示音
			
				//文字提示
				if (SPManager.getInstance()
						.getIsAlarmPushNotification(App.application)) {
					App.application
							.showNotification(
									String.valueOf(deviceId_int)
											+ ":"
											+ App.application
													.getResources()
													.getString(
															R.string.alarming),
									App.application.getResources().getString(
											R.string.alarm_device)
											+ deviceId_int,
									App.application.getResources().getString(
											R.string.alarm_type)
											+ strType);
				}
				//声音提示
				if (SPManager.getInstance().getIsAlarmSound(App.application)) {
					SoundManager.getInstance(App.application).play(
							App.application, R.raw.disconnect);
				}
				//震动提示
				if (SPManager.getInstance().getIsAlarmVibrate(App.application)) {
					Vibrator vibrator = (Vibrator) App.application
							.getSystemService(Service.VIBRATOR_SERVICE);
					vibrator.vibrate(400);
				}
			}
			
			//插入数据库
			AlarmRecord record = new AlarmRecord();
			// The time is stored as epoch milliseconds in text form, because PushImageManager
			// parses it with Long.parseLong to drop queued records older than 60 s.
			record.alarmTime = String.valueOf(System.currentTimeMillis());
			record.deviceId = String.valueOf(deviceId_int);
			record.alarmType = type;
			record.activeUser = AccountPersist.threeNum;
			record.state = 0;
			record.imageName = imageName;
			// Group and item are kept only for types 1 or 6 with isSupport set; all other alarms
			// store -1 for both.
			if ((type == 1 || type == 6) && isSupport) {
				record.group = iGroup;
				record.item = iItem;
			} else {
				record.group = -1;
				record.item = -1;
			}
			// The record is inserted before it is queued, so that when the image arrives
			// PushImageManager can set imageName and update the stored row.
			DataManager.insertAlarmRecord(App.application, record);
			PushImageManager.getInstance(App.application).pushAlarmRecord(record);
		}
		
		//通知刷新报警记录
		Intent intent1 = new Intent();
		intent1.setAction("com.eldetra.REFRESH_ALARMING");
		App.application.sendBroadcast(intent1);
		
		//有人来访打开来访界面
		if(contact != null && !isAlarm && (type == 13 && Integer.parseInt(current_call_id) != deviceId_int)){
			isAlarm = true;
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(App.application, CallActivity.class);
			intent.putExtra("contact", contact);
			App.application.startActivity(intent);
		}
	}

	/*
	 * 报警结束
	 */
	public synchronized static void vEndAllarm() {
		// Clearing the flag lets the next alarm notify, record and open the visitor screen again.
		isAlarm = false;
	}

}
