/*
 * Reads and writes app settings in one private SharedPreferences file named by SP_FILE, through a
 * lazily created singleton that keeps no state of its own. Each setting has a put/get pair: the
 * put opens an editor, writes one key and calls commit, which writes synchronously on the calling
 * thread, and the get supplies a default when the key is absent. The update-check time is keyed
 * with AccountPersist.threeNum as a prefix, and the monitor mode with the contact id as a suffix,
 * so each prefix or id keeps its own value. Callers pass a Context on every call because the class
 * holds none.
 */
package com.eldetra.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SPManager {
    /**
     * Every method opens this file name, so changing it leaves all earlier saved values unread.
     */
    public static final String SP_FILE = "Doorbell";

    /**
     * Public so other code can use the same key; the literal is the stored key, so changing it
     * loses the saved value.
     */
    public static final String IS_EMAIL_SENDSELF = "is_email_sendself";
    /**
     * Used only as a prefix, with the contact id appended to form the real key.
     */
    private static final String KEY_MONITOR_MODE = "KEY_MONITOR_MODE";
    /**
     * The six permission keys are independent flags, and each reads as true until something stores
     * false.
     */
    private static final String KEY_PERMISSION1 = "KEY_PERMISSION1";
    private static final String KEY_PERMISSION2 = "KEY_PERMISSION2";
    private static final String KEY_PERMISSION3 = "KEY_PERMISSION3";
    private static final String KEY_PERMISSION4 = "KEY_PERMISSION4";
    private static final String KEY_PERMISSION5 = "KEY_PERMISSION5";
    private static final String KEY_PERMISSION6 = "KEY_PERMISSION6";

    private static final String KEY_RECENT_LOGIN_PWD = "KEY_RECENT_LOGIN_PWD";

    private static final String KEY_RECENT_LOGIN_EMAIL = "KEY_RECENT_LOGIN_EMAIL";

    private static final String KEY_IS_REMEMBER_PWD = "KEY_IS_REMEMBER_PWD";

    private static final String KEY_LAST_AUTO_CHECK_UPDATE_TIME = "KEY_LAST_AUTO_CHECK_UPDATE_TIME";

    /**
     * The literal, spelling included, is what is stored, so altering it makes earlier saved values
     * unreachable.
     */
    private static final String KEY_IS_ALARM_VIBTRATE = "KEY_IS_ALARM_VIBTRATE";

    private static final String KEY_IS_ALARM_SOUND = "KEY_IS_ALARM_SOUND";

    private static final String KEY_IS_ALARM_PUSH_NOTIFICATION = "KEY_IS_ALARM_PUSH_NOTIFICATION";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SPManager manager = null;

    private SPManager() {
    }

    /**
     * The method is synchronized, so only one thread at a time can reach the null check and at
     * most one instance is built.
     */
    public static synchronized SPManager getInstance() {
        if (manager == null) {
            synchronized (SPManager.class) {
                if (manager == null) {
                    manager = new SPManager();
                }
            }
        }
        return manager;
    }

    /**
     * commit blocks until the write finishes; its boolean result is discarded here, as in every
     * put below.
     */
    public void putPermission1(Context context, boolean isEnable) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(KEY_PERMISSION1, isEnable);
        editor.commit();
    }

    /**
     * Returns true when nothing has been stored, so a fresh install starts with this flag on.
     */
    public boolean getPermission1(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getBoolean(KEY_PERMISSION1, true);
    }

    public void putPermission2(Context context, boolean isEnable) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(KEY_PERMISSION2, isEnable);
        editor.commit();
    }

    public boolean getPermission2(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getBoolean(KEY_PERMISSION2, true);
    }

    public void putPermission3(Context context, boolean isEnable) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(KEY_PERMISSION3, isEnable);
        editor.commit();
    }

    public boolean getPermission3(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getBoolean(KEY_PERMISSION3, true);
    }

    /**
     * Same pattern as the permissions above, under its own key; a value stored for one number
     * never affects another.
     */
    public void putPermission4(Context context, boolean isEnable) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(KEY_PERMISSION4, isEnable);
        editor.commit();
    }

    public boolean getPermission4(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getBoolean(KEY_PERMISSION4, true);
    }

    public void putPermission5(Context context, boolean isEnable) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(KEY_PERMISSION5, isEnable);
        editor.commit();
    }

    /**
     * Defaults to true when unset, like the other five permission getters.
     */
    public boolean getPermission5(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getBoolean(KEY_PERMISSION5, true);
    }

    public void putPermission6(Context context, boolean isEnable) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(KEY_PERMISSION6, isEnable);
        editor.commit();
    }

    public boolean getPermission6(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getBoolean(KEY_PERMISSION6, true);
    }

    /**
     * The string is stored exactly as passed, and a null removes the key, after which the getter
     * returns its default.
     */
    public void putRecentLoginPwd(Context context, String pwd) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putString(KEY_RECENT_LOGIN_PWD, pwd);
        editor.commit();
    }

    /**
     * Returns an empty string, not null, when no password has been saved.
     */
    public String getRecentLoginPwd(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getString(KEY_RECENT_LOGIN_PWD, "");
    }

    public void putRecentLoginEmail(Context context, String email) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putString(KEY_RECENT_LOGIN_EMAIL, email);
        editor.commit();
    }

    /**
     * Returns an empty string, not null, when no email has been saved.
     */
    public String getRecentLoginEmail(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getString(KEY_RECENT_LOGIN_EMAIL, "");
    }

    public void putIsRememberPwd(Context context, boolean isRemember) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(KEY_IS_REMEMBER_PWD, isRemember);
        editor.commit();
    }

    /**
     * Unlike most flags here this one defaults to false, so nothing counts as remembered until it
     * is set.
     */
    public boolean getIsRememberPwd(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getBoolean(KEY_IS_REMEMBER_PWD, false);
    }

    /**
     * Takes time before context, unlike the other setters. The key is built from
     * AccountPersist.threeNum as read at call time, so a value written under one prefix is not
     * seen after the prefix changes.
     */
    public void putLastAutoCheckUpdateTime(long time, Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putLong(
                AccountPersist.threeNum + KEY_LAST_AUTO_CHECK_UPDATE_TIME,
                time);
        editor.commit();
    }

    /**
     * Must build the key the same way as the put; returns 0 when nothing is stored under the
     * current prefix.
     */
    public long getLastAutoCheckUpdateTime(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getLong(AccountPersist.threeNum
                + KEY_LAST_AUTO_CHECK_UPDATE_TIME, 0);
    }

    public void putIsAlarmVibrate(Context context, boolean isVibrate) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(KEY_IS_ALARM_VIBTRATE, isVibrate);
        editor.commit();
    }

    /**
     * The three alarm settings (vibrate, sound, push notification) each default to true when
     * unset.
     */
    public boolean getIsAlarmVibrate(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getBoolean(KEY_IS_ALARM_VIBTRATE, true);
    }

    public void putIsAlarmSound(Context context, boolean isSound) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(KEY_IS_ALARM_SOUND, isSound);
        editor.commit();
    }

    public boolean getIsAlarmSound(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getBoolean(KEY_IS_ALARM_SOUND, true);
    }

    public void putIsAlarmPushNotification(Context context,
            boolean isNotification) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(KEY_IS_ALARM_PUSH_NOTIFICATION, isNotification);
        editor.commit();
    }

    public boolean getIsAlarmPushNotification(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        return sf.getBoolean(KEY_IS_ALARM_PUSH_NOTIFICATION, true);
    }

    /**
     * Stored under the public IS_EMAIL_SENDSELF key rather than a private one.
     */
    public void putIsSendemailToSelf(Context context, boolean bool) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(IS_EMAIL_SENDSELF, bool);
        editor.commit();
    }

    public boolean getIsSendemailToSelf(Context context) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        // 默认false
        return sf.getBoolean(IS_EMAIL_SENDSELF, false);
    }

    /**
     * For contact "123" the key is "KEY_MONITOR_MODE123"; a null contactId concatenates as "null",
     * giving "KEY_MONITOR_MODEnull", which all null ids share.
     */
    public void putMonitorMode(Context context, String contactId,
            int monitorMode) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putInt(KEY_MONITOR_MODE + contactId, monitorMode);
        editor.commit();
    }

    /**
     * Builds the key the same way as putMonitorMode, so reads and writes for one contact id meet.
     */
    public int getMonitorMode(Context context, String contactId) {
        SharedPreferences sf = context.getSharedPreferences(
                SPManager.SP_FILE, Activity.MODE_PRIVATE);
        // Returns 5 when no mode has been stored for this contact id.
        return sf.getInt(KEY_MONITOR_MODE + contactId, 5);
    }

}
