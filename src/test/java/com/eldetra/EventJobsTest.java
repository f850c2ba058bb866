/*
 * Drives the alarm-record and screenshot screens end to end: each test starts MainActivity with
 * the wired device's id and password, opens EventActivity through the events helper, seeds data
 * directly (alarm rows through record, JPEG files through shot and picture), then acts through
 * views and dialogs and checks database rows, files on external storage and adapter counts.
 * Screenshot files are named device_millis.jpg in one shared directory, so the grid for one device
 * must leave another device's files alone. Sharing goes through the long-click action sheet and a
 * dialog whose buttons each hand the picture to one service, whose last shared path or bitmap is
 * reset before and read after.
 */
package com.eldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldetra.adapter.EventAdapter;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.AlarmRecord;
import com.eldetra.db.DataManager;
import com.eldetra.playback.PlaybackListActivity;
import com.eldetra.widget.TabView;
import com.eldetra.wxapi.WXEntryActivity;
import com.facebook.share.widget.ShareDialog;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Jobs 23-25: alarm records, screenshots and sharing them (EventActivity, device page button 3). */
public class EventJobsTest extends AppTest {
	/**
	 * The shot helper writes device_millis.jpg files here, and the grid and the clear action are
	 * both checked against the files in this folder.
	 */
	private final File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");

	/**
	 * Three records with types 1, 2 and 7 are inserted out of time order (now-3000, now-1000,
	 * now-2000), so newest first puts type 2 at row 0 and type 7 at row 1, which must show the
	 * motion and PIR labels.
	 */
	@Test
	public void alarmRecordsNewestFirstReadAndCleared() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		// Records are stored under the active user from AccountPersist, the same user and device
		// the later database checks query by.
		String user = AccountPersist.threeNum;
		long now = System.currentTimeMillis();
		record(user, 1, now - 3000);
		record(user, 2, now - 1000);
		record(user, 7, now - 2000);
		EventActivity events = events(main);
		RecyclerView list = (RecyclerView) events.findViewById(R.id.recyclerView);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals(string(R.string.alarm_type_motion), text(row(list, 0), R.id.text_type));
		assertEquals(string(R.string.alarm_type_pir), text(row(list, 1), R.id.text_type));
		// Only opening the screen happened since the inserts, so showing the list must leave no
		// unread record for this user and device.
		assertEquals(0, DataManager.getUnreadAlarmRecordCount(app, user, WIRED));

		// Clear asks first; only the positive button empties both the table for this user and
		// device and the adapter.
		click(events, R.id.clear);
		press(DialogAction.POSITIVE);
		assertTrue(DataManager.findAlarmRecordByActiveUser(app, user, WIRED).isEmpty());
		assertEquals(0, list.getAdapter().getItemCount());
	}

	@Test
	public void doorSnapshotShowsOnlyInItsOwnRow() throws Exception {
		// The door snapshot is decoded for a record that no longer sits at row 0 by the time the
		// queue runs, and that decode must not land on the newer record's icon.
		EventActivity events = events(main(WIRED + ":" + WIRED_PWD));
		RecyclerView list = (RecyclerView) events.findViewById(R.id.recyclerView);
		EventAdapter adapter = (EventAdapter) list.getAdapter();
		adapter.releaseImageQueue(); // the snapshot is decoded only once its row was reused, below
		// The path matches the imageName that record gives type 13, so only the door record has a
		// readable snapshot.
		picture(new File(Environment.getExternalStorageDirectory(), "AlyBell/pushImage/13.jpg"));
		long now = System.currentTimeMillis();
		record(AccountPersist.threeNum, 13, now - 1000);
		// The broadcast makes the open list reload from the database; row 0 is then the newest
		// record.
		app.sendBroadcast(new Intent("com.eldetra.REFRESH_ALARMING"));
		row(list, 0);
		record(AccountPersist.threeNum, 2, now);
		app.sendBroadcast(new Intent("com.eldetra.REFRESH_ALARMING"));
		row(list, 0);
		adapter.startImageQueue();
		// The cache is keyed by alarm time as a string, so String.valueOf(now - 1000) selects the
		// door record's entry; waiting for its bitmap means the decode has finished before the
		// icon is read.
		waitFor(() -> ((Map<?, PlaybackListActivity.QueueCache>) field(adapter, "mCaches")).get(String.valueOf(now - 1000)).getBitmap() != null);
		ImageView motion = row(list, 0).findViewById(R.id.image_type);
		// Row 0 now holds the type 2 record and must keep its resource icon instead of the bitmap
		// decoded for the record bound there before.
		assertEquals(R.drawable.ic_motion_alarm, shadowOf(motion.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void screenshotsGridViewerDeleteAndClear() throws Exception {
		// Two files belong to the wired device and one to the Wi-Fi device, so the grid counts 2
		// and the final clear must leave the third file in place.
		File older = shot(WIRED, 1000), newer = shot(WIRED, 2000), other = shot(WIFI, 3000);
		EventActivity events = events(main(WIRED + ":" + WIRED_PWD));
		RecyclerView grid = screenshotTab(events);
		assertEquals(2, grid.getAdapter().getItemCount());

		// Clicking the second cell opens the viewer on page 1 of the two pictures; paging to 0
		// must load that picture as well.
		row(grid, 1).findViewById(R.id.screenshotView).performClick();
		ScreenshotDetailActivity detail = follow(events, ScreenshotDetailActivity.class);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		idle();
		assertEquals(0, pager.getCurrentItem());
		assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());

		// Long-click shows an action sheet; its Delete row plus the confirmation removes one of
		// the two files.
		row(grid, 0).findViewById(R.id.screenshotView).performLongClick();
		idle();
		clickText(string(R.string.delete));
		press(DialogAction.POSITIVE);
		// Which file goes depends on the grid's order, so the check only requires that exactly one
		// of them is left.
		assertTrue(older.exists() != newer.exists());
		assertEquals(1, grid.getAdapter().getItemCount());

		click(events, R.id.clear);
		press(DialogAction.POSITIVE);
		assertFalse(older.exists() || newer.exists());
		assertTrue(other.exists());
		assertEquals(0, grid.getAdapter().getItemCount());
	}

	@Test
	public void shareScreenshotToEveryService() throws Exception {
		// Every service keeps the last path or bitmap handed to it; clearing them first means each
		// assertion sees only this test's shares.
		String path = shot(WIRED, 1000).getPath();
		WXAPIFactory.lastSharedImagePath = Tencent.lastSharedImagePath = WeiboShareSDK.lastSharedImagePath = null;
		ShareDialog.lastSharedBitmap = null;
		View shot = row(screenshotTab(events(main(WIRED + ":" + WIRED_PWD))), 0).findViewById(R.id.screenshotView);

		// image1 and image2 both reach the WeChat API and differ in scene, session then timeline;
		// the path is reset between them so the second check cannot pass on the first share.
		share(shot, R.id.image1);
		assertEquals(path, WXAPIFactory.lastSharedImagePath);
		assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.lastScene);
		WXAPIFactory.lastSharedImagePath = null;
		share(shot, R.id.image2);
		assertEquals(path, WXAPIFactory.lastSharedImagePath);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastScene);
		share(shot, R.id.image3);
		assertEquals(path, Tencent.lastSharedImagePath);
		share(shot, R.id.image6);
		assertEquals(path, WeiboShareSDK.lastSharedImagePath);

		// Without a package named com.facebook.katana the Facebook button only shows a toast; once
		// the package manager reports it installed, the same button hands a bitmap to ShareDialog.
		share(shot, R.id.image5);
		assertEquals("No install facebook app.", toast());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(app.getPackageManager()).installPackage(facebook);
		share(shot, R.id.image5);
		assertNotNull(ShareDialog.lastSharedBitmap);
	}

	/**
	 * The callback screen must finish both when started with a response's error extras and when
	 * started with a request flag.
	 */
	@Test
	public void wechatCallbackScreenClosesItself() {
		assertTrue(start(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)
				.putExtra("errCode", -2).putExtra("errStr", "cancelled")).isFinishing());
		assertTrue(start(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)
				.putExtra("isReq", true)).isFinishing());
	}

	/** The device page's button 3 of the only device. */
	private static EventActivity events(MainActivity main) throws Exception {
		// Button layout4 on the device page opens EventActivity, which follow returns.
		click(main, R.id.layout4);
		return follow(main, EventActivity.class);
	}

	/**
	 * The second tab holds the screenshot grid; waiting a second lets the tab switch and the grid
	 * fill before it is looked up.
	 */
	private RecyclerView screenshotTab(EventActivity events) {
		((TabView) events.findViewById(R.id.tabView)).getChildAt(1).performClick();
		idleFor(1000);
		return (RecyclerView) events.findViewById(R.id.recyclerViewScreenshot);
	}

	/**
	 * Share opens from the same long-click sheet as Delete; target is the id of one service button
	 * inside the share dialog's custom view.
	 */
	private void share(View shot, int target) {
		shot.performLongClick();
		idle();
		clickText(string(R.string.share));
		((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(target).performClick();
		idle();
	}

	/**
	 * Every record belongs to the wired device; alarmTime is millis as a string, the key the
	 * adapter's image cache uses in the door test.
	 */
	private void record(String user, int type, long time) {
		AlarmRecord record = new AlarmRecord();
		record.deviceId = WIRED;
		record.activeUser = user;
		record.alarmType = type;
		record.alarmTime = String.valueOf(time);
		record.imageName = type + ".jpg"; // a door alarm's (13) snapshot
		DataManager.insertAlarmRecord(app, record);
	}

	private File shot(String device, long ms) throws Exception {
		return picture(new File(dir, device + "_" + ms + ".jpg"));
	}

	/**
	 * Writes a real 8x8 JPEG so the app can decode it; parent folders are made first and the
	 * mkdirs result is ignored because they may already exist.
	 */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Clicks the view showing the text in the dialog shown last (an ActionSheet row). */
	private static void clickText(String text) {
		// The search starts at the decor view of the dialog shown last; the text doubles as the
		// assertion message when no view matches.
		View found = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertNotNull(text, found);
		found.performClick();
		idle();
	}

	/**
	 * Depth-first search returning the first TextView whose whole text equals text, or null when
	 * none does.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
