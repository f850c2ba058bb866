/*
 * Signs a user in with an email and password. Pressing login checks the fields, opens a progress
 * dialog and starts LoginTask, which calls NetManager.login off the main thread and handles the
 * JSON reply in onPostExecute. On success it saves the email (and the password only when
 * remembering is on), copies the session fields into the active Account, sets
 * AccountPersist.threeNum and opens MainActivity. Codes 2 and 3 and other failures show a toast.
 * GetAccountInfoTask fetches an account's email and phone and finishes the same way; both tasks
 * share loginRetries to limit resends on code 998.
 */
package com.eldetra;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.network.GetAccountInfoResult;
import com.p2p.core.network.LoginResult;
import com.p2p.core.network.NetManager;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Account;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.SPManager;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	TextView text_button_login;
	TextView text_button_register;
	TextView text_forget_pwd;
	EditText edit_email;
	EditText edit_pwd;
	/**
	 * Every path that dismisses the dialog also sets this to null, so a later reply cannot dismiss
	 * it again.
	 */
	MaterialDialog mDialog;
	/** The 998 replies resent since the login button was last pressed. */
	int loginRetries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

	}

	@Override
	protected void initView() {
		text_button_login = (TextView) findViewById(R.id.text_button_login);
		text_button_register = (TextView) findViewById(R.id.text_button_register);
		text_forget_pwd = (TextView) findViewById(R.id.text_forget_pwd);
		edit_email = (EditText) findViewById(R.id.edit_email);
		// An email passed in the intent takes precedence; otherwise the most recently used login
		// email is shown.
		String email = getIntent().getStringExtra("email");
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		edit_pwd.setTypeface(Typeface.DEFAULT);
		edit_pwd.setTransformationMethod(new PasswordTransformationMethod());
		text_button_login.setOnClickListener(this);
		text_button_register.setOnClickListener(this);
		text_forget_pwd.setOnClickListener(this);
		// The label is wrapped in an HTML u tag so it renders underlined.
		text_forget_pwd.setText(Html.fromHtml("<u>" + getResources().getString(R.string.forgetPwd) + "</u>"));

		if (email != null && !"".equals(email)) {
			edit_email.setText(email);
		} else {
			edit_email.setText(SPManager.getInstance().getRecentLoginEmail(mContext));
		}
		Utils.showInputKeyboard(mContext, edit_email);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_login:
			String email = edit_email.getText().toString();
			String pwd = edit_pwd.getText().toString();
			// The checks run in order: empty email, empty password, then length. The first one
			// that fails shows a toast and returns before any dialog opens.
			if (email.equals("")) {
				T.showShort(mContext, R.string.error_empty_email);
				return;
			}
			if (pwd.equals("")) {
				T.showShort(mContext, R.string.error_empty_pwd);
				return;
			}
			if (email.length() < 6) {
				T.showShort(mContext, R.string.error_format_email);
				return;
			}
			// This dialog is dismissed in every outcome except a 998 retry, which keeps it open
			// across attempts; after three retries a 998 is a failure like any other code.
			mDialog = new MaterialDialog.Builder(this).title(R.string.logining).content(R.string.wait)
					.progress(true, 0).progressIndeterminateStyle(false).show();
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					Log.e("my", "onDismiss");
				}
			});

			// Reset on every press, so each attempt gets its own three resends.
			loginRetries = 0;
			new LoginTask(email, pwd).execute();
			break;
		case R.id.text_button_register:
			Intent intent = new Intent(mContext, RegisterActivity.class);
			// Request code 0 is the one onActivityResult matches when registration returns.
			startActivityForResult(intent, 0);
			break;
		case R.id.text_forget_pwd:
			// Opens the password-reset web page in the browser.
			Uri uri = Uri.parse("http://vendor-portal.example/pw/");
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(browserIntent);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Registration signals success with result code 1 and an "email" extra; the email is
		// prefilled and the password field cleared.
		if (requestCode == 0 && resultCode == 1) {

			String registerEmail = data.getStringExtra("email");
			if (registerEmail != null && !registerEmail.equals("")) {
				edit_email.setText(registerEmail);
				edit_pwd.setText("");
			}
		}

	}

	private class LoginTask extends AsyncTask<Object, Object, Object> {
		String username;
		String password;

		public LoginTask(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			// Runs on a worker thread; the returned JSONObject is passed to onPostExecute on the
			// main thread.
			return NetManager.getInstance(mContext).login(username, password);
		}

		@Override
		protected void onPostExecute(Object result) {

			LoginResult lr = NetManager.createLoginResult((JSONObject) result);
			switch (Integer.parseInt(lr.error_code)) {
			case 0:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				// When remembering is off, the stored password is overwritten with an empty string
				// so an earlier saved one is not kept.
				if (SPManager.getInstance().getIsRememberPwd(mContext)) {
					SPManager.getInstance().putRecentLoginPwd(mContext, password);
				} else {
					SPManager.getInstance().putRecentLoginPwd(mContext, "");
				}
				SPManager.getInstance().putRecentLoginEmail(mContext, username);
				// Parsing and reformatting normalises the codes, so "007" is stored as "7"; a
				// non-numeric code throws.
				String code1Str = String.valueOf(Long.parseLong(lr.rCode1));
				String code2Str = String.valueOf(Long.parseLong(lr.rCode2));
				// The existing active account is reused when there is one, so fields not set below
				// keep their values.
				Account account = AccountPersist.getInstance().getActiveAccountInfo(mContext);

				if (account == null) {
					account = new Account();
				}
				account.three_number = lr.contactId;
				account.phone = lr.phone;
				account.email = lr.email;
				account.sessionId = lr.sessionId;
				account.rCode1 = code1Str;
				account.rCode2 = code2Str;
				account.countryCode = lr.countryCode;
				AccountPersist.getInstance().setActiveAccount(mContext, account);
				// threeNum is read back from the saved active account; other screens, such as
				// EventActivity, query alarm records with it.
				AccountPersist.threeNum = AccountPersist.getInstance().getActiveAccountInfo(mContext).three_number;
				startActivity(MainActivity.class);
				((LoginActivity) mContext).finish();
				break;
			case 2:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				T.showShort(mContext, R.string.error_login_user_unexist);
				break;
			case 3:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				T.showShort(mContext, R.string.error_login_pwd);
				break;
			// 998 re-sends the same credentials, at most three times; the last 998 falls through to
			// the failure message.
			case 998:
				// The post-increment compares the old value: replies that see 0, 1 and 2 resend
				// and leave the counter at 3. The fourth 998 sees 3, skips the break and runs the
				// default branch.
				if (loginRetries++ < 3) {
					new LoginTask(username, password).execute();
					break;
				}
			default:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				T.showShort(mContext, R.string.error_login_fialed);
				break;
			}

		}

	}

	/**
	 * Looks up the account by three_number and sessionId; on success it copies the returned email
	 * and phone into the account and saves it as active.
	 */
	class GetAccountInfoTask extends AsyncTask {
		Account account;

		public GetAccountInfoTask(Account account) {
			this.account = account;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			return NetManager.getInstance(mContext).getAccountInfo(account.three_number, account.sessionId);
		}

		@Override
		protected void onPostExecute(Object result) {
			GetAccountInfoResult gar = NetManager.createGetAccountInfoResult((JSONObject) result);
			switch (Integer.parseInt(gar.error_code)) {
			case 0:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				// An exception while saving or starting MainActivity is caught and logged, which
				// leaves this screen open with the dialog already dismissed.
				try {
					account.email = gar.email;
					account.phone = gar.phone;
					AccountPersist.getInstance().setActiveAccount(mContext, account);
					AccountPersist.threeNum = AccountPersist.getInstance().getActiveAccountInfo(mContext).three_number;
					startActivity(MainActivity.class);
					((LoginActivity) mContext).finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Code 23 is reported with the same failure message as the default branch.
			case 23:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				T.showShort(mContext, R.string.error_login_fialed);
				break;
			case 998:
				// This shares loginRetries with LoginTask, so resends already used by a login
				// reply reduce the number left here.
				if (loginRetries++ < 3) {
					new GetAccountInfoTask(account).execute();
					break;
				}
			default:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				T.showShort(mContext, R.string.error_login_fialed);
				break;
			}
		}
	}
}
