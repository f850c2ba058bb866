package com.eldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.AlarmRecord;
import com.eldetra.db.DataManager;
import com.eldetra.p2p.P2PConnect;
import com.eldetra.p2p.P2PListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/** Jobs 21-22: a door-bell call rings, shows the visitor, is answered; other alarm pushes. */
public class DoorBellJobsTest extends AppTest {
	/** The device SDK's pushes, as it calls the listener MainActivity hands to p2pInit. */
	private final P2PListener sdk = new P2PListener();
	/** Every sound the app plays. */
	private final List<MediaPlayer> sounds = new ArrayList<>();

	/** The P2P session and alarm state is static: no test's call may be left in it for the next. */
	@Before
	@After
	public void noSession() {
		P2PConnect.setState(0);
		P2PConnect.setCurrent_call_id("0");
		P2PConnect.vEndAllarm();
	}

	@Before
	public void recordSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
	}

	@Test
	public void doorBellRingsShowsTheVisitorAndIsAnswered() throws Exception {
		main().pause().stop();
		ActivityController<CallActivity> ring = ring();
		CallActivity call = ring.get();
		assertEquals("Door " + WIRED, ((TextView) call.findViewById(R.id.text_title)).getText().toString());
		MediaPlayer tone = playing(R.raw.connected);
		assertTrue(tone.isPlaying() && tone.isLooping());

		// The snapshot is saved under /sdcard/AlyBell/pushImage, which only a machine that lets the
		// test create /sdcard (root) can write; elsewhere the call shows no picture.
		String name = "visitor" + System.currentTimeMillis();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		sdk.vAllarmingWitghTime(WIRED, 13, false, 0, 0, 1, today + "-10-00-00", "/cap/", name);
		File snapshot = new File("/sdcard/AlyBell/pushImage/" + WIRED + "_" + name + "01.jpg");
		if (snapshot.getParentFile().canWrite()) {
			View picture = call.findViewById(R.id.pushImageView);
			waitFor(() -> field(picture, "tempBitmap") != null);
			snapshot.delete();
			new File("/sdcard/screenshot/tempHead/" + AccountPersist.threeNum + "/" + WIRED + ".jpg").delete();
		}

		click(call, R.id.text_accept);
		idleFor(1200);
		ViewGroup video = call.findViewById(R.id.layout_p2p);
		waitFor(() -> field(com.p2p.core.MediaPlayer.getInstance(), "display") == video.getChildAt(0));
		assertEquals(2, P2PConnect.getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());

		click(call, R.id.control_button4);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText().setText(WIRED_DOOR);
		press(DialogAction.POSITIVE);
		idleFor(200);
		assertEquals("1", device(WIRED, "doorOpenCount"));

		click(call, R.id.control_button5);
		assertTrue(call.isFinishing());
		assertEquals(0, P2PConnect.getState());
		ring.pause().stop().destroy();
	}

	@Test
	public void declinedOrUnansweredDoorBellClosesWithoutACall() throws Exception {
		main().pause().stop();
		ActivityController<CallActivity> ring = ring();
		click(ring.get(), R.id.text_reject);
		assertTrue(ring.get().isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing(R.raw.connected)).getState());
		idleFor(1000);
		assertEquals(0, P2PConnect.getState());
		ring.pause().stop().destroy();

		ring = ring();
		idleFor(30000);
		assertTrue(ring.get().isFinishing());
		ring.pause().stop().destroy();
	}

	@Test
	public void alarmPushNotifiesSoundsIsStoredAndMarked() throws Exception {
		MainActivity main = main().get();
		sdk.vAllarming(WIRED, 2, false, 0, 0, false);
		idle();
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(WIRED + ":" + string(R.string.alarming), shown.get(0).tickerText.toString());
		assertEquals(string(R.string.alarm_type) + string(R.string.alarm_type2),
				shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(playing(R.raw.disconnect).isPlaying());
		List<AlarmRecord> records = DataManager.findAlarmRecordByActiveUser(app, AccountPersist.threeNum, WIRED);
		assertEquals(1, records.size());
		assertEquals(2, records.get(0).alarmType);
		assertEquals(View.VISIBLE, main.findViewById(R.id.image_event_state).getVisibility());
	}

	/** MainActivity started with the wired door bell: the P2P listener is handed to the SDK. */
	private ActivityController<MainActivity> main() throws Exception {
		loggedIn(WIRED + ":" + WIRED_PWD);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idleFor(200);
		return main;
	}

	/** A visitor pushes the bell; the call screen the app starts is brought up. */
	private ActivityController<CallActivity> ring() {
		sdk.vAllarming(WIRED, 13, false, 0, 0, false);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, intent).setup();
		idle();
		return call;
	}

	private MediaPlayer playing(int sound) {
		for (MediaPlayer player : sounds) {
			if (shadowOf(player).getSourceResId() == sound) {
				return player;
			}
		}
		throw new AssertionError("not played: " + app.getResources().getResourceEntryName(sound));
	}

	private String device(String id, String key) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(app.getFilesDir(), "p2p-devices.properties"))) {
			p.load(in);
		}
		return p.getProperty(id + "." + key);
	}

	private static Object field(Object object, String name) throws Exception {
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}
}
