/*
 * Plays the device SDK's pushes by calling a P2PListener directly, then checks what follows. For
 * the door bell, a push starts CallActivity, which rings, shows the visitor picture, and can be
 * accepted, rejected, left unanswered or hung up. For other alarm types it checks the
 * notification, the sound and the stored AlarmRecord. Before each test, every MediaPlayer the app
 * creates is collected into sounds, and playing() finds a sound there by its raw resource id.
 * ring() sends a type 13 push, checks that the call screen is launched as a new task, and follows
 * it.
 */
package com.eldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.AlarmRecord;
import com.eldetra.db.DataManager;
import com.eldetra.p2p.P2PConnect;
import com.eldetra.p2p.P2PListener;
import com.eldetra.p2p.PushImageManager;
import com.p2p.core.P2PHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 21-22: a door-bell call rings, shows the visitor, is answered; other alarm pushes. */
public class DoorBellJobsTest extends AppTest {
	/** The device SDK's pushes, as it calls the listener MainActivity hands to p2pInit. */
	private final P2PListener sdk = new P2PListener();
	/** Every sound the app plays. */
	private final List<MediaPlayer> sounds = new ArrayList<>();

	@Before
	public void recordSounds() {
		// Every source is given a 60000 ms duration so players can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Players are recorded in creation order, so playing() returns the first one made for a
		// resource.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
	}

	@Test
	public void doorBellRingsShowsTheVisitorAndIsAnswered() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		CallActivity call = ring(main);
		assertEquals("Door " + WIRED, text(call, R.id.text_title));
		MediaPlayer tone = playing(R.raw.connected);
		assertTrue(tone.isPlaying() && tone.isLooping());

		String name = "visitor" + System.currentTimeMillis();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The name carries the current time so each run pushes a picture new to the app; the
		// picture has arrived once the view's tempBitmap is set.
		sdk.vAllarmingWitghTime(WIRED, 13, false, 0, 0, 1, today + "-10-00-00", "/cap/", name);
		View picture = call.findViewById(R.id.pushImageView);
		waitFor(() -> field(picture, "tempBitmap") != null);

		click(call, R.id.text_accept);
		idleFor(1200);
		ViewGroup video = call.findViewById(R.id.layout_p2p);
		// Accepting puts the video display as the first child of layout_p2p, the connection
		// reaches state 2, and the ring tone is released.
		waitFor(() -> player("display") == video.getChildAt(0));
		assertEquals(2, P2PConnect.getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());

		// The door-open button asks for the door password in a dialog; confirming WIRED_DOOR
		// raises doorOpenCount to 1.
		click(call, R.id.control_button4);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText().setText(WIRED_DOOR);
		press(DialogAction.POSITIVE);
		idleFor(200);
		assertEquals("1", device(WIRED, "doorOpenCount"));

		// Hanging up finishes the screen and returns the connection to state 0 at once.
		click(call, R.id.control_button5);
		assertTrue(call.isFinishing());
		assertEquals(0, P2PConnect.getState());

		idleFor(500); // the device's answer to the hang-up
		CallActivity land = ring(main); // answered again, then hung up in landscape with the overlay button
		click(land, R.id.text_accept);
		idleFor(1200);
		waitFor(() -> P2PConnect.getState() == 2);
		Configuration landscape = new Configuration(land.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		land.onConfigurationChanged(landscape); // what the system calls for configChanges="orientation"
		click(land, R.id.layout_reject);
		assertTrue(land.isFinishing());
		// The overlay button in landscape must also stop the live stream.
		assertFalse((Boolean) field(P2PHandler.getInstance(), "live"));
	}

	@Test
	public void declinedOrUnansweredDoorBellClosesWithoutACall() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		CallActivity call = ring(main);
		// Rejecting releases the tone and leaves no connection once the device has answered.
		click(call, R.id.text_reject);
		assertTrue(call.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing(R.raw.connected)).getState());
		idleFor(1000);
		assertEquals(0, P2PConnect.getState());

		CallActivity unanswered = ring(main);
		// After 30000 ms without an answer the call screen closes itself.
		idleFor(30000);
		assertTrue(unanswered.isFinishing());

		CallActivity left = ring(main); // answered, then Back while the call connects
		click(left, R.id.text_accept);
		// Back after accepting stops the stream; after returning to main, the record view must be
		// hidden.
		left.onBackPressed();
		assertFalse((Boolean) field(P2PHandler.getInstance(), "live"));
		back(main);
		idleFor(2000);
		assertEquals(0, P2PConnect.getState());
		assertEquals(View.GONE, main.findViewById(R.id.recordView).getVisibility());
	}

	@Test
	public void alarmPushNotifiesSoundsIsStoredAndMarked() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		// A type 2 push must give exactly one notification, play the disconnect sound, store one
		// record of type 2, and show the event marker on main.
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

	@Test
	public void pushedPictureNamesOnlyItsDevicesRecord() throws Exception {
		main(WIRED + ":" + WIRED_PWD, WIFI + ":" + WIFI_PWD);
		((List<?>) field(PushImageManager.getInstance(app), "pushStack")).clear(); // earlier tests' records
		sdk.vAllarming(WIRED, 2, false, 0, 0, false);
		sdk.vAllarming(WIFI, 2, false, 0, 0, false);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		sdk.vAllarmingWitghTime(WIRED, 2, false, 0, 0, 1, today + "-10-00-00", "/cap/", "motion" + System.currentTimeMillis());
		// The picture push names the wired device's record, while the Wi-Fi device's record from
		// the same moment keeps an empty image name.
		waitFor(() -> !"".equals(imageName(WIRED)));
		assertEquals("", imageName(WIFI));
	}

	private String imageName(String device) {
		// The check reads the first record the query returns for the device.
		return DataManager.findAlarmRecordByActiveUser(app, AccountPersist.threeNum, device).get(0).imageName;
	}

	/** A visitor pushes the bell; the call screen the app starts comes up over the device pager. */
	private CallActivity ring(MainActivity main) throws Exception {
		sdk.vAllarming(WIRED, 13, false, 0, 0, false);
		// peekNextStartedActivity leaves the intent in the queue so follow() can still take it.
		assertTrue((shadowOf(app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return follow(main, CallActivity.class);
	}

	private MediaPlayer playing(int sound) {
		for (MediaPlayer player : sounds) {
			if (shadowOf(player).getSourceResId() == sound) {
				return player;
			}
		}
		// The error names the resource that was never played.
		throw new AssertionError("not played: " + app.getResources().getResourceEntryName(sound));
	}
}
