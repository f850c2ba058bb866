// Stand-in for the account server (a sign-in service that can't be had here): the accounts are kept on
// the phone, in the app's private preferences file "account_server".
package com.p2p.core.network;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

/**
 * One preference per account: the key is its e-mail, the value a JSON object with "password",
 * "contactId", "phone" and "sessionId" ("" while signed out). "next_contact_id" is the id the next
 * registered account gets.
 */
public class NetManager {
	public static final String SP_FILE = "account_server";
	private static final String KEY_NEXT_CONTACT_ID = "next_contact_id";
	private static final long FIRST_CONTACT_ID = 3000001;

	private static NetManager manager;
	private final Context context;
	private final SharedPreferences sp;
	private final SecureRandom random = new SecureRandom();

	private NetManager(Context context) {
		this.context = context;
		sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
	}

	public static synchronized NetManager getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (manager == null || manager.context != application) {
			manager = new NetManager(application);
		}
		return manager;
	}

	/**
	 * error_code "0" ok, "7" the e-mail is already registered.
	 */
	public synchronized JSONObject register(String email, String pwd) {
		try {
			if (sp.contains(email)) {
				return new JSONObject().put("error_code", "7");
			}
			long contactId = sp.getLong(KEY_NEXT_CONTACT_ID, FIRST_CONTACT_ID);
			JSONObject account = new JSONObject();
			account.put("password", pwd);
			account.put("contactId", String.valueOf(contactId));
			account.put("phone", "");
			account.put("sessionId", "");
			sp.edit().putString(email, account.toString()).putLong(KEY_NEXT_CONTACT_ID, contactId + 1).commit();
			return new JSONObject().put("error_code", "0");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * error_code "0" ok (a new session), "2" no such e-mail, "3" wrong password.
	 */
	public synchronized JSONObject login(String email, String pwd) {
		try {
			JSONObject result = new JSONObject();
			String stored = sp.getString(email, null);
			if (stored == null) {
				return result.put("error_code", "2");
			}
			JSONObject account = new JSONObject(stored);
			if (!account.getString("password").equals(pwd)) {
				return result.put("error_code", "3");
			}
			String sessionId = String.valueOf(random.nextInt(Integer.MAX_VALUE));
			account.put("sessionId", sessionId);
			sp.edit().putString(email, account.toString()).commit();
			result.put("error_code", "0");
			result.put("contactId", account.getString("contactId"));
			result.put("email", email);
			result.put("phone", account.getString("phone"));
			result.put("sessionId", sessionId);
			result.put("rCode1", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
			result.put("rCode2", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
			result.put("countryCode", "");
			return result;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static LoginResult createLoginResult(JSONObject json) {
		LoginResult result = new LoginResult();
		result.error_code = json.optString("error_code");
		result.contactId = json.optString("contactId");
		result.phone = json.optString("phone");
		result.email = json.optString("email");
		result.sessionId = json.optString("sessionId");
		result.rCode1 = json.optString("rCode1");
		result.rCode2 = json.optString("rCode2");
		result.countryCode = json.optString("countryCode");
		return result;
	}

	/**
	 * error_code "0" with the account's e-mail and phone, "23" when the session is not one this
	 * account holds.
	 */
	public synchronized JSONObject getAccountInfo(String threeNumber, String sessionId) {
		try {
			JSONObject result = new JSONObject();
			for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
				if (KEY_NEXT_CONTACT_ID.equals(entry.getKey())) {
					continue;
				}
				JSONObject account = new JSONObject((String) entry.getValue());
				if (account.getString("contactId").equals(threeNumber) && !"".equals(sessionId)
						&& account.getString("sessionId").equals(sessionId)) {
					result.put("error_code", "0");
					result.put("email", entry.getKey());
					result.put("phone", account.getString("phone"));
					return result;
				}
			}
			return result.put("error_code", "23");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static GetAccountInfoResult createGetAccountInfoResult(JSONObject json) {
		GetAccountInfoResult result = new GetAccountInfoResult();
		result.error_code = json.optString("error_code");
		result.email = json.optString("email");
		result.phone = json.optString("phone");
		return result;
	}

	/**
	 * Ends the session; answers 0.
	 */
	public synchronized int exit_application(String threeNum, String sessionId) {
		try {
			for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
				if (KEY_NEXT_CONTACT_ID.equals(entry.getKey())) {
					continue;
				}
				JSONObject account = new JSONObject((String) entry.getValue());
				if (account.getString("contactId").equals(threeNum) && account.getString("sessionId").equals(sessionId)) {
					account.put("sessionId", "");
					sp.edit().putString(entry.getKey(), account.toString()).commit();
				}
			}
			return 0;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
