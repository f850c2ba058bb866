package com.eldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldetra.db.Account;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.db.DataManager;
import com.eldetra.global.App;
import com.eldetra.p2p.FList;
import com.eldetra.p2p.P2PConnect;
import com.p2p.core.MediaPlayer;
import com.p2p.core.network.LoginResult;
import com.p2p.core.network.NetManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * What the tests share: the real App under Robolectric, activities started and followed as the
 * system does, the main looper driven by hand, an account with devices set up, and the device
 * SDK stand-in's devices file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** The seed devices of stubs/p2p-devices.properties: online wired, online Wi-Fi, offline. */
	public static final String WIRED = "1000001", WIRED_PWD = "123456", WIRED_DOOR = "1234";
	public static final String WIFI = "1000002", WIFI_PWD = "654321";
	public static final String OFFLINE = "1000003", OFFLINE_PWD = "111222";

	/** The activities started and not destroyed yet, with their controllers, in the order they came up. */
	private static final Map<Activity, ActivityController<?>> alive = new LinkedHashMap<>();
	/** Those of them stopped under another one. */
	private static final Set<Activity> stopped = new HashSet<>();

	protected final App app = (App) RuntimeEnvironment.getApplication();

	/** Destroys the activities still alive, so their receivers and threads stop; clears what the app keeps in statics. */
	@After
	public void closeApp() {
		List<Activity> open = new ArrayList<>(alive.keySet());
		Collections.reverse(open);
		try {
			open.forEach(AppTest::destroy);
		} finally {
			alive.clear();
			stopped.clear();
			P2PConnect.setState(0);
			P2PConnect.setCurrent_call_id("0");
			P2PConnect.vEndAllarm();
			AccountPersist.threeNum = "";
		}
	}

	/** A registered account, logged in as LoginActivity stores it, owning the given devices ("id:password"). */
	protected Account loggedIn(String... devices) throws Exception {
		NetManager server = NetManager.getInstance(app);
		server.register("user@example.com", "secret");
		LoginResult result = NetManager.createLoginResult(server.login("user@example.com", "secret"));
		Account account = new Account();
		account.three_number = result.contactId;
		account.email = result.email;
		account.sessionId = result.sessionId;
		AccountPersist.getInstance().setActiveAccount(app, account);
		for (String device : devices) {
			Contact contact = new Contact();
			contact.activeUser = result.contactId;
			contact.contactId = device.split(":")[0];
			contact.contactPassword = device.split(":")[1];
			contact.contactName = "Door " + contact.contactId;
			DataManager.insertContact(app, contact);
		}
		return account;
	}

	/** Logs in with the devices and starts the app at its launcher screen, the device pager, once the devices answered. */
	protected MainActivity main(String... devices) throws Exception {
		loggedIn(devices);
		MainActivity main = start(MainActivity.class);
		idleFor(500);
		return main;
	}

	/** Starts an activity as the system does: one that finishes in onCreate is not started, but destroyed. */
	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = create(cls, intent);
		idle();
		return activity;
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app, cls));
	}

	/** Starts a screen of the device with the contact that the app hands its screens. */
	protected <T extends Activity> T start(Class<T> cls, String id) {
		return start(cls, new Intent(app, cls).putExtra("contact", FList.getInstance().isContact(id)));
	}

	private static <T extends Activity> T create(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		alive.put(controller.get(), controller);
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		return controller.get();
	}

	/**
	 * Waits for the activity that the given one (or the app) starts, checks its class and brings it up as
	 * the system does: the one left pauses, the new one starts, then the one left stops.
	 */
	protected static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<?> left = alive.containsKey(from) && stopped.add(from) ? alive.get(from) : null;
		if (left != null) {
			left.pause();
		}
		T next = create(cls, intent);
		if (left != null) {
			left.stop();
		}
		idle();
		return next;
	}

	/** Goes back to the activity as the Back key does: those started after it finish, and it comes to the front again. */
	protected static void back(Activity to) {
		List<Activity> open = new ArrayList<>(alive.keySet());
		open.subList(open.indexOf(to) + 1, open.size()).forEach(Activity::finish);
		closeFinished();
		if (stopped.remove(to)) {
			alive.get(to).restart().resume();
		}
		idle();
	}

	/** Pauses the activity and resumes it without a stop, as a dialog-style activity or a prompt on top does. */
	protected static void pauseAndResume(Activity activity) {
		alive.get(activity).pause().resume();
		idle();
	}

	/** As the system does, an activity that finished is destroyed. */
	private static void closeFinished() {
		new ArrayList<>(alive.keySet()).stream().filter(Activity::isFinishing).forEach(AppTest::destroy);
	}

	private static void destroy(Activity activity) {
		stopped.remove(activity);
		alive.remove(activity).close();
	}

	/** Runs what is due on the main looper, without moving its clock. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		closeFinished();
	}

	/** Lets the main looper's clock run on (the stand-in device answers after delays). */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		closeFinished();
	}

	/** Lets the clock run on a little at a time, and other threads work, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		idle();
		for (int i = 0; i < 500 && !condition.call(); i++) {
			idleFor(20);
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	/** A finger's tap on the view. */
	protected static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 20, 0));
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String string(int id) {
		return app.getString(id);
	}

	/** Presses a button of the dialog shown last. */
	protected static void press(DialogAction action) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View button = ((MaterialDialog) dialog).getActionButton(action);
		button.performClick();
		idle();
	}

	/** The list's row at the position, laid out. */
	protected static View row(RecyclerView list, int position) {
		idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The device pager of MainActivity's ContainerPagerView. */
	protected static ViewPager pager(MainActivity main) {
		return (ViewPager) ((ViewGroup) main.findViewById(R.id.xViewPager)).getChildAt(0);
	}

	/** The pager page now attached that shows the device name, or the "add" page for null. */
	protected static View page(MainActivity main, String name) {
		ViewGroup pager = pager(main);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			TextView text = page.findViewById(R.id.text_name);
			if (name == null ? page.findViewById(R.id.layout_empty_device) != null : text != null && name.contentEquals(text.getText())) {
				return page;
			}
		}
		return null;
	}

	/** The device as the account stores it, or null. */
	protected Contact stored(String id) {
		return DataManager.findContactByActiveUserAndContactId(app, AccountPersist.threeNum, id);
	}

	protected static Object field(Object object, String name) throws Exception {
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	/** The stand-in player's state: what the device SDK's player was told. */
	protected static Object player(String name) throws Exception {
		return field(MediaPlayer.getInstance(), name);
	}

	/** The stand-in's devices file, where P2PHandler keeps it. */
	private File devicesFile() {
		String path = System.getProperty("p2p.devices");
		return path != null ? new File(path).getAbsoluteFile() : new File(app.getFilesDir(), "p2p-devices.properties");
	}

	/** The stand-in's devices as stored (the seed until the app has its copy). */
	protected Properties devices() throws IOException {
		Properties p = new Properties();
		File file = devicesFile();
		try (InputStream in = file.exists() ? new FileInputStream(file) : getClass().getResourceAsStream("/p2p-devices.properties")) {
			p.load(in);
		}
		return p;
	}

	/** A setting of a stand-in device. */
	protected String device(String id, String key) throws IOException {
		return devices().getProperty(id + "." + key);
	}

	/** Changes a device in the devices file (written whole, then moved in place: the app may read it meanwhile). */
	protected void setDevice(String id, String key, String value) {
		File file = devicesFile(), temp = new File(file.getPath() + ".new");
		try {
			Properties p = devices();
			p.setProperty(id + "." + key, value);
			try (OutputStream out = new FileOutputStream(temp)) {
				p.store(out, null);
			}
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
