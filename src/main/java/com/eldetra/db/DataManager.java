package com.eldetra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: the devices of each account (table contact) and the alarm records
 * (table alarm_record). Every method opens the database, does its work and closes it again; they
 * are synchronized because alarms arrive on other threads.
 */
public class DataManager {
	private static final String DB_NAME = "eldetra.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE_CONTACT = "contact";
	private static final String TABLE_ALARM_RECORD = "alarm_record";

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_CONTACT + " ("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "activeUser TEXT, "
					+ "contactId TEXT, "
					+ "contactName TEXT, "
					+ "contactPassword TEXT, "
					+ "contactType INTEGER, "
					+ "messageCount INTEGER)");
			// group is an SQL keyword, so it is always written quoted.
			db.execSQL("CREATE TABLE " + TABLE_ALARM_RECORD + " ("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "deviceId TEXT, "
					+ "activeUser TEXT, "
					+ "imageName TEXT, "
					+ "alarmType INTEGER, "
					+ "alarmTime TEXT, "
					+ "state INTEGER, "
					+ "\"group\" INTEGER, "
					+ "item INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static SQLiteDatabase open(Context context) {
		return new DBHelper(context).getWritableDatabase();
	}

	private static ContentValues contactValues(Contact contact) {
		ContentValues values = new ContentValues();
		values.put("activeUser", contact.activeUser);
		values.put("contactId", contact.contactId);
		values.put("contactName", contact.contactName);
		values.put("contactPassword", contact.contactPassword);
		values.put("contactType", contact.contactType);
		values.put("messageCount", contact.messageCount);
		return values;
	}

	private static Contact readContact(Cursor cursor) {
		Contact contact = new Contact();
		contact.id = cursor.getInt(cursor.getColumnIndex("id"));
		contact.activeUser = cursor.getString(cursor.getColumnIndex("activeUser"));
		contact.contactId = cursor.getString(cursor.getColumnIndex("contactId"));
		contact.contactName = cursor.getString(cursor.getColumnIndex("contactName"));
		contact.contactPassword = cursor.getString(cursor.getColumnIndex("contactPassword"));
		contact.contactType = cursor.getInt(cursor.getColumnIndex("contactType"));
		contact.messageCount = cursor.getInt(cursor.getColumnIndex("messageCount"));
		return contact;
	}

	private static AlarmRecord readAlarmRecord(Cursor cursor) {
		AlarmRecord record = new AlarmRecord();
		record.id = cursor.getInt(cursor.getColumnIndex("id"));
		record.deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
		record.activeUser = cursor.getString(cursor.getColumnIndex("activeUser"));
		record.imageName = cursor.getString(cursor.getColumnIndex("imageName"));
		record.alarmType = cursor.getInt(cursor.getColumnIndex("alarmType"));
		record.alarmTime = cursor.getString(cursor.getColumnIndex("alarmTime"));
		record.state = cursor.getInt(cursor.getColumnIndex("state"));
		record.group = cursor.getInt(cursor.getColumnIndex("group"));
		record.item = cursor.getInt(cursor.getColumnIndex("item"));
		return record;
	}

	/**
	 * The devices of one account, each with its row id (the pager sorts by it).
	 */
	public static synchronized List<Contact> findContactByActiveUser(Context context, String activeUser) {
		List<Contact> list = new ArrayList<Contact>();
		SQLiteDatabase db = open(context);
		try {
			Cursor cursor = db.query(TABLE_CONTACT, null, "activeUser=?", new String[] { activeUser },
					null, null, null);
			while (cursor.moveToNext()) {
				list.add(readContact(cursor));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * Null when the account has no such device.
	 */
	public static synchronized Contact findContactByActiveUserAndContactId(Context context, String activeUser,
			String contactId) {
		Contact contact = null;
		SQLiteDatabase db = open(context);
		try {
			Cursor cursor = db.query(TABLE_CONTACT, null, "activeUser=? AND contactId=?",
					new String[] { activeUser, contactId }, null, null, null);
			if (cursor.moveToFirst()) {
				contact = readContact(cursor);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return contact;
	}

	/**
	 * Stores the device under contact.activeUser. A device that account already has is not stored
	 * a second time: its row takes the new values instead.
	 */
	public static synchronized void insertContact(Context context, Contact contact) {
		SQLiteDatabase db = open(context);
		try {
			ContentValues values = contactValues(contact);
			int rows = db.update(TABLE_CONTACT, values, "activeUser=? AND contactId=?",
					new String[] { contact.activeUser, contact.contactId });
			if (rows == 0) {
				db.insert(TABLE_CONTACT, null, values);
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Writes name, password, type and unread count of the device (found by account and id).
	 */
	public static synchronized void updateContact(Context context, Contact contact) {
		SQLiteDatabase db = open(context);
		try {
			db.update(TABLE_CONTACT, contactValues(contact), "activeUser=? AND contactId=?",
					new String[] { contact.activeUser, contact.contactId });
		} finally {
			db.close();
		}
	}

	public static synchronized void deleteContactByActiveUserAndContactId(Context context, String activeUser,
			String contactId) {
		SQLiteDatabase db = open(context);
		try {
			db.delete(TABLE_CONTACT, "activeUser=? AND contactId=?", new String[] { activeUser, contactId });
		} finally {
			db.close();
		}
	}

	/**
	 * Stores the record and writes its new row id into record.id.
	 */
	public static synchronized void insertAlarmRecord(Context context, AlarmRecord record) {
		SQLiteDatabase db = open(context);
		try {
			ContentValues values = new ContentValues();
			values.put("deviceId", record.deviceId);
			values.put("activeUser", record.activeUser);
			values.put("imageName", record.imageName);
			values.put("alarmType", record.alarmType);
			values.put("alarmTime", record.alarmTime);
			values.put("state", record.state);
			values.put("\"group\"", record.group);
			values.put("item", record.item);
			record.id = (int) db.insert(TABLE_ALARM_RECORD, null, values);
		} finally {
			db.close();
		}
	}

	/**
	 * Sets the snapshot name of the record with record.id. Only imageName changes after a record is
	 * stored, so the read state kept in the database is left alone.
	 */
	public static synchronized void updateAlarmRecord(Context context, AlarmRecord record) {
		SQLiteDatabase db = open(context);
		try {
			ContentValues values = new ContentValues();
			values.put("imageName", record.imageName);
			db.update(TABLE_ALARM_RECORD, values, "id=?", new String[] { String.valueOf(record.id) });
		} finally {
			db.close();
		}
	}

	/**
	 * The device's records for this account, oldest first.
	 */
	public static synchronized List<AlarmRecord> findAlarmRecordByActiveUser(Context context, String activeUser,
			String deviceId) {
		List<AlarmRecord> list = new ArrayList<AlarmRecord>();
		SQLiteDatabase db = open(context);
		try {
			Cursor cursor = db.query(TABLE_ALARM_RECORD, null, "activeUser=? AND deviceId=?",
					new String[] { activeUser, deviceId }, null, null, "CAST(alarmTime AS INTEGER) ASC, id ASC");
			while (cursor.moveToNext()) {
				list.add(readAlarmRecord(cursor));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * The number of the device's unread (state 0) records.
	 */
	public static synchronized int getUnreadAlarmRecordCount(Context context, String activeUser, String deviceId) {
		int count = 0;
		SQLiteDatabase db = open(context);
		try {
			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_ALARM_RECORD
					+ " WHERE activeUser=? AND deviceId=? AND state=0", new String[] { activeUser, deviceId });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return count;
	}

	/**
	 * Marks all of the device's records as read (state 1).
	 */
	public static synchronized void clearUnreadAlarmRecordCount(Context context, String activeUser,
			String deviceId) {
		SQLiteDatabase db = open(context);
		try {
			ContentValues values = new ContentValues();
			values.put("state", 1);
			db.update(TABLE_ALARM_RECORD, values, "activeUser=? AND deviceId=? AND state=0",
					new String[] { activeUser, deviceId });
		} finally {
			db.close();
		}
	}

	/**
	 * Deletes all of the device's records for this account.
	 */
	public static synchronized void clearAlarmRecord(Context context, String activeUser, String deviceId) {
		SQLiteDatabase db = open(context);
		try {
			db.delete(TABLE_ALARM_RECORD, "activeUser=? AND deviceId=?", new String[] { activeUser, deviceId });
		} finally {
			db.close();
		}
	}
}
