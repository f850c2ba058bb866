/*
 * Drives the device screens from MainActivity's pager: adding a device by hand, by QR scan or
 * after a Wi-Fi set-up, moving it to Wi-Fi, editing, changing its password, deleting and
 * refreshing online states. The device side is the devices properties file that AppTest reads and
 * writes: tests flip a device's online flag, then read back its password, ssid, netType or alarm
 * binding to see what the app sent. Some tests call SettingListener directly to hand the app a
 * reply code, and test receivers on GET_FRIENDS_STATE tell when the app asks for device states.
 * Phone Wi-Fi and camera frames come through Robolectric shadows.
 */
package com.eldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.eldetra.db.AccountPersist;
import com.eldetra.device.settings.ModifyNpcPasswordActivity;
import com.eldetra.lib.zxing.QRCodeEncode;
import com.eldetra.p2p.SettingListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

/** Jobs 9-16: add a device (by hand, by QR scan, after a Wi-Fi set-up), move it to Wi-Fi, edit, re-key, delete, refresh. */
public class DeviceListJobsTest extends AppTest {

	@Test
	public void addOnlineDevice() throws Exception {
		// No devices, so the pager's only page is the one that adds a device.
		MainActivity main = main();
		AddDeviceActivity add = addScreen(main);
		enter(add, "Gate", WIRED, WIRED_PWD);
		AddDeviceActivity2 done = follow(add, AddDeviceActivity2.class);
		// The push line turns to set_push_success once the alarm binding is done; by then the
		// device file lists the account's contact id in bindAlarmIds.
		waitFor(() -> string(R.string.set_push_success).equals(text(done, R.id.text_push)));
		assertEquals(AccountPersist.threeNum, device(WIRED, "bindAlarmIds"));
		assertEquals("Gate", stored(WIRED).contactName);
		assertNotNull(page(main, "Gate"));
		// The phone is put on a Wi-Fi network before text_button1 is clicked, which opens
		// XSetWifiActivity for the new device.
		phoneWifi("HomeNet", "[ESS]");
		click(done, R.id.text_button1);
		follow(done, XSetWifiActivity.class);
	}

	@Test
	public void scanDeviceId() throws Exception {
		AddDeviceActivity add = addScreen(main());
		click(add, R.id.image_qrcode);
		QRScanActivity scan = follow(add, QRScanActivity.class);
		SurfaceView surface = scan.findViewById(R.id.surface_view);
		// The fake surface holder does not call its callbacks, so surfaceCreated is invoked on
		// each by hand to run the activity's surface set-up.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		Bitmap qr = new QRCodeEncode.Builder().setOutputBitmapWidth(200).setOutputBitmapHeight(200).build().encode(WIFI);
		// The QR code of WIFI's id is placed in a white frame of the activity's own preview size
		// and fed to its preview callback, which decodes it and finishes.
		shadowOf(scan.mCamera).invokePreviewCallback(frame(qr, scan.previewWidth, scan.previewHeight));
		assertTrue(scan.isFinishing());
		// The scan's result is handed back to AddDeviceActivity by hand, which puts the id into
		// its field.
		shadowOf(add).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals(WIFI, text(add, R.id.edit_id));
	}

	@Test
	public void setUpWifiOfOfflineDeviceByQrCode() throws Exception {
		AddDeviceActivity add = addScreen(main());
		enter(add, "Garage", OFFLINE, OFFLINE_PWD);
		AddDeviceActivity2 offer = follow(add, AddDeviceActivity2.class);
		// An offline device is not stored yet; the screen offers the smart Wi-Fi set-up instead.
		assertNull(stored(OFFLINE));
		assertEquals(string(R.string.smart_set_wifi), text(offer, R.id.text_button1));
		click(offer, R.id.text_button1);
		SetWifiActivity set = follow(offer, SetWifiActivity.class);
		phoneWifi("HomeNet", "[WPA2-PSK-CCMP][ESS]");
		click(set, R.id.text_button_next);
		QrcodeSetActivity1 credentials = follow(set, QrcodeSetActivity1.class);
		type(credentials, R.id.edit_pwd, "wifi-pass");
		click(credentials, R.id.text_button_next);
		QrcodeSetActivity2 show = follow(credentials, QrcodeSetActivity2.class);
		ImageView image = show.findViewById(R.id.img_qrcode);
		// waitFor polls until the QR image has been set, which may come after the screen is shown.
		waitFor(() -> image.getDrawable() != null);
		Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The frame is 40 px larger each way, so the code sits in a 20 px white margin; the
		// decoded text must carry the network name and password typed on the screens before.
		assertEquals("EnCtYpE_ePyTcNeEsSiDHomeNetdIsSeCoDewifi-passeDoC",
				QRScanActivity.decode(frame(qr, qr.getWidth() + 40, qr.getHeight() + 40), qr.getWidth() + 40, qr.getHeight() + 40));
		click(show, R.id.text_button_next);
		app.sendBroadcast(new Intent("com.eldetra.GET_FRIENDS_STATE")); // as CallActivity.reject sends it
		idleFor(500);
		// Only once the file marks the device online does the flow return to AddDeviceActivity2
		// and store the device under its name.
		setDevice(OFFLINE, "online", "1");
		follow(show, AddDeviceActivity2.class);
		assertEquals("Garage", stored(OFFLINE).contactName);
	}

	@Test
	public void moveWiredDeviceToPhoneWifi() throws Exception {
		main(WIRED + ":" + WIRED_PWD);
		phoneWifi("HomeNet", "[WPA2-PSK-CCMP][ESS]");
		// start(cls, id) passes the contact as the app does; the screen shows the phone's current
		// ssid.
		XSetWifiActivity wifi = start(XSetWifiActivity.class, WIRED);
		assertEquals("HomeNet", text(wifi, R.id.text_ssid));
		type(wifi, R.id.edit_pwd, "wifi-pass");
		click(wifi, R.id.text_button_next);
		waitFor(() -> wifi.isFinishing());
		assertEquals(string(R.string.set_wifi_success), toast());
		// After the success toast the device file shows netType "1" and the phone's ssid.
		assertEquals("1", device(WIRED, "netType"));
		assertEquals("HomeNet", device(WIRED, "ssid"));
	}

	@Test
	public void editDevice() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		// editScreen opens AddDeviceActivity in edit mode, with the stored password filled in.
		AddDeviceActivity edit = editScreen(main);
		assertEquals(string(R.string.modify_device), text(edit, R.id.text_title));
		assertEquals(WIRED_PWD, text(edit, R.id.edit_pwd));
		type(edit, R.id.edit_name, "Porch");
		type(edit, R.id.edit_pwd, "123457");
		click(edit, R.id.text_button_next);
		// Saving an edit finishes at once, with no device round trip, and updates both the stored
		// contact and its pager page.
		assertTrue(edit.isFinishing());
		assertEquals("Porch", stored(WIRED).contactName);
		assertEquals("123457", stored(WIRED).contactPassword);
		assertNotNull(page(main, "Porch"));
	}

	@Test
	public void changeDevicePassword() throws Exception {
		AddDeviceActivity edit = editScreen(main(WIRED + ":" + WIRED_PWD));
		// The modify-password button becomes visible later, so the test waits for it before
		// clicking.
		waitFor(() -> edit.findViewById(R.id.text_button_modify_pwd).getVisibility() == View.VISIBLE);
		click(edit, R.id.text_button_modify_pwd);
		ModifyNpcPasswordActivity modify = follow(edit, ModifyNpcPasswordActivity.class);
		password(modify, WIRED_PWD, "777777", "777777");
		waitFor(() -> modify.isFinishing());
		assertEquals(string(R.string.modify_pwd_success), toast());
		// The new password reaches both the device file and the stored contact.
		assertEquals("777777", device(WIRED, "password"));
		assertEquals("777777", stored(WIRED).contactPassword);
	}

	@Test
	public void deleteDevice() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		// layout6 on the device's page asks for confirmation; the positive button deletes the
		// contact, and only the add page is left.
		page(main, "Door " + WIRED).findViewById(R.id.layout6).performClick();
		idle();
		press(DialogAction.POSITIVE);
		assertNull(stored(WIRED));
		assertNull(page(main, "Door " + WIRED));
		assertNotNull(page(main, null));
	}

	@Test
	public void refreshOnlineStates() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD, WIFI + ":" + WIFI_PWD, OFFLINE + ":" + OFFLINE_PWD);
		idleFor(200);
		// After 200 ms the first state check has run: the offline device shows the offline text
		// and no SD-card icon.
		View offline = page(main, "Door " + OFFLINE), wifi = page(main, "Door " + WIFI);
		assertEquals(string(R.string.ofline), text(offline, R.id.text_state));
		assertEquals(string(R.string.online), text(wifi, R.id.text_state));
		ImageView sdCard = offline.findViewById(R.id.image_sd_state);
		assertNull(sdCard.getDrawable());
		setDevice(OFFLINE, "online", "1");
		setDevice(WIFI, "online", "0");
		// With the online flags swapped in the file, image_button_add triggers a new state check.
		click(main, R.id.image_button_add);
		idleFor(1000);
		// The SD-card icon appearing marks that the offline device has now answered; then both
		// state texts must have swapped.
		waitFor(() -> sdCard.getDrawable() != null);
		assertEquals(string(R.string.online), text(offline, R.id.text_state));
		assertEquals(string(R.string.ofline), text(wifi, R.id.text_state));
	}

	/** AddDeviceActivity's checks stop a bad entry before anything is asked of the device. */
	@Test
	public void addDeviceInputChecks() throws Exception {
		AddDeviceActivity add = addScreen(main(WIRED + ":" + WIRED_PWD));
		// Rows and messages run in step: name, id and password, checked straight after the click
		// because these checks send nothing to the device; the last row is WIRED, already stored
		// by main().
		String[][] entries = {{"", "1000009", "123"}, {"Gate", "", "123"}, {"Gate", "10a9", "123"}, {"Gate", "1000009", ""},
				{"Gate", "1000009", "12345678901"}, {"Gate", "1000009", "12a"}, {"Gate", "1000009", "0123"},
				{"Gate", WIRED, WIRED_PWD}};
		int[] messages = {R.string.error_empty_device_name, R.string.error_empty_device_id, R.string.error_invalid_device_id,
				R.string.error_empty_device_pwd, R.string.error_invalid_device_pwd, R.string.error_invalid_device_pwd,
				R.string.error_invalid_device_pwd, R.string.error_device_already_exist};
		for (int i = 0; i < entries.length; i++) {
			enter(add, entries[i][0], entries[i][1], entries[i][2]);
			// The entered id is the assertion message, telling which row failed.
			assertEquals(entries[i][1], string(messages[i]), toast());
		}
		assertFalse(add.isFinishing());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	/** The device's answers to the add flow: 9998 (network error) sends the request again, 9999 (wrong password) stops. */
	@Test
	public void addDeviceReplyCodes() throws Exception {
		MainActivity main = main();
		// The Wi-Fi bell answers that it is online and then drops off before the settings request reaches it.
		IntentFilter filter = new IntentFilter("com.eldetra.GET_FRIENDS_STATE");
		// The receiver takes WIFI offline in the file the first time the app asks for its state,
		// then unregisters, so the drop happens once.
		filter.setPriority(1000);
		boolean[] dropped = {false};
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String[] ids = intent.getStringArrayExtra("contacts");
				if (ids != null && Arrays.asList(ids).contains(WIFI)) {
					setDevice(WIFI, "online", "0");
					dropped[0] = true;
					app.unregisterReceiver(this);
				}
			}
		}, filter);
		AddDeviceActivity add = addScreen(main);
		enter(add, "Bell", WIFI, WIFI_PWD);
		waitFor(() -> dropped[0]);
		// After a second of clock the add screen is still waiting, with no answer to move on.
		idleFor(1000);
		assertFalse(add.isFinishing());
		// The device is back online before the 9998 code is handed in, so the request sent again
		// gets an answer and the add completes.
		setDevice(WIFI, "online", "1");
		new SettingListener().vRetAck("ACK_RET_GET_NPC_SETTINGS", WIFI, 9998);
		follow(add, AddDeviceActivity2.class);
		assertEquals("Bell", stored(WIFI).contactName);

		AddDeviceActivity wrong = addScreen(main);
		// A wrong password ends with the device-password error toast, nothing stored and the
		// screen left open.
		enter(wrong, "Gate", WIRED, "111111");
		waitFor(() -> string(R.string.error_device_pwd).equals(toast()));
		assertNull(stored(WIRED));
		assertFalse(wrong.isFinishing());

		// back finishes every screen opened after MainActivity, the two add screens included, and
		// brings it to the front.
		back(main);
		AddDeviceActivity cancelled = addScreen(main); // the wait is cancelled before the device answers
		boolean[] answered = {false};
		// This receiver only marks that the app asked for device states, showing the request still
		// went out after the cancel.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answered[0] = true;
			}
		}, new IntentFilter("com.eldetra.GET_FRIENDS_STATE"));
		enter(cancelled, "Gate", WIRED, WIRED_PWD);
		// The progress dialog is cancelled before any answer is processed; after the answer and a
		// second of clock, nothing is stored and nothing opened.
		ShadowDialog.getLatestDialog().cancel();
		waitFor(() -> answered[0]);
		idleFor(1000);
		assertNull(stored(WIRED));
		assertNull(shadowOf(cancelled).getNextStartedActivity());
	}

	/** ModifyNpcPasswordActivity's checks, then the device refusing a wrong old password (9999). */
	@Test
	public void changeDevicePasswordChecks() throws Exception {
		main(WIRED + ":" + WIRED_PWD);
		// The password screen is started directly with WIRED's contact.
		ModifyNpcPasswordActivity modify = start(ModifyNpcPasswordActivity.class, WIRED);
		// Rows and messages run in step: old, new and repeated password; the last row's wrong old
		// password is refused by the device, so every row gets 200 ms for a reply.
		String[][] entries = {{"", "", ""}, {"12345678901", "", ""}, {WIRED_PWD, "", ""}, {WIRED_PWD, "12345678901", ""},
				{WIRED_PWD, "12a", ""}, {WIRED_PWD, "0123", ""}, {WIRED_PWD, "777777", ""}, {WIRED_PWD, "777777", "777778"},
				{"111111", "777777", "777777"}};
		int[] messages = {R.string.input_old_device_pwd, R.string.old_pwd_too_long, R.string.input_new_device_pwd,
				R.string.new_pwd_too_long, R.string.error_invalid_device_pwd, R.string.error_invalid_device_pwd,
				R.string.input_re_new_device_pwd, R.string.pwd_inconsistence, R.string.old_pwd_error};
		for (int i = 0; i < entries.length; i++) {
			password(modify, entries[i][0], entries[i][1], entries[i][2]);
			idleFor(200);
			assertEquals(string(messages[i]), toast());
		}
		// No row changed the device's password.
		assertEquals(WIRED_PWD, device(WIRED, "password"));
		assertFalse(modify.isFinishing());

		setDevice(WIRED, "online", "0"); // the device's own failure code instead of an answer
		password(modify, WIRED_PWD, "777777", "777777");
		// With the device offline, the failure value 1 is handed in by hand; the error toast
		// follows and the progress dialog is closed.
		new SettingListener().vRetValue("RET_SET_DEVICE_PASSWORD", WIRED, 1);
		idle();
		assertEquals(string(R.string.operator_error), toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- helpers ----

	/** Swipes the pager to its last page, "add a device", and taps it. */
	private AddDeviceActivity addScreen(MainActivity main) throws Exception {
		// The add page is the pager's last; idle lets the pager attach it so page(main, null) can
		// find it.
		pager(main).setCurrentItem(pager(main).getAdapter().getCount() - 1);
		idle();
		page(main, null).findViewById(R.id.layout_empty_device).performClick();
		return follow(main, AddDeviceActivity.class);
	}

	/** Button 4 ("edit") of the wired camera's page. */
	private AddDeviceActivity editScreen(MainActivity main) throws Exception {
		// layout5 on WIRED's page opens AddDeviceActivity in edit mode.
		page(main, "Door " + WIRED).findViewById(R.id.layout5).performClick();
		return follow(main, AddDeviceActivity.class);
	}

	private static void enter(AddDeviceActivity add, String name, String id, String pwd) {
		type(add, R.id.edit_name, name);
		type(add, R.id.edit_id, id);
		type(add, R.id.edit_pwd, pwd);
		click(add, R.id.text_button_next);
	}

	private static void password(ModifyNpcPasswordActivity modify, String old, String pwd, String repeat) {
		type(modify, R.id.old_pwd, old);
		type(modify, R.id.new_pwd, pwd);
		type(modify, R.id.re_new_pwd, repeat);
		click(modify, R.id.save);
	}

	/** The phone is on the given Wi-Fi network, which the scan finds with those capabilities. */
	private void phoneWifi(String ssid, String capabilities) {
		// Both the connection info and the scan results are set, so the Wi-Fi name and the
		// network's capabilities can both be found.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).build());
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, -50, 2412)));
	}

	/** A camera frame (NV21) of the given size with the QR code in its middle on white. */
	private static byte[] frame(Bitmap qr, int width, int height) {
		// NV21 holds width*height luma bytes then half that again for chroma, e.g. 200 x 200 gives
		// 60000 bytes; all start at 255, white.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// The code is centred: a 240 px frame around a 200 px code gives left = (240 - 200) / 2 =
		// 20.
		int left = (width - qr.getWidth()) / 2, top = (height - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				int c = qr.getPixel(x, y);
				// Only luma is written: the mean of red, green and blue, so a black module becomes
				// 0 and white stays 255.
				frame[(top + y) * width + left + x] = (byte) ((Color.red(c) + Color.green(c) + Color.blue(c)) / 3);
			}
		}
		return frame;
	}
}
