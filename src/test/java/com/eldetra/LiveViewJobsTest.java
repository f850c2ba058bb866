/*
 * Exercises the live view on MainActivity's device pager for the wired device: watch taps the
 * picture and waits until the connection state goes from 1 to 2 and the player draws into the
 * picture's first child, and the other tests drive the control buttons, the record view, the mode
 * menu, gestures and the lamp from there. Outcomes are read from P2PConnect's state, toasts, the
 * player's fields through player and values kept for the device through device. Replies the device
 * would not send by itself are delivered by calling SettingListener's callbacks directly with a
 * reply code.
 */
package com.eldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldetra.db.SPManager;
import com.eldetra.p2p.P2PConnect;
import com.eldetra.p2p.SettingListener;
import com.eldetra.widget.LampView;
import com.eldetra.widget.RecordView;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Jobs 17-20: live view, its controls, opening the door, the lamp switch; door-code replies, refused calls. */
public class LiveViewJobsTest extends AppTest {

	/**
	 * Hanging up with control_button5 must return the state to 0 and hide the record controls
	 * along with the video.
	 */
	@Test
	public void tapOnThePictureShowsTheLiveVideoUntilHangUp() throws Exception {
		MainActivity main = watch();
		assertTrue((Boolean) player("initialized"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.recordView).getVisibility());

		click(main, R.id.control_button5);
		idleFor(200);
		assertEquals(0, P2PConnect.getState());
		assertEquals(string(R.string.hungup), toast());
		assertEquals(View.GONE, main.findViewById(R.id.recordView).getVisibility());
	}

	@Test
	public void liveViewControls() throws Exception {
		MainActivity main = watch();
		// control_button1 captures one frame into the screenshot folder, named device_millis.jpg.
		click(main, R.id.control_button1);
		assertEquals(string(R.string.capture_success), toast());
		String[] shots = new File(Environment.getExternalStorageDirectory(), "screenshot").list();
		assertEquals(1, shots.length);
		assertTrue(shots[0], shots[0].matches(WIRED + "_\\d+\\.jpg"));

		ShadowChoreographer.setPaused(true); // the record button pulses until stopped
		ViewGroup record = main.findViewById(R.id.recordView);
		// Start then stop at once covers a stop that arrives before the start animation swaps the
		// icons; with frames paused they advance only through the ten idleFor steps below.
		record.getChildAt(0).performClick();
		record.getChildAt(1).performClick(); // stopped before the icons swapped
		for (int i = 0; i < 10; i++) {
			idleFor(100); // a frame at each step
		}
		assertFalse(((RecordView) record).isAnimating());
		assertEquals(View.GONE, record.getChildAt(1).getVisibility());
		// The second start records for real: avFilePath must name an existing device_millis.mp4
		// under AlyBell/record, where the local recordings list looks.
		record.getChildAt(0).performClick();
		File clip = new File((String) player("avFilePath"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "AlyBell/record"), clip.getParentFile());
		assertTrue(clip.getName(), clip.getName().matches(WIRED + "_\\d+\\.mp4"));
		assertTrue(clip.exists());
		assertEquals(string(R.string.local_record_start), toast());
		// 400 ms of recording before stop, then 1500 ms for the stop to finish and show its toast.
		idleFor(400);
		record.getChildAt(1).performClick();
		idleFor(1500);
		assertEquals(string(R.string.local_record_stop), toast());
		assertFalse((Boolean) player("recording"));

		// control_button3 toggles mute starting from unmuted; control_button2 toggles the music
		// stream between 0 and its maximum.
		click(main, R.id.control_button3);
		assertFalse((Boolean) player("mute"));
		click(main, R.id.control_button3);
		assertTrue((Boolean) player("mute"));
		AudioManager audio = app.getSystemService(AudioManager.class);
		click(main, R.id.control_button2);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(main, R.id.control_button2);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Picking HD saves 7 as this device's monitor mode and puts HD on the mode button.
		click(main, R.id.layout_mode);
		click(main, R.id.text_mode_hd);
		assertEquals(7, SPManager.getInstance().getMonitorMode(app, WIRED));
		assertEquals("HD", ((TextView) ((ViewGroup) main.findViewById(R.id.layout_mode)).getChildAt(0)).getText().toString());

		View picture = main.findViewById(R.id.layout_p2p);
		// A 300 px fling to the right and a 200 px fling upward must reach the player as control
		// values 1 and 3.
		fling(picture, 300, 0);
		assertEquals(1, player("lastControl"));
		fling(picture, 0, -200);
		assertEquals(3, player("lastControl"));

		// Two taps 100 ms apart make a double tap that must ask for landscape; after the
		// configuration change the title hides, the window goes full screen and the reject button
		// shows.
		tap(picture);
		idleFor(100);
		tap(picture);
		idleFor(400);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		Configuration land = new Configuration(main.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		main.onConfigurationChanged(land); // what the system calls for configChanges="orientation"
		assertEquals(View.GONE, main.findViewById(R.id.layout_title).getVisibility());
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_reject).getVisibility());
	}

	@Test
	public void openTheDoorWithTheDoorCode() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		pauseAndResume(main); // a prompt was shown over the pager meanwhile
		click(main, R.id.layout2);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		// The positive button stays disabled until a code is typed into the dialog.
		assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
		dialog.getInputEditText().setText(WIRED_DOOR);
		assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
		press(DialogAction.POSITIVE);
		idleFor(200);
		assertEquals(string(R.string.open_door_cmd_sended), toast());
		// The device side keeps the exact command string and counts one opening.
		assertEquals("IPC1anerfa:unlock", device(WIRED, "lastCommand"));
		assertEquals("1", device(WIRED, "doorOpenCount"));
	}

	@Test
	public void doorCodeRepliesReachTheUser() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		openDoor(main, "0000"); // 9999
		idleFor(200);
		assertEquals(string(R.string.error_device_pwd), toast());

		openDoor(main, WIRED_DOOR); // 9997 after the wait was cancelled: nothing is opened
		// Cancelling the wait dialog must drop the later reply, so no opening is counted.
		ShadowDialog.getLatestDialog().cancel();
		idleFor(200);
		assertNull(device(WIRED, "doorOpenCount"));

		setDevice(WIRED, "online", "0"); // no answer from the device; the SDK reports 9998
		openDoor(main, WIRED_DOOR);
		// The offline device sends nothing, so the reply is delivered straight to the listener.
		new SettingListener().vRetAck("ACK_RET_CHECK_PASSWORD", WIRED, 9998);
		idleFor(200);
		assertEquals(string(R.string.error_net_invalid), toast());
		assertNull(device(WIRED, "doorOpenCount"));
	}

	@Test
	public void refusedCallTellsTheUserWhy() throws Exception {
		// A wrong password must end the tap with a toast and state 0 rather than video.
		MainActivity main = main(WIRED + ":999999");
		tap(main.findViewById(R.id.layout_p2p));
		idleFor(1000);
		assertEquals(string(R.string.pw_incrrect), toast());
		assertEquals(0, P2PConnect.getState());
	}

	@Test
	public void lampSwitchOnAndOff() throws Exception {
		// Each click flips the lamp and the device's onlineAlarm value follows; the third click
		// gets a refusal instead of a confirmation.
		MainActivity main = watch();
		LampView lamp = main.findViewById(R.id.lampView);
		lamp.performClick();
		idleFor(200);
		assertEquals("1", device(WIRED, "onlineAlarm"));
		assertEquals(1, lamp.getLampState());
		lamp.performClick();
		idleFor(200);
		assertEquals("0", device(WIRED, "onlineAlarm"));
		assertEquals(0, lamp.getLampState());
		lamp.performClick();
		new SettingListener().vRetValue("RET_SET_ONLINE_ALARM", WIRED, 1); // the device refuses
		idle();
		// After the refusal the lamp's first child must be hidden again.
		assertEquals(View.GONE, lamp.getChildAt(0).getVisibility());
	}

	/** The wired camera's picture tapped until its video shows in it. */
	private MainActivity watch() throws Exception {
		// State 1 must hold 400 ms after the tap; the wait then ends once the player's display is
		// the picture's first child, and only then is state 2 required.
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		ViewGroup picture = main.findViewById(R.id.layout_p2p);
		tap(picture);
		idleFor(400);
		assertEquals(1, P2PConnect.getState());
		idleFor(800);
		waitFor(() -> player("display") == picture.getChildAt(0));
		assertEquals(2, P2PConnect.getState());
		return main;
	}

	/**
	 * Types the code and presses positive without checking the button; callers wait and read the
	 * outcome.
	 */
	private static void openDoor(MainActivity main, String code) {
		click(main, R.id.layout2);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText().setText(code);
		press(DialogAction.POSITIVE);
	}

	/**
	 * Down at (100, 100), a move halfway 10 ms later and the release at the full offset 20 ms
	 * after down, so the stroke is short and fast.
	 */
	private static void fling(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
	}
}
