// Stand-in for the device SDK's request side (the devices and their P2P network can't be had here).
package com.p2p.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The devices live in a properties file, keys "<device id>.<setting>" (the seed, p2p-devices.properties,
 * describes them). -Dp2p.devices=<file> names the file a run uses; without it the file is
 * <files dir>/p2p-devices.properties. A missing file is first copied from the seed. Every request reads the file
 * and every change writes it back.
 * A request to an unknown or offline device gets no answer; with a wrong password it gets ACK 9999; otherwise
 * ACK 9997 and its reply from the stored state. Answers arrive later on the main thread, never inside the call.
 */
public class P2PHandler {
	static final long REPLY_DELAY = 100;
	static final long CONNECT_DELAY = 500;
	static final long PLAYBACK_TICK = 1000;
	static final long UPDATE_STEP = 500;
	/** Length in seconds of every recording played back. */
	static final int PLAYBACK_LENGTH = 30;
	/** A device names at most this many recordings per request; the list asks again from the last one. */
	static final int RECORDS_PER_REPLY = 64;

	private static final String WINDOW_READY = "com.p2p.core.P2P_WINDOW_READY_TO_START";

	private static final String[][] NPC_SETTINGS = {
			{"RET_GET_NET_TYPE", "netType"}, {"RET_GET_ONLINE_ALARM", "onlineAlarm"},
			{"RET_GET_LAMP_STATUS", "lamp"}, {"RET_GET_MOTION", "motion"},
			{"RET_GET_MOTION_VALUE", "motionValue"}, {"RET_GET_BUZZER", "buzzer"},
			{"RET_GET_INFRARED_SWITCH", "infrared"}, {"RET_GET_WIRED_ALARM_INPUT", "wiredAlarmInput"},
			{"RET_GET_WIRED_ALARM_OUT", "wiredAlarmOut"}, {"RET_GET_REMOTE_DEFENCE", "remoteDefence"},
			{"RET_GET_RECORD_TYPE", "recordType"}};

	private static final P2PHandler instance = new P2PHandler();

	private Context context;
	private P2PInterface.IP2P p2p;
	private P2PInterface.ISetting setting;
	private File devices;

	/**
	 * One live session at a time, opened by call or playbackConnect and closed by reject or a refusal. Steps
	 * posted for a session run only while session still holds its number.
	 */
	private int session;
	private boolean live;
	private boolean accepted;
	/** A playback stream is ready and waits for its window (a P2PView's setCallBack). */
	private boolean windowPending;
	private String callDeviceId;
	private boolean recvAVData;

	/** Firmware updates in progress: device id -> the update's number. */
	private final HashMap<String, Integer> updates = new HashMap<String, Integer>();
	private int updateCount;

	public static P2PHandler getInstance() {
		return instance;
	}

	public void p2pInit(Context ctx, P2PInterface.IP2P p2p, P2PInterface.ISetting setting) {
		context = ctx.getApplicationContext();
		this.p2p = p2p;
		this.setting = setting;
		String path = System.getProperty("p2p.devices");
		devices = path != null ? new File(path).getAbsoluteFile() : new File(context.getFilesDir(), "p2p-devices.properties");
		close();
	}

	// ---- session: live view and playback ----

	public void call(String threeNum, String password, boolean isOutCall, int callType, String contactId,
			String visitorId, String pushMsg, int videoMode) {
		open(contactId, visitorId, password, callType);
	}

	public void playbackConnect(String visitorId, String pwd, String fileName, int position) {
		open(visitorId, visitorId, pwd, 2);
	}

	private void open(final String deviceId, String visitorId, String password, final int type) {
		session++;
		live = true;
		accepted = false;
		windowPending = false;
		callDeviceId = deviceId;
		Properties p = load();
		String stored = p.getProperty(visitorId + ".password");
		final int peerType = num(p, visitorId, "type");
		// -1 accepts; 6 = the device is offline (or unknown), 0 = wrong password
		final int reason = stored == null || num(p, visitorId, "online") != 1 ? 6 : stored.equals(password) ? -1 : 0;
		later(new Runnable() {
			@Override
			public void run() {
				p2p.vCalling(true, deviceId, type);
			}
		}, REPLY_DELAY);
		later(new Runnable() {
			@Override
			public void run() {
				if (reason < 0) {
					accepted = true;
					p2p.vAccept(peerType, 0);
				} else {
					close();
					p2p.vReject(reason);
				}
			}
		}, CONNECT_DELAY);
	}

	private void close() {
		session++;
		live = false;
		accepted = false;
		windowPending = false;
		callDeviceId = null;
	}

	/** Hangs up: a live session ends with vReject(9); otherwise nothing happens. */
	public void reject() {
		if (!live) {
			return;
		}
		close();
		later(new Runnable() {
			@Override
			public void run() {
				p2p.vReject(9);
			}
		}, REPLY_DELAY);
	}

	/**
	 * 1 (live view): the video window may start, and the stream is ready. 2 (playback): the stream is ready, its
	 * window is announced once a P2PView calls setCallBack, and the position and state follow each second.
	 */
	public void openAudioAndStartPlaying(final int mode) {
		if (!accepted) {
			return;
		}
		later(new Runnable() {
			@Override
			public void run() {
				if (mode == 1) {
					context.sendBroadcast(new Intent(WINDOW_READY));
				} else {
					windowPending = true;
				}
				p2p.vConnectReady();
				if (mode == 2) {
					play(0);
				}
			}
		}, REPLY_DELAY);
	}

	private void play(final int pos) {
		later(new Runnable() {
			@Override
			public void run() {
				if (pos == 0) {
					p2p.vRetPlayBackStatus(1);
				}
				p2p.vRetPlayBackPos(PLAYBACK_LENGTH, pos);
				if (pos < PLAYBACK_LENGTH) {
					play(pos + 1);
				} else {
					p2p.vRetPlayBackStatus(0);
				}
			}
		}, PLAYBACK_TICK);
	}

	/** Called by P2PView.setCallBack: a playback stream waiting for its window gets it. */
	void windowReady() {
		if (!windowPending) {
			return;
		}
		windowPending = false;
		later(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(new Intent(WINDOW_READY));
			}
		}, REPLY_DELAY);
	}

	/** 7 HD 1280 wide, 5 SD 640, 6 LD 320. */
	public void setVideoMode(int mode) {
		if (!accepted) {
			return;
		}
		final int width = mode == 7 ? 1280 : mode == 6 ? 320 : 640;
		later(new Runnable() {
			@Override
			public void run() {
				p2p.vRetPlaySize(width, width * 9 / 16);
			}
		}, REPLY_DELAY);
	}

	public void setRecvAVDataEnable(boolean on) {
		recvAVData = on;
	}

	/** The device id of the live session, null when there is none. */
	String callDeviceId() {
		return callDeviceId;
	}

	/** Door-bell pushes: no device pushes on this machine, so there is nothing to arm. */
	public void setReceiveDoorBell(String contactId) {
	}

	// ---- device requests ----

	public void getFriendStatus(String[] ids) {
		Properties p = load();
		final String[] contacts = ids.clone();
		final int[] status = new int[ids.length];
		final int[] types = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			if (p.getProperty(ids[i] + ".password") != null) {
				status[i] = num(p, ids[i], "online") == 1 ? 1 : 0;
				types[i] = num(p, ids[i], "type");
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				setting.vRetFriendStatus(contacts, status, types);
			}
		});
	}

	/** The door code: 9997 when it is the device's visitor password, else 9999. */
	public void checkPassword(String id, String password) {
		Properties p = load();
		if (p.getProperty(id + ".password") == null || num(p, id, "online") != 1) {
			return;
		}
		ack("ACK_RET_CHECK_PASSWORD", id, password.equals(text(p, id, "visitorPassword", "")) ? 9997 : 9999);
	}

	/** No reply; the device keeps the last command. */
	public void sendCustomCmd(String id, String pwd, String cmd) {
		if (accepts(load(), id, pwd)) {
			put(id, "lastCommand", cmd);
		}
	}

	/** The door relay: no reply; the device counts the openings. */
	public void setGPIO1_0(String id, String pwd) {
		Properties p = load();
		if (accepts(p, id, pwd)) {
			put(id, "doorOpenCount", String.valueOf(num(p, id, "doorOpenCount") + 1));
		}
	}

	public void getDeviceVersion(final String id, String pwd) {
		Properties p = request("ACK_RET_GET_DEVICE_INFO", id, pwd);
		if (p == null) {
			return;
		}
		final String version = text(p, id, "version", "");
		final int uboot = num(p, id, "ubootVersion");
		final int kernel = num(p, id, "kernelVersion");
		final int rootfs = num(p, id, "rootfsVersion");
		post(new Runnable() {
			@Override
			public void run() {
				setting.vRetDeviceInfo(id, 0, version, uboot, kernel, rootfs);
			}
		});
	}

	public void getNpcSettings(String id, String pwd) {
		Properties p = request("ACK_RET_GET_NPC_SETTINGS", id, pwd);
		if (p == null) {
			return;
		}
		for (String[] s : NPC_SETTINGS) {
			value(s[0], id, num(p, id, s[1]));
		}
	}

	public void getSdCardCapacity(String id, String pwd, String arg) {
		Properties p = request("ACK_RET_GET_SD_CARD_CAPACITY", id, pwd);
		if (p != null) {
			value("RET_GET_SD_CARD_CAPACITY", id, num(p, id, "sdCard"));
		}
	}

	public void getDefenceStates(String id, String pwd) {
		Properties p = request("ACK_RET_GET_DEFENCE_STATES", id, pwd);
		if (p != null) {
			value("RET_GET_DEFENCE_STATES", id, num(p, id, "remoteDefence"));
		}
	}

	public void getBindAlarmId(final String id, String pwd) {
		Properties p = request("ACK_RET_GET_BIND_ALARM_ID", id, pwd);
		if (p == null) {
			return;
		}
		String bound = text(p, id, "bindAlarmIds", "");
		final String[] ids = bound.length() == 0 ? new String[]{"0"} : bound.split(",");
		final int max = num(p, id, "maxAlarmCount");
		post(new Runnable() {
			@Override
			public void run() {
				setting.vRetBindAlarmId(id, ids, max);
			}
		});
	}

	/** "0" stands for "no account" and is not stored. */
	public void setBindAlarmId(String id, String pwd, int count, String[] ids) {
		if (request("ACK_RET_SET_BIND_ALARM_ID", id, pwd) == null) {
			return;
		}
		StringBuilder bound = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (!ids[i].equals("0")) {
				bound.append(bound.length() > 0 ? "," : "").append(ids[i]);
			}
		}
		put(id, "bindAlarmIds", bound.toString());
		value("RET_SET_BIND_ALARM_ID", id, 0);
	}

	/** type 0 open, 1 WEP, 2 WPA (password of 8 characters or more, else RET 20). The device then uses Wi-Fi. */
	public void setWifi(String id, String pwd, int type, String ssid, String wifiPwd) {
		if (request("ACK_RET_SET_WIFI", id, pwd) == null) {
			return;
		}
		if (type == 2 && wifiPwd.length() < 8) {
			value("RET_SET_WIFI", id, 20);
			return;
		}
		put(id, "netType", "1", "ssid", ssid);
		value("RET_SET_WIFI", id, 0);
	}

	public void setDevicePassword(String id, String oldPwd, String newPwd) {
		set("RET_SET_DEVICE_PASSWORD", id, oldPwd, "password", newPwd);
	}

	public void setOnlineAlarm(String id, String pwd, int state) {
		set("RET_SET_ONLINE_ALARM", id, pwd, "onlineAlarm", String.valueOf(state));
	}

	public void setMotion(String id, String pwd, int state) {
		set("RET_SET_MOTION", id, pwd, "motion", String.valueOf(state));
	}

	public void setMotionValue(String id, String pwd, int value) {
		set("RET_SET_MOTION_VALUE", id, pwd, "motionValue", String.valueOf(value));
	}

	public void setBuzzer(String id, String pwd, int state) {
		set("RET_SET_BUZZER", id, pwd, "buzzer", String.valueOf(state));
	}

	public void setRecordType(String id, String pwd, int type) {
		set("RET_SET_RECORD_TYPE", id, pwd, "recordType", String.valueOf(type));
	}

	public void setLampStatus(String id, String pwd, int state) {
		setSwitch("ACK_RET_SET_LAMP_STATUS", id, pwd, "lamp", state);
	}

	public void setInfraredSwitch(String id, String pwd, int state) {
		setSwitch("ACK_RET_SET_INFRARED_SWITCH", id, pwd, "infrared", state);
	}

	public void setWiredAlarmInput(String id, String pwd, int state) {
		setSwitch("ACK_RET_SET_WIRED_ALARM_INPUT", id, pwd, "wiredAlarmInput", state);
	}

	public void setWiredAlarmOut(String id, String pwd, int state) {
		setSwitch("ACK_RET_SET_WIRED_ALARM_OUT", id, pwd, "wiredAlarmOut", state);
	}

	public void setRemoteDefence(String id, String pwd, int state) {
		setSwitch("ACK_RET_SET_REMOTE_DEFENCE", id, pwd, "remoteDefence", state);
	}

	public void getAlarmEmail(final String id, String pwd) {
		Properties p = request("ACK_RET_GET_ALARM_EMAIL", id, pwd);
		if (p == null) {
			return;
		}
		final String email = text(p, id, "email", "0");
		final int encrypt = num(p, id, "smtpEncrypt");
		final String[] smtp = {text(p, id, "smtpRobot", ""), text(p, id, "smtpSender", ""), text(p, id, "smtpPassword", "")};
		final int flags = num(p, id, "smtpFlags");
		final int manual = num(p, id, "smtpManual");
		final int port = num(p, id, "smtpPort");
		post(new Runnable() {
			@Override
			public void run() {
				setting.vRetAlarmEmail(id, email, encrypt, smtp, flags, manual, port);
			}
		});
	}

	/** email "0" unbinds. */
	public void setAlarmEmail(String id, String pwd, String email) {
		set("RET_SET_ALARM_EMAIL", id, pwd, "email", email);
	}

	/** The recordings from start to end (to the minute, both included), newest first. */
	public void getRecordFiles(final String id, String pwd, Date start, Date end) {
		Properties p = request("ACK_RET_GET_PLAYBACK_FILES", id, pwd);
		if (p == null) {
			return;
		}
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd_HH:mm");
		String from = minute.format(start);
		String to = minute.format(end);
		List<String> names = new ArrayList<String>();
		for (String entry : text(p, id, "records", "").split(",")) {
			if (entry.trim().length() > 0) {
				String name = recordName(entry.trim());
				String time = name.substring(6, 22);
				if (time.compareTo(from) >= 0 && time.compareTo(to) <= 0) {
					names.add(name);
				}
			}
		}
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return b.substring(6).compareTo(a.substring(6));
			}
		});
		final String[] list = names.subList(0, Math.min(RECORDS_PER_REPLY, names.size())).toArray(new String[0]);
		post(new Runnable() {
			@Override
			public void run() {
				setting.vRetRecordFiles(id, list);
			}
		});
	}

	/** A stored recording: its name "disc1/yyyy-MM-dd_HH:mm:ss.av", or "<n>d_HH:mm:ss" for n days ago. */
	private static String recordName(String entry) {
		if (entry.startsWith("disc")) {
			return entry;
		}
		int d = entry.indexOf('d');
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(entry.substring(0, d)));
		return "disc1/" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + entry.substring(d + 1) + ".av";
	}

	/** The device clock runs timeOffset minutes ahead of the phone's. */
	public void getDeviceTime(final String id, String pwd) {
		Properties p = request("ACK_RET_GET_TIME", id, pwd);
		if (p == null) {
			return;
		}
		final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(new Date(System.currentTimeMillis() + num(p, id, "timeOffset") * 60000L));
		post(new Runnable() {
			@Override
			public void run() {
				setting.vRetDeviceTime(id, time);
			}
		});
	}

	/** time "yyyy-MM-dd HH:mm". */
	public void setDeviceTime(String id, String pwd, String time) {
		long now = System.currentTimeMillis();
		long offset;
		try {
			offset = (new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime() - (now - now % 60000)) / 60000;
		} catch (ParseException e) {
			throw new IllegalArgumentException(time, e);
		}
		set("RET_SET_TIME", id, pwd, "timeOffset", String.valueOf(offset));
	}

	public void checkDeviceUpdate(final String id, String pwd) {
		Properties p = request("ACK_RET_CHECK_DEVICE_UPDATE", id, pwd);
		if (p == null) {
			return;
		}
		final String cur = text(p, id, "version", "");
		String upg = text(p, id, "newVersion", "");
		final boolean newer = upg.length() > 0 && !upg.equals(cur);
		final String offered = newer ? upg : cur;
		post(new Runnable() {
			@Override
			public void run() {
				setting.vRetCheckDeviceUpdate(id, newer ? 1 : 54, cur, offered);
			}
		});
	}

	/** Progress 10..100 % every UPDATE_STEP ms, then done: the device runs the new firmware. */
	public void doDeviceUpdate(final String id, String pwd) {
		Properties p = request("ACK_RET_DO_DEVICE_UPDATE", id, pwd);
		if (p == null) {
			return;
		}
		final String upg = text(p, id, "newVersion", "");
		if (upg.length() == 0 || upg.equals(text(p, id, "version", ""))) {
			post(new Runnable() {
				@Override
				public void run() {
					setting.vRetDoDeviceUpdate(id, 54, 0);
				}
			});
			return;
		}
		final Integer number = ++updateCount;
		updates.put(id, number);
		for (int i = 1; i <= 11; i++) {
			final int step = i;
			post(new Runnable() {
				@Override
				public void run() {
					if (!number.equals(updates.get(id))) {
						return;
					}
					if (step <= 10) {
						setting.vRetDoDeviceUpdate(id, 1, step * 10);
					} else {
						updates.remove(id);
						put(id, "version", upg);
						setting.vRetDoDeviceUpdate(id, 65, 100);
					}
				}
			}, REPLY_DELAY + step * UPDATE_STEP);
		}
	}

	/** Stops an update in progress; the version stays. */
	public void cancelDeviceUpdate(String id, String pwd) {
		if (request("ACK_RET_CANCEL_DEVICE_UPDATE", id, pwd) == null) {
			return;
		}
		updates.remove(id);
		value("RET_CANCEL_DEVICE_UPDATE", id, 0);
	}

	// ---- helpers ----

	/** A change answered with its ACK and RET 0. */
	private void set(String reply, String id, String pwd, String key, String value) {
		if (request("ACK_" + reply, id, pwd) == null) {
			return;
		}
		put(id, key, value);
		value(reply, id, 0);
	}

	/** A change answered with its ACK only. */
	private void setSwitch(String ack, String id, String pwd, String key, int state) {
		if (request(ack, id, pwd) != null) {
			put(id, key, String.valueOf(state));
		}
	}

	/** Unknown or offline device: null and no answer. Wrong password: ACK 9999 and null. Else ACK 9997. */
	private Properties request(String ack, String id, String pwd) {
		Properties p = load();
		if (p.getProperty(id + ".password") == null || num(p, id, "online") != 1) {
			return null;
		}
		boolean ok = accepts(p, id, pwd);
		ack(ack, id, ok ? 9997 : 9999);
		return ok ? p : null;
	}

	private static boolean accepts(Properties p, String id, String pwd) {
		return num(p, id, "online") == 1 && pwd != null && pwd.equals(p.getProperty(id + ".password"));
	}

	private void ack(final String reply, final String id, final int result) {
		post(new Runnable() {
			@Override
			public void run() {
				setting.vRetAck(reply, id, result);
			}
		});
	}

	private void value(final String reply, final String id, final int value) {
		post(new Runnable() {
			@Override
			public void run() {
				setting.vRetValue(reply, id, value);
			}
		});
	}

	private static void post(Runnable r) {
		post(r, REPLY_DELAY);
	}

	private static void post(Runnable r, long delay) {
		new Handler(Looper.getMainLooper()).postDelayed(r, delay);
	}

	/** Runs r later on the main thread if the session is still the one it was posted in. */
	private void later(final Runnable r, long delay) {
		final int s = session;
		post(new Runnable() {
			@Override
			public void run() {
				if (s == session) {
					r.run();
				}
			}
		}, delay);
	}

	private static int num(Properties p, String id, String key) {
		return Integer.parseInt(p.getProperty(id + "." + key, "0").trim());
	}

	private static String text(Properties p, String id, String key, String missing) {
		return p.getProperty(id + "." + key, missing).trim();
	}

	private synchronized Properties load() {
		Properties p = new Properties();
		try {
			if (!devices.exists()) {
				devices.getParentFile().mkdirs();
				try (InputStream seed = P2PHandler.class.getResourceAsStream("/p2p-devices.properties")) {
					Files.copy(seed, devices.toPath());
				}
			}
			try (InputStream in = new FileInputStream(devices)) {
				p.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("devices file " + devices, e);
		}
		return p;
	}

	/** Stores "<id>.<key>" = value for each key, value pair. */
	private synchronized void put(String id, String... keysAndValues) {
		Properties p = load();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(id + "." + keysAndValues[i], keysAndValues[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(devices)) {
			p.store(out, "stand-in devices (com.p2p.core.P2PHandler)");
		} catch (IOException e) {
			throw new IllegalStateException("devices file " + devices, e);
		}
	}
}
