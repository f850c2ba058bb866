/*
 * Shows one contact's alarm records and screenshots in two tabs. The contact comes in as the
 * serialized "contact" extra, and its contactId, together with AccountPersist.threeNum, selects
 * the alarm records that EventAdapter lists. The unread alarm count is cleared on open, on resume
 * and on each refresh broadcast. Selecting tab 1 pushes InfoPage onto ClipLayout to reveal a
 * three-column screenshot grid, and selecting tab 0 pops it. Screenshots are the .jpg files in the
 * external-storage screenshot folder whose name starts with the contact's id. A receiver
 * registered in onCreate and unregistered in onDestroy refreshes the alarm list while the screen
 * is open.
 */
package com.eldetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldetra.adapter.EventAdapter;
import com.eldetra.adapter.ScreenshotAdapter;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.db.DataManager;
import com.eldetra.widget.ClipLayout;
import com.eldetra.widget.ClipPage;
import com.eldetra.widget.TabView;

import java.io.File;
import java.io.FileFilter;

public class EventActivity extends BaseActivity {
	TextView text_title;
	Button button_clear;
	RecyclerView recyclerView;
	GridLayoutManager mGridLayoutManager;
	EventAdapter mAdapter;
	/**
	 * Read from the intent before the layout is set; every alarm query and the screenshot filter
	 * use its contactId.
	 */
	Contact mContact;
	ClipLayout clipLayout;
	InfoPage mInfoPage;
	TabView tabView;

	ScreenshotAdapter screenshotAdapter;
	/**
	 * Holds an empty array when the folder is missing, and is set to null after the clear dialog
	 * deletes the files.
	 */
	File[] screenshotFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_event);
		regFilter();
	}

	@Override
	protected void initView() {
		text_title = (TextView) findViewById(R.id.text_title);
		button_clear = (Button) findViewById(R.id.clear);
		button_clear.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		mGridLayoutManager = new GridLayoutManager(mContext, 1);
		recyclerView.setLayoutManager(mGridLayoutManager);
		mAdapter = new EventAdapter(mContext);
		recyclerView.setAdapter(mAdapter);
		mAdapter.updateDatas(DataManager.findAlarmRecordByActiveUser(mContext, AccountPersist.threeNum,
				mContact.contactId));

		// Records are marked read as soon as they are listed, so the unread count for this contact
		// drops to zero on open.
		DataManager.clearUnreadAlarmRecordCount(mContext, AccountPersist.threeNum, mContact.contactId);

		tabView = (TabView) findViewById(R.id.tabView);
		tabView.setTabViewListener(new TabView.TabViewListener() {

			@Override
			public void onTabSelected(int index) {
				// Index 1 is the screenshot tab, the second one added.
				if (index == 1) {
					// Checking the stack size means the page is pushed only when nothing is on it
					// and popped only when something is, so selecting the same tab twice does
					// nothing.
					if (clipLayout.getPageStack().size() == 0) {
						// The reveal starts at the top of the tab bar, in the middle of its right
						// half; integer division truncates first, so a width of 1030 gives 1030/4
						// = 257, times 3 = 771.
						mInfoPage.setCx(tabView.getWidth() / 4 * 3);
						mInfoPage.setCy(0);
						clipLayout.pushClipPage(mInfoPage);
					}
				} else {
					if (clipLayout.getPageStack().size() > 0) {
						// The collapse heads to the middle of the left half, a quarter of the
						// width.
						mInfoPage.setCx(tabView.getWidth() / 4);
						mInfoPage.setCy(0);
						clipLayout.popClipPage();
					}

				}

			}
		});
		tabView.addTab(R.string.alarm_log);
		tabView.addTab(R.string.screenshot_log);

		// The list is loaded before InfoPage exists, so the page's adapter can read it when the
		// page first builds its view.
		loadScreenshotFiles();
		clipLayout = (ClipLayout) findViewById(R.id.clipLayout);
		mInfoPage = new InfoPage(mContext);
		// Paired with releaseImageQueue in onDestroy.
		mAdapter.startImageQueue();
	}

	public void updateScreenshotFiles() {
		loadScreenshotFiles();
		// The adapter exists only after InfoPage has built its view, so before the first switch to
		// the screenshot tab only the array is refreshed.
		if (screenshotAdapter != null) {
			screenshotAdapter.updateDatas(screenshotFiles);
		}
	}

	public void loadScreenshotFiles() {
		String dir = Environment.getExternalStorageDirectory().getPath() + "/screenshot";
		File file = new File(dir);
		FileFilter filter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// Both ids are compared as numbers, so "1024_a.jpg" and "01024_a.jpg" both match
				// contactId "1024". A non-numeric prefix throws NumberFormatException, which is
				// caught, so the file is rejected.
				if (pathname.getName().endsWith(".jpg")) {
					try {
						int deviceId = Integer.parseInt(getDeviceId(pathname));

						if (deviceId == Integer.parseInt(mContact.contactId)) {
							return true;
						}
					} catch (Exception ex) {

					}
				}
				return false;
			}
		};

		File[] datas = file.listFiles(filter);

		// listFiles returns null when the folder is missing or unreadable; the empty array lets
		// callers iterate without a null check.
		if (datas == null) {
			datas = new File[0];
		}
		this.screenshotFiles = datas;
	}

	// Screenshot file names start with the device id followed by '_'
	private String getDeviceId(File file) {
		String name = file.getName();
		// A name with no underscore comes back whole, so "1024.jpg" yields "1024.jpg", fails to
		// parse and is rejected.
		return name.split("_")[0];
	}

	/**
	 * Set only after registerReceiver returns, so onDestroy unregisters only a receiver that was
	 * registered.
	 */
	boolean isRegFilter;

	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldetra.REFRESH_ALARMING");
		mContext.registerReceiver(mReceiver, filter);
		isRegFilter = true;
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.eldetra.REFRESH_ALARMING")) {
				mAdapter.updateDatas(DataManager.findAlarmRecordByActiveUser(mContext, AccountPersist.threeNum,
						mContact.contactId));
				DataManager.clearUnreadAlarmRecordCount(mContext, AccountPersist.threeNum, mContact.contactId);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on resume, so records stored while the screen was hidden appear and
		// are marked read.
		mAdapter.updateDatas(DataManager.findAlarmRecordByActiveUser(mContext, AccountPersist.threeNum,
				mContact.contactId));
		DataManager.clearUnreadAlarmRecordCount(mContext, AccountPersist.threeNum, mContact.contactId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * ClipLayout builds this page through onCreateView, and that is where screenshotAdapter is
	 * created, which is why other code checks the adapter for null.
	 */
	class InfoPage extends ClipPage {
		RecyclerView recyclerViewScreenshot;

		public InfoPage(Context context) {
			super(context);
		}

		public void initView(View root) {
			recyclerViewScreenshot = (RecyclerView) root.findViewById(R.id.recyclerViewScreenshot);
			GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
			recyclerViewScreenshot.setLayoutManager(gridLayoutManager);
			screenshotAdapter = new ScreenshotAdapter(mContext);
			recyclerViewScreenshot.setAdapter(screenshotAdapter);
			screenshotAdapter.updateDatas(screenshotFiles);
		}

		private Handler mHandler = new Handler(Looper.getMainLooper());

		@Override
		public View onCreateView(Context context) {
			View root = LayoutInflater.from(mContext).inflate(R.layout.clip_layout_screenshot_log, null);
			initView(root);
			return root;
		}

		public void updateDatas() {
			screenshotAdapter.updateDatas(screenshotFiles);
		}

		@Override
		public void onClipPagePushEnd() {
		}

		@Override
		public void onClipPageDetached() {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			// Clear acts on the selected tab: tab 0 deletes the contact's alarm records and
			// reloads the list, and any other tab deletes the screenshot files.
			if (tabView.getSelectedIndex() == 0) {
				new MaterialDialog.Builder(mContext).limitIconToDefaultSize().title(R.string.delete_alarm_records)
						.content(R.string.confirm_clear).positiveText(R.string.sure).negativeText(R.string.cancel)
						.callback(new MaterialDialog.ButtonCallback() {

							@Override
							public void onPositive(MaterialDialog dialog) {
								DataManager.clearAlarmRecord(mContext, AccountPersist.threeNum, mContact.contactId);
								mAdapter.updateDatas(DataManager.findAlarmRecordByActiveUser(mContext,
										AccountPersist.threeNum, mContact.contactId));
							}

							@Override
							public void onNeutral(MaterialDialog dialog) {

							}

							@Override
							public void onNegative(MaterialDialog dialog) {

							}
						}).show();
			} else {
				new MaterialDialog.Builder(mContext).limitIconToDefaultSize().title(R.string.delete_screenshot_files)
						.content(R.string.confirm_clear).positiveText(R.string.sure).negativeText(R.string.cancel)
						.callback(new MaterialDialog.ButtonCallback() {

							@Override
							public void onPositive(MaterialDialog dialog) {
								// Each listed file is deleted, then the array is cleared and the
								// page's adapter is given the cleared value.
								if (screenshotFiles != null) {
									for (File f : screenshotFiles) {
										f.delete();
									}
									screenshotFiles = null;
									mInfoPage.updateDatas();
								}
							}

							@Override
							public void onNeutral(MaterialDialog dialog) {

							}

							@Override
							public void onNegative(MaterialDialog dialog) {

							}
						}).show();

			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			mContext.unregisterReceiver(mReceiver);
		}

		// Stops the image queue started in initView.
		mAdapter.releaseImageQueue();

	}
}
