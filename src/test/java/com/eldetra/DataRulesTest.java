/*
 * Checks DataManager's storage rules directly, with no screens: a contact is kept once per active
 * user and device id, inserted alarm records get their new ids, unread counts are kept per user
 * and device, and an updated record keeps its place in the list. The helpers insert rows for WIRED
 * under the user given.
 */
package com.eldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.eldetra.db.AlarmRecord;
import com.eldetra.db.Contact;
import com.eldetra.db.DataManager;

import org.junit.Test;

import java.util.List;

/** The database rules the device and alarm jobs rest on (jobs 9, 22, 23). */
public class DataRulesTest extends AppTest {

	@Test
	public void contactsOncePerUserRecordIdsAndUnreadCount() {
		// Inserting WIRED twice for one user replaces the row, so one contact with the later name
		// remains, while the other user keeps a row of his own.
		contact("3000001", "first");
		contact("3000001", "renamed");
		contact("3000002", "other user's");
		List<Contact> mine = DataManager.findContactByActiveUser(app, "3000001");
		assertEquals(1, mine.size());
		assertEquals("renamed", mine.get(0).contactName);
		assertEquals(1, DataManager.findContactByActiveUser(app, "3000002").size());

		// insertAlarmRecord writes the new row id back into the record passed in, so first and
		// second carry positive, distinct ids.
		AlarmRecord first = record("3000001"), second = record("3000001");
		record("3000002");
		assertTrue(first.id > 0);
		assertNotEquals(first.id, second.id);
		assertEquals(2, DataManager.getUnreadAlarmRecordCount(app, "3000001", WIRED));
		// Clearing is per user: 3000001 goes from 2 to 0 while 3000002 keeps its 1.
		DataManager.clearUnreadAlarmRecordCount(app, "3000001", WIRED);
		assertEquals(0, DataManager.getUnreadAlarmRecordCount(app, "3000001", WIRED));
		assertEquals(1, DataManager.getUnreadAlarmRecordCount(app, "3000002", WIRED));

		// A pushed picture arriving later names the record by its id and leaves it read.
		second.imageName = "pushed.jpg";
		DataManager.updateAlarmRecord(app, second);
		// The list follows insertion order, so index 1 is second, now carrying the pushed picture,
		// while first still has none.jpg.
		List<AlarmRecord> records = DataManager.findAlarmRecordByActiveUser(app, "3000001", WIRED);
		assertEquals(2, records.size());
		assertEquals("none.jpg", records.get(0).imageName);
		assertEquals("pushed.jpg", records.get(1).imageName);
		assertEquals(0, DataManager.getUnreadAlarmRecordCount(app, "3000001", WIRED));
	}

	private void contact(String user, String name) {
		Contact contact = new Contact();
		contact.activeUser = user;
		contact.contactId = WIRED;
		contact.contactName = name;
		DataManager.insertContact(app, contact);
	}

	private AlarmRecord record(String user) {
		AlarmRecord record = new AlarmRecord();
		record.activeUser = user;
		record.deviceId = WIRED;
		record.imageName = "none.jpg";
		record.alarmTime = String.valueOf(System.currentTimeMillis());
		DataManager.insertAlarmRecord(app, record);
		return record;
	}
}
