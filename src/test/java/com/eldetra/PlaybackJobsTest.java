/*
 * Tests the recording list reached from the device page's button 0: remote recordings fetched from
 * the device by day range, a date search, paging, playing one, the reply codes that close or keep
 * the list, and local mp4 clips under AlyBell/record with their thumbnails. openList goes through
 * MainActivity and waits for the first answer, while listIntent starts the list directly with a
 * Contact for tests that need another device or password. Counts such as 1, 64 and 118 and the
 * 00:30 length are what the wired device answers with.
 */
package com.eldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.eldetra.db.Contact;
import com.eldetra.lib.wheel.WheelView;
import com.eldetra.p2p.P2PConnect;
import com.eldetra.p2p.SettingListener;
import com.eldetra.playback.PlaybackActivity;
import com.eldetra.playback.PlaybackAdapter;
import com.eldetra.playback.PlaybackListActivity;
import com.eldetra.widget.ClipLayout;
import com.eldetra.widget.TabView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 33-35: remote recordings by days, search and load more; playing one; local recordings. */
public class PlaybackJobsTest extends AppTest {

	/**
	 * The first tab covers the last day and shows one recording named after yesterday's date at
	 * 08:15:00.
	 */
	@Test
	public void remoteRecordingsByDaysSearchAndLoadMore() throws Exception {
		PlaybackListActivity list = openList(main(WIRED + ":" + WIRED_PWD));
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals(1, rows.getAdapter().getItemCount());
		assertEquals("disc1/" + new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()) + "_08:15:00.av",
				name(rows, 0));

		tab(list, R.id.tabView, 1); // three days: from midnight three days back, also early in a month
		Calendar from = Calendar.getInstance();
		from.add(Calendar.DAY_OF_MONTH, -3);
		// The start is built with Calendar, so three days back crosses a month start correctly and
		// must be midnight of that day.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(from.getTime()) + " 00:00",
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(((PlaybackAdapter) rows.getAdapter()).getStartTime()));

		// Tab 3 loads 64 rows first; scrolling to row 63 must fetch the next page, reaching 118.
		tab(list, R.id.tabView, 3);
		waitFor(() -> rows.getAdapter().getItemCount() == 64);
		rows.smoothScrollToPosition(63);
		waitFor(() -> rows.getAdapter().getItemCount() == 118);

		click(list, R.id.image_button_search);
		idleFor(1000);
		// One year forward gives a range the search refuses with a toast; two back gives a valid
		// one, which replaces the tabs with one tab labelled with a " - " range and reloads the
		// first 64 rows.
		turn(list, R.id.date_year1, 1);
		click(list, R.id.text_button_search);
		assertEquals(string(R.string.error_search_playback), toast());
		turn(list, R.id.date_year1, -2);
		click(list, R.id.text_button_search);
		TabView tabs = (TabView) list.findViewById(R.id.tabView);
		assertEquals(1, tabs.getTabSize());
		assertTrue(((TextView) tabs.getChildAt(0)).getText().toString().contains(" - "));
		waitFor(() -> rows.getAdapter().getItemCount() == 64);
	}

	@Test
	public void playRemoteRecordingAndLeave() throws Exception {
		MainActivity main = main(WIRED + ":" + WIRED_PWD);
		PlaybackListActivity list = openList(main);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
		// Clicking a row opens the player, which must reach 00:02 of 00:30 and show the playing
		// state.
		row(rows, 0).performClick();
		idleFor(1000);
		PlaybackActivity player = follow(list, PlaybackActivity.class);
		TextView time = (TextView) player.findViewById(R.id.text_time);
		waitFor(() -> time.getText().toString().equals("00:02 / 00:30"));
		assertEquals(string(R.string.playback_state_playing), text(player, R.id.text_state));

		// Counts seek broadcasts sent while leaving: the back button must finish the player, drop
		// the state to none and send no seek.
		AtomicInteger reports = new AtomicInteger();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reports.incrementAndGet();
			}
		}, new IntentFilter("com.eldetra.PLAYBACK_CHANGE_SEEK"));
		click(player, R.id.image_back_button);
		idleFor(3000);
		assertTrue(player.isFinishing());
		assertEquals(P2PConnect.P2P_STATE_NONE, P2PConnect.getState());
		assertEquals(0, reports.get());

		back(list); // the device refuses the next one; live view then starts from the pager
		// With a wrong stored password the next row click must start nothing; with the right one
		// restored, live view must still reach state 2 from the pager.
		setDevice(WIRED, "password", "000000");
		row(rows, 0).performClick();
		idleFor(1000);
		assertNull(shadowOf(list).peekNextStartedActivity());
		setDevice(WIRED, "password", WIRED_PWD);
		back(main);
		tap(main.findViewById(R.id.layout_p2p));
		idleFor(1200);
		waitFor(() -> P2PConnect.getState() == 2);
	}

	@Test
	public void localRecordingsListOpenDelete() throws Exception {
		// where the list looks, and where the live view records
		File dir = new File(Environment.getExternalStorageDirectory(), "AlyBell/record");
		dir.mkdirs();
		// One hour old; a Wi-Fi clip with the same time is added so a count of 1 shows the list
		// keeps only this device's files.
		long ms = System.currentTimeMillis() - 3600000;
		File clip = new File(dir, WIRED + "_" + ms + ".mp4");
		assertTrue(clip.createNewFile());
		assertTrue(new File(dir, WIFI + "_" + ms + ".mp4").createNewFile());
		PlaybackListActivity list = openList(main(WIRED + ":" + WIRED_PWD));
		tab(list, R.id.tabViewTop, 1);
		ClipLayout inner = (ClipLayout) list.findViewById(R.id.clipLayoutInner);
		// The local list is the last child of the inner clip layout.
		RecyclerView local = (RecyclerView) inner.getChildAt(inner.getChildCount() - 1).findViewById(R.id.recyclerView);
		assertEquals(1, local.getAdapter().getItemCount());
		View row = row(local, 0);
		// The row's time comes from the millis in the file name, shown to the minute.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms)), text(row, R.id.textTime));

		// Clicking the picture must open an external viewer: ACTION_VIEW, type video/mp4 and the
		// clip's path.
		row.findViewById(R.id.imageView).performClick();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());
		assertEquals(clip.getPath(), view.getData().getPath());

		// Long-click plus confirmation deletes the file and its row.
		row.findViewById(R.id.imageView).performLongClick();
		idle();
		press(DialogAction.POSITIVE);
		assertFalse(clip.exists());
		assertEquals(0, local.getAdapter().getItemCount());
	}

	/** Each local record shows its own clip's picture, also after one before it was deleted. */
	@Test
	public void localRecordThumbnailsFollowTheirClips() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "AlyBell/record");
		dir.mkdirs();
		Map<File, Bitmap> frames = new HashMap<>();
		for (int i = 1; i <= 3; i++) {
			// Three clips one, two and three hours old.
			File clip = new File(dir, WIRED + "_" + (System.currentTimeMillis() - i * 3600000L) + ".mp4");
			assertTrue(clip.createNewFile());
			// the clip's middle frame, as the device's media retriever reads it
			ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "8");
			ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "8");
			ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
			frames.put(clip, Bitmap.createBitmap(i, 8, Bitmap.Config.ARGB_8888)); // told apart by their widths
			// 500000 µs is the middle of a 1000 ms duration: 1000 / 2 = 500 ms.
			ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 500000, frames.get(clip));
		}
		PlaybackListActivity list = openList(main(WIRED + ":" + WIRED_PWD));
		tab(list, R.id.tabViewTop, 1);
		ClipLayout inner = (ClipLayout) list.findViewById(R.id.clipLayoutInner);
		RecyclerView local = (RecyclerView) inner.getChildAt(inner.getChildCount() - 1).findViewById(R.id.recyclerView);
		waitFor(() -> showsItsOwnClip(local, frames));
		// Deleting row 0 shifts the others up; their pictures must move with their clips and not
		// stay at their old positions.
		row(local, 0).findViewById(R.id.imageView).performLongClick();
		idle();
		press(DialogAction.POSITIVE);
		assertEquals(2, local.getAdapter().getItemCount());
		waitFor(() -> showsItsOwnClip(local, frames));
	}

	/**
	 * Reads the adapter's File[] mDatas by reflection and requires each row's bitmap width to
	 * equal its own clip's frame width; a missing bitmap returns false so waitFor tries again.
	 */
	private static boolean showsItsOwnClip(RecyclerView local, Map<File, Bitmap> frames) throws Exception {
		File[] clips = (File[]) field(local.getAdapter(), "mDatas");
		for (int i = 0; i < clips.length; i++) {
			Drawable shown = ((ImageView) row(local, i).findViewById(R.id.imageView)).getDrawable();
			Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
			if (bitmap == null || bitmap.getWidth() != frames.get(clips[i]).getWidth()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void replyCodesOfTheRecordList() throws Exception {
		loggedIn(WIRED + ":" + WIRED_PWD);
		// Password 999999 must close the list with the device-password toast.
		PlaybackListActivity list = start(PlaybackListActivity.class, listIntent(WIRED, "999999"));
		idleFor(500);
		assertTrue(list.isFinishing());
		assertEquals(string(R.string.error_device_pwd), toast());

		list = start(PlaybackListActivity.class, listIntent(WIRED, WIRED_PWD));
		// Reply 9996 closes the list with the permissions toast, while 9998 below keeps it open
		// with the network toast and hides the progress view.
		new SettingListener().vRetAck("ACK_RET_GET_PLAYBACK_FILES", WIRED, 9996);
		idle();
		assertTrue(list.isFinishing());
		assertEquals(string(R.string.insufficient_permissions), toast());

		list = start(PlaybackListActivity.class, listIntent(WIRED, WIRED_PWD));
		new SettingListener().vRetAck("ACK_RET_GET_PLAYBACK_FILES", WIRED, 9998);
		idle();
		assertFalse(list.isFinishing());
		assertEquals(string(R.string.error_net_invalid), toast());
		assertEquals(View.GONE, list.findViewById(R.id.progressView).getVisibility());
	}

	@Test
	public void emptyRecordListShowsNoRecord() throws Exception {
		loggedIn(WIFI + ":" + WIFI_PWD);
		PlaybackListActivity list = start(PlaybackListActivity.class, listIntent(WIFI, WIFI_PWD));
		click(list, R.id.image_button_search);
		idleFor(1000);
		// Both year wheels one back give a range with no recordings on the Wi-Fi device, so the
		// empty layout shows and the list is empty.
		turn(list, R.id.date_year1, -1);
		turn(list, R.id.date_year2, -1);
		click(list, R.id.text_button_search);
		idleFor(500);
		assertEquals(View.VISIBLE, list.findViewById(R.id.layout_empty_device).getVisibility());
		assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
	}

	/** The wired camera's device page, button 0, after its first answer (the last day). */
	private PlaybackListActivity openList(MainActivity main) throws Exception {
		click(main, R.id.layout1);
		// covered by the list, the device pager stops and leaves the sessions to it
		PlaybackListActivity list = follow(main, PlaybackListActivity.class);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
		// The first answer has arrived once the list becomes visible.
		waitFor(() -> rows.getVisibility() == View.VISIBLE);
		return list;
	}

	/** The intent MainActivity builds for the device page's button 0. */
	private Intent listIntent(String id, String pwd) {
		// The contact carries id, name and password, the fields the list reads to reach the
		// device.
		Contact contact = new Contact();
		contact.contactId = id;
		contact.contactName = "Door " + id;
		contact.contactPassword = pwd;
		return new Intent(app, PlaybackListActivity.class).putExtra("contact", contact);
	}

	private static void tab(PlaybackListActivity list, int tabView, int index) {
		((ViewGroup) list.findViewById(tabView)).getChildAt(index).performClick();
		// A second for the tab switch and the load it starts.
		idleFor(1000);
	}

	/** Turns a wheel of the search page as a finger does. */
	private static void turn(PlaybackListActivity list, int wheel, int items) {
		((WheelView) list.findViewById(wheel)).scroll(items, 0);
		// Half a second for the wheel to settle on its new item.
		idleFor(500);
	}

	private static String name(RecyclerView list, int position) {
		// The file name shown in the row's text_name view.
		return text(row(list, position), R.id.text_name);
	}
}
