package com.eldetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldetra.db.Account;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.db.DataManager;
import com.eldetra.global.App;
import com.p2p.core.network.LoginResult;
import com.p2p.core.network.NetManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the tests share: the real App under Robolectric, activities started and followed as the
 * system does, the main looper driven by hand, and an account with devices set up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** The seed devices of stubs/p2p-devices.properties: online wired, online Wi-Fi, offline. */
	public static final String WIRED = "1000001", WIRED_PWD = "123456", WIRED_DOOR = "1234";
	public static final String WIFI = "1000002", WIFI_PWD = "654321";
	public static final String OFFLINE = "1000003", OFFLINE_PWD = "111222";

	protected final App app = (App) RuntimeEnvironment.getApplication();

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

	/** Starts an activity as the system does: one that finishes in onCreate is not resumed. */
	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		idle();
		return controller.get();
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app, cls));
	}

	/** Starts the activity that the given one started last, and checks its class. */
	protected static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue(intent.getComponent().getClassName(), cls.getName().equals(intent.getComponent().getClassName()));
		return start(cls, intent);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles the main looper until the condition holds (work on other threads posts back to it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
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
}
