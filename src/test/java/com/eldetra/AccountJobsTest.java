/*
 * Drives the account screens end to end through AppTest's helpers: each test starts a screen,
 * types and clicks as a user would, follows the activities it launches, and checks toasts, the
 * stored account and what the NetManager server answers. A test starts with no stored account
 * unless it calls loggedIn, and AppTest's teardown closes activities and resets statics, so the
 * tests do not depend on each other. The update test also steers UpdateManager through a
 * properties file named by a system property, which it clears again before the download steps.
 */
package com.eldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldetra.db.Account;
import com.eldetra.db.AccountPersist;
import com.eldetra.service.MainService;
import com.p2p.core.network.NetManager;
import com.p2p.core.update.UpdateManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/** Jobs 1-8: start, register, log in, forgotten password, log out, quit, help pages, app update. */
public class AccountJobsTest extends AppTest {

	@Test
	public void startWithoutAccountOpensLogin() throws Exception {
		// With no account stored, MainActivity finishes during onCreate; start still records it,
		// so follow can read the LoginActivity intent it launched.
		MainActivity main = start(MainActivity.class);
		assertTrue(main.isFinishing());
		LoginActivity login = follow(main, LoginActivity.class);
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerFillsTheLoginEmail() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.text_button_register);
		// RegisterActivity is opened for a result with request code 0, and the same intent is
		// handed back to receiveResult below.
		IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(0, request.requestCode);
		RegisterActivity register = start(RegisterActivity.class, request.intent);
		fill(register, "new@example.com", "pw1234", "pw1234");
		waitFor(() -> register.isFinishing());
		assertEquals(string(R.string.register_success), toast());
		// Result code 1 is what RegisterActivity sets on success; it is passed on unchanged to
		// LoginActivity below.
		assertEquals(1, shadowOf(register).getResultCode());
		// A password typed before the result arrives shows that receiving the result empties the
		// field as well as filling the email.
		type(login, R.id.edit_pwd, "typed before");
		shadowOf(login).receiveResult(request.intent, 1, shadowOf(register).getResultIntent());
		assertEquals("new@example.com", text(login, R.id.edit_email));
		assertEquals("", text(login, R.id.edit_pwd));
		// The new account must also work on the server: "0" is the code a successful login
		// returns.
		assertEquals("0", NetManager.getInstance(app).login("new@example.com", "pw1234").getString("error_code"));
	}

	@Test
	public void logInOpensTheDevicePager() throws Exception {
		// loggedIn registers the account and stores WIRED for it; the stored account and the
		// static threeNum are then cleared, so only LoginActivity's own login can set them again,
		// while the device row stays for the pager to show.
		String contactId = loggedIn(WIRED + ":" + WIRED_PWD).three_number;
		app.getSharedPreferences("Account", 0).edit().clear().commit();
		AccountPersist.threeNum = "";
		LoginActivity login = logIn("user@example.com", "secret");
		waitFor(() -> login.isFinishing());
		MainActivity main = follow(login, MainActivity.class);
		assertFalse(main.isFinishing());
		// The screen's login must yield the same contact id the server gave the account in
		// loggedIn.
		assertEquals(contactId, AccountPersist.threeNum);
		assertEquals("user@example.com", AccountPersist.getInstance().getActiveAccountInfo(app).email);
		assertNotNull("device page", page(main, "Door " + WIRED));
	}

	@Test
	public void loginChecksAndServerCodes() throws Exception {
		// The account exists on the server, but the local account is cleared, so every case starts
		// logged out.
		loggedIn();
		app.getSharedPreferences("Account", 0).edit().clear().commit();
		// Each row is email, password and the expected toast: empty email, empty password, a
		// malformed email, an email never registered, and the right email with a wrong password.
		String[][] cases = { { "", "secret", string(R.string.error_empty_email) },
				{ "user@example.com", "", string(R.string.error_empty_pwd) },
				{ "a@b.c", "secret", string(R.string.error_format_email) },
				{ "nobody@example.com", "secret", string(R.string.error_login_user_unexist) },
				{ "user@example.com", "wrong", string(R.string.error_login_pwd) } };
		for (String[] c : cases) {
			LoginActivity login = logIn(c[0], c[1]);
			// A fresh LoginActivity per row; waitFor lets a server round trip finish before the
			// toast is compared.
			waitFor(() -> c[2].equals(toast()));
			assertFalse(c[0], login.isFinishing());
			assertNull(shadowOf(login).getNextStartedActivity());
			assertNull(AccountPersist.getInstance().getActiveAccountInfo(app));
		}
	}

	@Test
	public void registerChecksAndTakenEmail() throws Exception {
		NetManager.getInstance(app).register("user@example.com", "secret");
		String[][] cases = { { "", "a1", "a1", string(R.string.error_empty_email) },
				{ "x@example.com", "", "a1", string(R.string.error_empty_pwd) },
				{ "x@example.com", "a1", "", string(R.string.error_empty_re_pwd) },
				{ "x@example.com", "a1", "a2", string(R.string.pwd_inconsistence) },
				{ "user@example.com", "a1", "a1", string(R.string.error_email_registered) } };
		// One RegisterActivity serves every row; fill sets all three fields each time and submits
		// again.
		RegisterActivity register = start(RegisterActivity.class);
		for (String[] c : cases) {
			fill(register, c[0], c[1], c[2]);
			waitFor(() -> c[3].equals(toast()));
			assertFalse(register.isFinishing());
		}
		assertEquals("2", NetManager.getInstance(app).login("x@example.com", "a1").getString("error_code"));
		assertEquals("3", NetManager.getInstance(app).login("user@example.com", "a1").getString("error_code"));
	}

	@Test
	public void forgotPasswordOpensTheBrowser() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.text_forget_pwd);
		// The forgotten-password link leaves the app: a VIEW intent with a fixed address, and no
		// activity of its own.
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://vendor-portal.example/pw/", browser.getDataString());
	}

	@Test
	public void logOutClearsTheAccount() throws Exception {
		Account account = loggedIn();
		MainActivity main = start(MainActivity.class);
		// Starting MainActivity starts MainService; taking it off the queue here means the stop
		// check below reads only the logout's effect.
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		SettingActivity setting = settings(main);
		click(setting, R.id.text_logout);
		// Logout clears the active account, stops the service and finishes both screens, then
		// shows LoginActivity.
		assertNull(AccountPersist.getInstance().getActiveAccountInfo(app));
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertTrue(setting.isFinishing());
		follow(setting, LoginActivity.class);
		// The server side must end too: waitFor polls until getAccountInfo with the old contact id
		// and session answers with code "23".
		waitFor(() -> "23".equals(NetManager.getInstance(app)
				.getAccountInfo(account.three_number, account.sessionId).getString("error_code")));
		// With no account left, a new MainActivity finishes at once, as in
		// startWithoutAccountOpensLogin.
		assertTrue("no account: login again", start(MainActivity.class).isFinishing());
	}

	@Test
	public void quitKeepsTheAccount() throws Exception {
		String contactId = loggedIn().three_number;
		MainActivity main = start(MainActivity.class);
		SettingActivity setting = settings(main);
		click(setting, R.id.text_quit);
		// Quit asks first: nothing finishes until the dialog's positive button is pressed.
		assertFalse(main.isFinishing());
		press(DialogAction.POSITIVE);
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertTrue(setting.isFinishing());
		// Unlike logout, no login screen opens and the stored account keeps its contact id.
		assertNull(shadowOf(setting).getNextStartedActivity());
		assertEquals(contactId, AccountPersist.getInstance().getActiveAccountInfo(app).three_number);
	}

	@Test
	public void helpPagesOpenTheirUrls() throws Exception {
		SettingActivity setting = settings(main());
		// The three arrays run in step: row i must open a WebActivity titled titles[i] that loads
		// the page pages[i].
		int[] rows = { R.id.layout_install, R.id.layout_pm, R.id.layout_faq, R.id.layout_about };
		int[] titles = { R.string.setup_instruction, R.string.product_manuals, R.string.faq, R.string.about_me };
		String[] pages = { "az", "cp", "faq", "about" };
		// The page name takes the locale's language as suffix, so "faq" under English loads
		// faq_en.html.
		String lang = app.getResources().getConfiguration().locale.getLanguage();
		for (int i = 0; i < rows.length; i++) {
			click(setting, rows[i]);
			WebActivity web = follow(setting, WebActivity.class);
			assertEquals(string(titles[i]), text(web, R.id.text_title));
			assertEquals("http://www.doorbell-support.example/support/" + pages[i] + "_" + lang + ".html",
					shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		}
	}

	@Test
	public void updateCheckAndDownload() throws Exception {
		SettingActivity setting = settings(main());
		// The file offers version 1.0; the check reads it through the path in
		// UpdateManager.SETTINGS_PROPERTY, and the toast names that version as the latest.
		File settingsFile = new File(app.getFilesDir(), "update-latest.properties");
		try (FileWriter w = new FileWriter(settingsFile)) {
			w.write("version=1.0\nnotes=none\nfile=missing.bin\n");
		}
		System.setProperty(UpdateManager.SETTINGS_PROPERTY, settingsFile.getPath());
		try {
			click(setting, R.id.text_update);
			String latest = string(R.string.update_latest_version) + "(1.0)";
			waitFor(() -> latest.equals(toast()));
		} finally {
			// Clearing the property in finally means the update() calls below get the default
			// offer, whose notes they check.
			System.clearProperty(UpdateManager.SETTINGS_PROPERTY);
		}

		// The installed app is given signature "0a0b"; update() gives the downloaded archive
		// whichever key it is passed.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b") };
		assertNull(update(setting, "0c0d")); // a package that another app put in its place
		// With the matching key, the download ends by starting an install intent for the
		// downloaded file.
		Intent install = update(setting, "0a0b");
		File apk = new File(Environment.getExternalStorageDirectory(), "AlyBell/apk/AlyBell.apk");
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		// The file saved on external storage must equal, byte for byte, the test resource
		// update-server-file.bin.
		File served = new File(getClass().getClassLoader().getResource("update-server-file.bin").toURI());
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(apk.toPath()));
	}

	/**
	 * Accepts the offered update, the downloaded file read as a package signed with the key, and returns what the
	 * app starts when the download is done.
	 */
	private Intent update(SettingActivity setting, String key) throws Exception {
		// The package manager is told what the archive at the download path contains before the
		// click, so the signature comparison after the download sees the given key.
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] { new Signature(key) };
		File apk = new File(Environment.getExternalStorageDirectory(), "AlyBell/apk/AlyBell.apk");
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
		click(setting, R.id.text_update);
		// The offer is the MaterialDialog with a custom view; waiting on that alone could match
		// some other dialog shown earlier.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
				&& ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null);
		MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(text(offer.getCustomView(), R.id.textView).contains("Bug fixes and improvements."));
		// Accepting shows a download dialog that closes when the download ends; only then is the
		// started activity read, or null if none.
		press(DialogAction.POSITIVE);
		Dialog download = ShadowDialog.getLatestDialog();
		waitFor(() -> !download.isShowing());
		return shadowOf(setting).getNextStartedActivity();
	}

	/** MainActivity's title-bar button opens the app settings. */
	private static SettingActivity settings(MainActivity main) throws Exception {
		// follow checks that SettingActivity is what opens and brings it up, pausing and stopping
		// MainActivity around it.
		click(main, R.id.image_back_button);
		return follow(main, SettingActivity.class);
	}

	private LoginActivity logIn(String email, String pwd) {
		// A fresh LoginActivity for each call; the click is not waited on, so callers waitFor the
		// toast or finish themselves.
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.edit_email, email);
		type(login, R.id.edit_pwd, pwd);
		click(login, R.id.text_button_login);
		return login;
	}

	private static void fill(RegisterActivity register, String email, String pwd, String rePwd) {
		// All three fields are set on every call, so an empty string is a deliberate case, not a
		// value left over from an earlier row.
		type(register, R.id.edit_email, email);
		type(register, R.id.edit_pwd, pwd);
		type(register, R.id.edit_re_pwd, rePwd);
		click(register, R.id.text_button_register);
	}
}
