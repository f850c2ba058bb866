/*
 * Drives the device settings screens under Robolectric and checks two things after each action:
 * what the screen shows, and the value the device stored, read back with device(). Each test logs
 * in with main(), then opens a screen with settings() or by tapping a row. It waits with idleFor
 * so the device's answer arrives before asserting. setDevice() changes device state between steps,
 * so the order of calls decides what a screen reads. The helpers work as follows: change() taps a
 * row and checks the stored value and the switch; ack() replays an acknowledgement broadcast to
 * check that a request is resent; minutesAhead() turns a shown time into an offset in minutes.
 */
package com.eldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.device.settings.AlarmPushAccountActivity;
import com.eldetra.device.settings.AlarmSetActivity;
import com.eldetra.device.settings.DeviceSettingActivity;
import com.eldetra.device.settings.DeviceUpdateActivity;
import com.eldetra.device.settings.ModifyBoundEmailActivity;
import com.eldetra.device.settings.RecordSetActivity;
import com.eldetra.device.settings.TimeSetActivity;
import com.eldetra.widget.NBView;
import com.eldetra.widget.SwitchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;

/** Jobs 26-32: device settings, time, recording, firmware update, alarm settings, push accounts, e-mail. */
public class DeviceSettingsJobsTest extends AppTest {

	@Test
	public void deviceSettingsShowFirmwareVersionsAndOpenTheirScreens() throws Exception {
		// Logs in with the wired device in the "id:password" form used throughout these tests.
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		click(main, R.id.layout3);
		// Tapping layout3 first asks the device for its info; the 500 ms wait lets that answer
		// arrive before the settings screen is looked for.
		idleFor(500);
		DeviceSettingActivity settings = follow(main, DeviceSettingActivity.class);
		// Each version line is its label string, a newline, then the device's value.
		assertEquals(string(R.string.current_version) + "\n13.0.1.52", text(settings, R.id.text_version1));
		assertEquals(string(R.string.rootfsVersion) + "\n8", text(settings, R.id.text_version4));
		// rows and screens are parallel arrays: tapping rows[i] must start screens[i], so adding a
		// row needs a matching entry at the same index.
		int[] rows = {R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout5};
		Class<?>[] screens = {TimeSetActivity.class, RecordSetActivity.class, AlarmSetActivity.class,
				XSetWifiActivity.class, DeviceUpdateActivity.class};
		for (int i = 0; i < rows.length; i++) {
			click(settings, rows[i]);
			// getNextStartedActivity takes the intent off the queue, so each pass sees only the
			// intent from its own tap.
			Intent next = shadowOf(settings).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(WIRED, ((Contact) next.getSerializableExtra("contact")).contactId);
		}

		// Changing the device's password after login makes the app's saved password wrong. The
		// next info request must then fail with the error toast and start no screen.
		setDevice(WIRED, "password", "999999");
		back(main);
		click(main, R.id.layout3);
		idleFor(500);
		assertEquals(string(R.string.error_device_pwd), toast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void deviceTimeIsShownAndSetToThePhones() throws Exception {
		main(WIRED + ":" + WIRED_PWD);
		// An offset of 90 puts the device clock 90 minutes ahead of the phone. The check allows 1
		// minute because a minute boundary can pass between reading and comparing.
		setDevice(WIRED, "timeOffset", "90");
		TimeSetActivity time = settings(TimeSetActivity.class, WIRED);
		assertTrue(Math.abs(minutesAhead(text(time, R.id.text_time)) - 90) <= 1);
		// Setting the time sends the phone's clock, so the stored offset drops to 0 and the shown
		// time matches the phone.
		click(time, R.id.text_button_set);
		idleFor(500);
		assertEquals("0", device(WIRED, "timeOffset"));
		assertTrue(Math.abs(minutesAhead(text(time, R.id.text_time))) <= 1);
		assertEquals(string(R.string.modify_success), toast());
	}

	@Test
	public void recordTypeIsShownAndSet() throws Exception {
		main(WIRED + ":" + WIRED_PWD);
		RecordSetActivity record = settings(RecordSetActivity.class, WIRED);
		// The device starts with recordType "1", shown as radio_alarm; tapping radio_timer must
		// store "2".
		assertTrue(((RadioButton) record.findViewById(R.id.radio_alarm)).isChecked());
		click(record, R.id.radio_timer);
		idleFor(500);
		assertEquals("2", device(WIRED, "recordType"));
		assertEquals(R.id.radio_timer, ((RadioGroup) record.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
		assertEquals(string(R.string.modify_success), toast());
	}

	@Test
	public void firmwareIsCheckedUpdatedAndCancelled() throws Exception {
		main(WIRED + ":" + WIRED_PWD);
		DeviceUpdateActivity update = settings(DeviceUpdateActivity.class, WIRED);
		assertTrue(text(update, R.id.text_info).contains("13.0.1.60"));
		click(update, R.id.text_button_update);
		// The asserted progress of 20 depends on this 1200 ms wait.
		idleFor(1200);
		ProgressBar progress = update.findViewById(R.id.progress_bar);
		assertEquals(20, progress.getProgress());
		click(update, R.id.text_button_cancel);
		// The long wait lets the cancel finish; the installed version must stay 13.0.1.52.
		idleFor(6000);
		assertEquals(string(R.string.device_update_cancelled), text(update, R.id.text_info));
		assertEquals("13.0.1.52", device(WIRED, "version"));

		click(update, R.id.text_button_update);
		// The second run is left to complete, after which the device reports the new version.
		idleFor(6000);
		assertEquals(string(R.string.device_update_success), text(update, R.id.text_info));
		assertEquals("13.0.1.60", device(WIRED, "version"));
	}

	@Test
	public void alarmSettingsAreReadAndWritten() throws Exception {
		main(WIFI + ":" + WIFI_PWD);
		AlarmSetActivity alarm = settings(AlarmSetActivity.class, WIFI);
		// The lamp's progress bar is gone once the lamp state has been read.
		assertEquals(View.GONE, alarm.findViewById(R.id.progressBar_lamp).getVisibility());
		assertTrue(on(alarm, R.id.lamp_img));
		assertTrue(on(alarm, R.id.img_alarm_out));
		// Turning the receive-alarm switch on appends this id to bindAlarmIds, and turning it off
		// removes only this id, leaving "2000099".
		String me = AccountPersist.threeNum;
		change(alarm, R.id.layout_alarm_switch, WIFI, "bindAlarmIds", "2000099," + me, R.id.img_receive_alarm, true);
		change(alarm, R.id.layout_alarm_switch, WIFI, "bindAlarmIds", "2000099", R.id.img_receive_alarm, false);
		change(alarm, R.id.change_motion, WIFI, "motion", "1", R.id.motion_img, true);
		NBView sensitivity = alarm.findViewById(R.id.md_sensitivity_nbview);
		// Tapping child 1 stores 6 and tapping child 2 stores 5; the wheel must then show the
		// stored 5.
		sensitivity.getChildAt(1).performClick();
		idleFor(500);
		assertEquals("6", device(WIFI, "motionValue"));
		sensitivity.getChildAt(2).performClick();
		idleFor(500);
		assertEquals("5", device(WIFI, "motionValue"));
		assertEquals(5, sensitivity.getWheelValue());
		change(alarm, R.id.change_buzzer, WIFI, "buzzer", "1", R.id.buzzer_img, true);
		// radio_three stores buzzer 3 while the buzzer switch stays on; toggling the buzzer row
		// again stores 0 and turns it off.
		change(alarm, R.id.radio_three, WIFI, "buzzer", "3", R.id.buzzer_img, true);
		assertTrue(((RadioButton) alarm.findViewById(R.id.radio_three)).isChecked());
		change(alarm, R.id.change_buzzer, WIFI, "buzzer", "0", R.id.buzzer_img, false);
		change(alarm, R.id.change_lamp, WIFI, "lamp", "0", R.id.lamp_img, false);
		change(alarm, R.id.change_pir, WIFI, "infrared", "1", R.id.pir_img, true);
		change(alarm, R.id.alarm_input_switch, WIFI, "wiredAlarmInput", "0", R.id.img_alarm_input, false);
		change(alarm, R.id.alarm_out_switch, WIFI, "wiredAlarmOut", "0", R.id.img_alarm_out, false);
		change(alarm, R.id.layout_defence, WIFI, "remoteDefence", "1", R.id.img_defence, true);
	}

	@Test
	public void alarmPushAccountsAreListedAndRemoved() throws Exception {
		main(WIFI + ":" + WIFI_PWD);
		AlarmSetActivity alarm = settings(AlarmSetActivity.class, WIFI);
		// The push account screen lists the single bound id, 2000099.
		click(alarm, R.id.add_alarm_item);
		AlarmPushAccountActivity accounts = follow(alarm, AlarmPushAccountActivity.class);
		idleFor(500);
		assertEquals("2000099", text(accounts, R.id.text_account));
		// Deleting the only account empties bindAlarmIds, shows the empty text, and removes the
		// row, so text_account can no longer be found.
		click(accounts, R.id.text_delete);
		idleFor(500);
		assertEquals("", device(WIFI, "bindAlarmIds"));
		assertEquals(View.VISIBLE, accounts.findViewById(R.id.text_empty).getVisibility());
		assertEquals(null, accounts.findViewById(R.id.text_account));
		// The alarm settings heard the new list too.
		click(alarm, R.id.add_alarm_item);
		assertEquals(string(R.string.no_alarm_account), toast());
	}

	@Test
	public void alarmEmailIsSetAndUnbound() throws Exception {
		main(WIRED + ":" + WIRED_PWD);
		AlarmSetActivity alarm = settings(AlarmSetActivity.class, WIRED);
		assertEquals(string(R.string.unbound), text(alarm, R.id.email_text));
		// The first pass binds an address; the second passes "0", the device's value for no
		// e-mail, which the alarm screen shows as the unbound string.
		for (String email : new String[]{"alarm@example.com", "0"}) {
			click(alarm, R.id.change_email);
			ModifyBoundEmailActivity edit = follow(alarm, ModifyBoundEmailActivity.class);
			if (email.equals("0")) {
				// The edit screen opens filled with the address saved in the first pass, and
				// unbinding stores "0".
				assertEquals("alarm@example.com", text(edit, R.id.edit_email));
				click(edit, R.id.text_button_unbind);
			} else {
				type(edit, R.id.edit_email, email);
				click(edit, R.id.text_button_save);
			}
			idleFor(500);
			// A successful save or unbind finishes the edit screen; back(alarm) then refreshes the
			// shown address.
			assertTrue(edit.isFinishing());
			assertEquals(email, device(WIRED, "email"));
			back(alarm);
			idleFor(500);
			assertEquals(email.equals("0") ? string(R.string.unbound) : email, text(alarm, R.id.email_text));
		}
	}

	@Test
	public void wrongDevicePasswordIsReportedOnEverySettingsScreen() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		click(main, R.id.layout3);
		idleFor(500);
		// The settings screen is opened here so that back(device) and the layout3 tap can reach it
		// later.
		DeviceSettingActivity device = follow(main, DeviceSettingActivity.class);
		RecordSetActivity record = settings(RecordSetActivity.class, WIRED);
		// The password is changed after the record screen has loaded, so only the write fails. The
		// radio must fall back to radio_alarm and recordType stay "1".
		setDevice(WIRED, "password", "999999");
		click(record, R.id.radio_manual);
		idleFor(500);
		assertEquals(string(R.string.error_device_pwd), toast());
		assertTrue(((RadioButton) record.findViewById(R.id.radio_alarm)).isChecked());
		assertEquals("1", device(WIRED, "recordType"));

		for (Class<? extends Activity> cls : Arrays.asList(TimeSetActivity.class, RecordSetActivity.class,
				DeviceUpdateActivity.class, AlarmPushAccountActivity.class)) {
			// Toasts are reset for each screen so toast() shows only that screen's error. The
			// class name is the assertion message so a failure names the screen.
			ShadowToast.reset();
			settings(cls, WIRED);
			assertEquals(cls.getName(), string(R.string.error_device_pwd), toast());
			// After the failed read, the latest dialog must not be left showing.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// The e-mail screen is started directly with the stored contact and the unbound string as
		// its current address.
		ModifyBoundEmailActivity edit = start(ModifyBoundEmailActivity.class, new Intent(app, ModifyBoundEmailActivity.class)
				.putExtra("contact", stored(WIRED)).putExtra("email", string(R.string.unbound)));
		type(edit, R.id.edit_email, "alarm@example.com");
		click(edit, R.id.text_button_save);
		idleFor(500);
		assertEquals(string(R.string.error_device_pwd), toast());
		// A failed save leaves the device's "0" and keeps the edit screen open.
		assertEquals("0", device(WIRED, "email"));
		assertFalse(edit.isFinishing());
		back(device);
		ShadowToast.reset();
		click(device, R.id.layout3);
		follow(device, AlarmSetActivity.class);
		idleFor(500);
		assertEquals(string(R.string.error_device_pwd), toast());
	}

	@Test
	public void networkErrorResendsTheSettingsRequest() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		click(main, R.id.layout3);
		// With result 9998 the main screen shows the invalid-network toast and opens nothing.
		ack("ACK_RET_GET_DEVICE_INFO", 9998);
		assertEquals(string(R.string.error_net_invalid), toast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		TimeSetActivity time = settings(TimeSetActivity.class, WIRED);
		// Each following block has the same shape. The value the first request wrote is reset with
		// setDevice, then ack() triggers the resend. The final check passes only if the resend
		// wrote the value again; for example, offset 120 returns to 0.
		setDevice(WIRED, "timeOffset", "120");
		ack("ACK_RET_GET_TIME", 9998);
		assertTrue(Math.abs(minutesAhead(text(time, R.id.text_time)) - 120) <= 1);
		click(time, R.id.text_button_set);
		idleFor(500);
		setDevice(WIRED, "timeOffset", "120");
		ack("ACK_RET_SET_TIME", 9998);
		assertEquals("0", device(WIRED, "timeOffset"));

		RecordSetActivity record = settings(RecordSetActivity.class, WIRED);
		click(record, R.id.radio_timer);
		idleFor(500);
		setDevice(WIRED, "recordType", "1");
		ack("ACK_RET_SET_RECORD_TYPE", 9998);
		assertEquals("2", device(WIRED, "recordType"));

		DeviceUpdateActivity update = settings(DeviceUpdateActivity.class, WIRED);
		// Clearing newVersion before the resend makes the re-check report the latest version.
		setDevice(WIRED, "newVersion", "");
		ack("ACK_RET_CHECK_DEVICE_UPDATE", 9998);
		assertTrue(text(update, R.id.text_info).startsWith(string(R.string.device_latest_version)));

		ModifyBoundEmailActivity edit = start(ModifyBoundEmailActivity.class, new Intent(app, ModifyBoundEmailActivity.class)
				.putExtra("contact", stored(WIRED)).putExtra("email", string(R.string.unbound)));
		type(edit, R.id.edit_email, "alarm@example.com");
		setDevice(WIRED, "online", "0"); // the request is lost, the screen still waits
		click(edit, R.id.text_button_save);
		idleFor(500);
		setDevice(WIRED, "online", "1");
		ack("ACK_RET_SET_ALARM_EMAIL", 9998);
		assertEquals("alarm@example.com", device(WIRED, "email"));

		AlarmSetActivity alarm = settings(AlarmSetActivity.class, WIRED);
		click(alarm, R.id.radio_three);
		idleFor(500);
		setDevice(WIRED, "buzzer", "1");
		ack("ACK_RET_SET_BUZZER", 9998);
		assertEquals("3", device(WIRED, "buzzer"));
		click(alarm, R.id.change_lamp);
		idleFor(500);
		setDevice(WIRED, "lamp", "0");
		ack("ACK_SET_LAMP_STATUS", 9998);
		assertEquals("1", device(WIRED, "lamp"));
	}

	@Test
	public void alarmPushIsRefusedWhenTheBindListIsFull() throws Exception {
		main(WIRED + ":" + WIRED_PWD);
		// With two ids bound and a limit of two, turning push on must be refused with the limit
		// toast and leave the list unchanged.
		setDevice(WIRED, "bindAlarmIds", "2000001,2000002");
		setDevice(WIRED, "maxAlarmCount", "2");
		AlarmSetActivity alarm = settings(AlarmSetActivity.class, WIRED);
		click(alarm, R.id.layout_alarm_switch);
		idleFor(500);
		assertEquals(string(R.string.alarm_push_limit), toast());
		assertEquals("2000001,2000002", device(WIRED, "bindAlarmIds"));
		// The switch is visible but off, so on() is false because of isOn and not because of
		// visibility.
		assertEquals(View.VISIBLE, alarm.findViewById(R.id.img_receive_alarm).getVisibility());
		assertFalse(on(alarm, R.id.img_receive_alarm));
		// The add-device screen reports the failed push setting and keeps text_button2 enabled so
		// the user can retry.
		AddDeviceActivity2 added = added(WIRED);
		assertEquals(string(R.string.set_push_failed), text(added, R.id.text_push));
		assertTrue(added.findViewById(R.id.text_button2).isEnabled());

		// Both screens are finished so the next scenario opens new instances that read the new
		// device state.
		alarm.finish();
		added.finish();

		// A list of one with none bound: the device answers its placeholder "0", which takes no place.
		setDevice(WIRED, "bindAlarmIds", "");
		setDevice(WIRED, "maxAlarmCount", "1");
		change(settings(AlarmSetActivity.class, WIRED), R.id.layout_alarm_switch, WIRED, "bindAlarmIds",
				AccountPersist.threeNum, R.id.img_receive_alarm, true);
		// The list is cleared again so added() binds the account itself, reporting success and
		// storing exactly threeNum.
		setDevice(WIRED, "bindAlarmIds", "");
		assertEquals(string(R.string.set_push_success), text(added(WIRED), R.id.text_push));
		assertEquals(AccountPersist.threeNum, device(WIRED, "bindAlarmIds"));
	}

	// ---- helpers ----

	/** Plays a device's acknowledgement as the app's SettingListener sends it, and lets the resend be answered. */
	private void ack(String action, int result) {
		// The action name is prefixed with "com.eldetra."; for example, ack("ACK_RET_SET_TIME",
		// 9998) broadcasts com.eldetra.ACK_RET_SET_TIME with result 9998.
		app.sendBroadcast(new Intent("com.eldetra." + action).putExtra("result", result));
		idleFor(500);
	}

	/** Taps a row, lets the device answer, and checks what it stored and the row's switch. */
	private void change(Activity activity, int row, String id, String key, String value, int switchId, boolean on)
			throws Exception {
		click(activity, row);
		idleFor(500);
		// The key is the assertion message so a failure names the setting.
		assertEquals(key, value, device(id, key));
		assertEquals(key, on, on(activity, switchId));
	}

	private static boolean on(Activity activity, int switchId) {
		SwitchView view = activity.findViewById(switchId);
		// A switch counts as on only when it is both on and visible; a hidden switch reads as off.
		return view.isOn() && view.getVisibility() == View.VISIBLE;
	}

	/** AddDeviceActivity2 as AddDeviceActivity opens it for an online device, once the device answered. */
	private AddDeviceActivity2 added(String id) throws Exception {
		AddDeviceActivity2 added = start(AddDeviceActivity2.class, new Intent(app, AddDeviceActivity2.class)
				.putExtra("contact", stored(id)).putExtra("isOnline", true));
		idleFor(500);
		return added;
	}

	/** Opens a screen of DeviceSettingActivity with the intent it builds, and lets the device answer. */
	private <T extends Activity> T settings(Class<T> cls, String id) throws Exception {
		T activity = start(cls, id);
		idleFor(500);
		return activity;
	}

	/** How many minutes the shown time ("yyyy-MM-dd HH:mm") is ahead of the phone's clock. */
	private static long minutesAhead(String time) throws Exception {
		long now = System.currentTimeMillis();
		// now is cut to the whole minute before subtracting, and the division truncates. For
		// example, at 10:05:42 a shown 11:35 gives (11:35 − 10:05) / 60000 ms = 90.
		return (new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime() - (now - now % 60000)) / 60000;
	}
}
