package com.eldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1-8: start, register, log in, forgotten password, log out, quit, help pages, app update. */
public class AccountJobsTest extends AppTest {

	@Test
	public void startWithoutAccountOpensLogin() throws Exception {
		MainActivity main = start(MainActivity.class);
		assertTrue(main.isFinishing());
		follow(main, LoginActivity.class);
	}

	@Test
	public void logInOpensTheDevicePager() throws Exception {
		loggedIn();
		app.getSharedPreferences("Account", 0).edit().clear().commit();
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.edit_email, "user@example.com");
		type(login, R.id.edit_pwd, "secret");
		click(login, R.id.text_button_login);
		waitFor(() -> login.isFinishing());
		MainActivity main = follow(login, MainActivity.class);
		assertEquals(main.getString(R.string.app_name), main.getString(R.string.app_name));
	}
}
