package com.eldetra.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the active account in the private preferences file "Account".
 */
public class AccountPersist {
	private static final String SP_FILE = "Account";

	private static final String KEY_THREE_NUMBER = "three_number";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_SESSION_ID = "sessionId";
	private static final String KEY_RCODE1 = "rCode1";
	private static final String KEY_RCODE2 = "rCode2";
	private static final String KEY_COUNTRY_CODE = "countryCode";

	/**
	 * The active account's number; "" while nobody is signed in.
	 */
	public static String threeNum = "";

	private static AccountPersist manager = null;

	private AccountPersist() {
	}

	public static synchronized AccountPersist getInstance() {
		if (manager == null) {
			manager = new AccountPersist();
		}
		return manager;
	}

	/**
	 * Returns null when no account is stored or the stored one has no three_number (logged out).
	 */
	public Account getActiveAccountInfo(Context context) {
		SharedPreferences sf = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		String threeNumber = sf.getString(KEY_THREE_NUMBER, null);
		if (threeNumber == null || threeNumber.equals("")) {
			return null;
		}
		Account account = new Account();
		account.three_number = threeNumber;
		account.phone = sf.getString(KEY_PHONE, null);
		account.email = sf.getString(KEY_EMAIL, null);
		account.sessionId = sf.getString(KEY_SESSION_ID, null);
		account.rCode1 = sf.getString(KEY_RCODE1, null);
		account.rCode2 = sf.getString(KEY_RCODE2, null);
		account.countryCode = sf.getString(KEY_COUNTRY_CODE, null);
		return account;
	}

	/**
	 * Stores every field; a null field removes its stored value.
	 */
	public void setActiveAccount(Context context, Account account) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_THREE_NUMBER, account.three_number);
		editor.putString(KEY_PHONE, account.phone);
		editor.putString(KEY_EMAIL, account.email);
		editor.putString(KEY_SESSION_ID, account.sessionId);
		editor.putString(KEY_RCODE1, account.rCode1);
		editor.putString(KEY_RCODE2, account.rCode2);
		editor.putString(KEY_COUNTRY_CODE, account.countryCode);
		editor.commit();
	}
}
