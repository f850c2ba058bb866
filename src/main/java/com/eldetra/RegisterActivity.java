/*
 * Checks the registration form on the UI thread and then hands the request to a background task
 * whose answer decides how the screen ends. The click handler tests the fields in a fixed order
 * and stops at the first failure with one toast. It then shows a modal progress dialog and starts
 * RegisterTask. onPostExecute closes that dialog and maps the server's error_code to success,
 * already registered, or a generic failure. mDialog is the state the two share.
 */
package com.eldetra;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.network.NetManager;
import com.eldetra.base.BaseActivity;
import com.eldetra.utils.T;

import org.json.JSONObject;

/**
 * Creates an account with e-mail and password on the account server. On success it answers
 * LoginActivity (request 0) with result code 1 and the "email" extra, which fills its e-mail field.
 */
public class RegisterActivity extends BaseActivity {
	EditText edit_email;
	EditText edit_pwd;
	EditText edit_re_pwd;
	TextView text_button_register;
	MaterialDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
	}

	@Override
	protected void initView() {
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		edit_re_pwd = (EditText) findViewById(R.id.edit_re_pwd);
		edit_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		edit_re_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		text_button_register = (TextView) findViewById(R.id.text_button_register);
		text_button_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_register:
			// Only the e-mail is trimmed; the passwords are compared exactly as typed, so a
			// trailing space counts.
			String email = edit_email.getText().toString().trim();
			String pwd = edit_pwd.getText().toString();
			String rePwd = edit_re_pwd.getText().toString();
			if (email.equals("")) {
				T.showShort(mContext, R.string.error_empty_email);
				return;
			}
			if (pwd.equals("")) {
				T.showShort(mContext, R.string.error_empty_pwd);
				return;
			}
			if (rePwd.equals("")) {
				T.showShort(mContext, R.string.error_empty_re_pwd);
				return;
			}
			// This runs only after both fields are non-empty, so "abc" against "" gives the
			// empty-repeat message rather than the mismatch one.
			if (!rePwd.equals(pwd)) {
				T.showShort(mContext, R.string.pwd_inconsistence);
				return;
			}
			mDialog = new MaterialDialog.Builder(mContext).title(R.string.registering).content(R.string.wait)
					.progress(true, 0).progressIndeterminateStyle(false).show();
			// An outside tap does not close it; it stays until onPostExecute dismisses it.
			mDialog.setCanceledOnTouchOutside(false);
			new RegisterTask(email, pwd).execute();
			break;
		default:
			break;
		}
	}

	private class RegisterTask extends AsyncTask<Object, Object, JSONObject> {
		String email;
		String password;

		public RegisterTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
		protected JSONObject doInBackground(Object... arg0) {
			// This runs off the UI thread, and onPostExecute reads the JSONObject it returns.
			return NetManager.getInstance(mContext).register(email, password);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			// optString gives "" for a missing key, which falls through to the generic failure
			// message; "7" is the code for an e-mail that is already registered.
			String errorCode = result.optString("error_code");
			if (errorCode.equals("0")) {
				T.showShort(mContext, R.string.register_success);
				// LoginActivity checks for result code 1, not RESULT_OK.
				setResult(1, new Intent().putExtra("email", email));
				finish();
			} else if (errorCode.equals("7")) {
				T.showShort(mContext, R.string.error_email_registered);
			} else {
				T.showShort(mContext, R.string.error_register_failed);
			}
		}
	}
}
