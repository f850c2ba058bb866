// Stand-in for the device SDK's callback interfaces (the SDK can't be had here).
package com.p2p.core;

public interface P2PInterface {

	/**
	 * Call and stream events, delivered on the main thread.
	 */
	interface IP2P {
		void vCalling(boolean isOutCall, String threeNumber, int type);

		/** reason_code: 0 wrong password, 6 device offline, 9 hung up (the others are not sent here). */
		void vReject(int reason_code);

		void vAccept(int peer_type, int video_state);

		void vConnectReady();

		void vRecvAudioVideoData(byte[] AudioBuffer, int AudioLen, int AudioFrames, long AudioPTS,
				byte[] VideoBuffer, int VideoLen, long VideoPTS);

		void vAllarming(String deviceId, int type, boolean isSupportExternAlarm, int iGroup, int iItem,
				boolean isSurpportDelete);

		void vChangeVideoMask(int flag);

		/** Playback position: Len the recording's length, pos the position, both in seconds. */
		void vRetPlayBackPos(int Len, int pos);

		/** Playback state: 1 playing, 0 ended. */
		void vRetPlayBackStatus(int flag);

		void vGXNotifyFlag(int flag);

		void vRetPlaySize(int width, int height);

		void vRetPlayNumber(int number);

		void vAllarmingWitghTime(String deviceId, int type, boolean isSupportExternAlarm, int iGroup, int iItem,
				int imagecounts, String imagePath, String capName, String dbName);

		void vRetRTSPNotify(String peerName);
	}

	/**
	 * Device replies, delivered on the main thread. deviceId is the id the request carried.
	 */
	interface ISetting {
		/**
		 * The acknowledgement of a request, named "ACK_RET_" + the request (e.g. "ACK_RET_GET_NPC_SETTINGS",
		 * "ACK_RET_SET_WIRED_ALARM_INPUT", "ACK_RET_SET_LAMP_STATUS"). result: 9997 accepted, 9999 wrong
		 * device password, 9998 network error.
		 */
		void vRetAck(String reply, String deviceId, int result);

		/**
		 * A reply carrying one number: a setting of the device ("RET_GET_NET_TYPE", "RET_GET_ONLINE_ALARM",
		 * "RET_GET_LAMP_STATUS", "RET_GET_MOTION", "RET_GET_MOTION_VALUE", "RET_GET_BUZZER",
		 * "RET_GET_INFRARED_SWITCH", "RET_GET_WIRED_ALARM_INPUT", "RET_GET_WIRED_ALARM_OUT",
		 * "RET_GET_REMOTE_DEFENCE", "RET_GET_RECORD_TYPE", "RET_GET_SD_CARD_CAPACITY" (0 card in, 1 none),
		 * "RET_GET_DEFENCE_STATES"), or the outcome of a change ("RET_SET_..." and
		 * "RET_CANCEL_DEVICE_UPDATE": 0 done; "RET_SET_WIFI" 20: bad Wi-Fi password).
		 */
		void vRetValue(String reply, String deviceId, int value);

		/** status: 1 online, 0 offline. */
		void vRetFriendStatus(String[] ids, int[] status, int[] types);

		void vRetDeviceInfo(String deviceId, int result, String curVersion, int ubootVersion, int kernelVersion,
				int rootfsVersion);

		/** ids: the accounts bound for alarm pushes, {"0"} when none. */
		void vRetBindAlarmId(String deviceId, String[] ids, int maxCount);

		/** email "0" when unbound; smtp: robot, sender, password; result: the SMTP flag bits. */
		void vRetAlarmEmail(String deviceId, String email, int encrypt, String[] smtp, int result, int isSupport,
				int smtpPort);

		/** names "disc1/yyyy-MM-dd_HH:mm:ss.av", newest first. */
		void vRetRecordFiles(String deviceId, String[] names);

		/** time "yyyy-MM-dd HH:mm". */
		void vRetDeviceTime(String deviceId, String time);

		/** result: 1 a newer firmware exists, 54 already the latest. */
		void vRetCheckDeviceUpdate(String deviceId, int result, String curVersion, String upgVersion);

		/** result: 1 in progress (value = percent), 65 done, 54 nothing newer to install. */
		void vRetDoDeviceUpdate(String deviceId, int result, int value);
	}
}
