/*
 * Lists a device's recorded files and the phone's local .mp4 recordings, and starts remote
 * playback of a chosen file. Remote lists are requested through P2PHandler for a time range,
 * either a preset tab or a custom range picked on wheel dials. Results arrive as broadcasts, which
 * the receiver appends to PlaybackAdapter when a load-more is pending, or uses to replace the list
 * when clearFlag marks a fresh search. Tapping a file opens a call, and the P2P_READY broadcast
 * then launches PlaybackActivity with the file list and index. Local thumbnails come from worker
 * threads that take requests from a shared queue and post bitmaps back to the main thread, while
 * mCaches keeps one request per file.
 */
package com.eldetra.playback;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;
import com.eldetra.global.App;
import com.eldetra.lib.wheel.AbstractWheelAdapter;
import com.eldetra.lib.wheel.OnWheelScrollListener;
import com.eldetra.lib.wheel.WheelView;
import com.eldetra.p2p.P2PConnect;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;
import com.eldetra.widget.ClipLayout;
import com.eldetra.widget.ClipPage;
import com.eldetra.widget.ProgressWheel;
import com.eldetra.widget.TabView;

import java.io.File;
import java.io.FileFilter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.regex.Pattern;

/**
 * onCreate and onStart register the receiver and onStop unregisters it, so the playback broadcasts
 * below are handled only between those callbacks.
 */
public class PlaybackListActivity extends BaseActivity {
	public final static String TAG = "PlaybackListActivity";

	/**
	 * Records whether receiver is registered, so onCreate and onStart never register it twice and
	 * onStop only unregisters a registered one.
	 */
	boolean isRegFilter;

	// View
	RecyclerView recyclerView;
	ClipLayout clipLayout;
	ClipLayout clipLayoutInner;
	/**
	 * Main-thread handler; QueueThread workers post finished thumbnails through it because the
	 * ImageViews may only be changed on the UI thread.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper());
	LocalPage mLocalPage;
	ImageView image_button_search;
	RelativeLayout layout_empty_device;
	RelativeLayout layout_more;
	TabView tabView;
	ProgressWheel progressView;
	TabView tabViewTop;
	TextView text_title;
	ImageButton image_date;
	/**
	 * Set by each new search and read by the next file-list broadcast, which then clears the
	 * adapter before adding the results instead of appending them.
	 */
	boolean clearFlag;
	LinearLayoutManager mLinearLayoutManager;

	// Adapter
	PlaybackAdapter mAdapter;

	// Data
	Contact mContact;

	/**
	 * Progress dialog shown while a playback call is set up; P2P_READY and P2P_REJECT dismiss it
	 * and set it to null.
	 */
	MaterialDialog mDialog;

	InfoPage mInfoPage;

	/**
	 * Index of the tapped file, sent to PlaybackActivity as currentFile; being static, it is
	 * shared by every instance of this activity.
	 */
	public static int currentFile = 0;

	/**
	 * Snapshot of the adapter's file names taken on item click and passed on as the playback list.
	 */
	ArrayList<String> list = new ArrayList<String>();

	/**
	 * Refreshes the start-time label once any of the five start wheels stops, not on every step of
	 * a scroll.
	 */
	OnWheelScrollListener startTimeScrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {

		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			mInfoPage.updateStartTimeText();
		}
	};

	/**
	 * Same as the start listener, for the five end wheels and the end label.
	 */
	OnWheelScrollListener endTimeScrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {

		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			mInfoPage.updateEndTimeText();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every request below reads mContact's id and password, so the launching intent must carry
		// a Contact under "contact".
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_playback_list);
		regFilter();
		// Initial query covers the last day; it touches mAdapter and layout_more, so initView must
		// already have set them.
		searchByTime(1);

		// Starts one more thumbnail worker than getNumCores reports, e.g. 4 cores give 5 threads,
		// each blocking in mQueue.take until LocalPage enqueues work.
		for (int i = 0; i < getNumCores() + 1; i++) {
			Thread thread = new QueueThread();
			thread.start();
			mQueueThreads.add(thread);
		}
	}

	@Override
	protected void initView() {
		text_title = (TextView) findViewById(R.id.text_title);
		text_title.setText(new StringBuilder(mContext.getResources().getString(
				R.string.playback)).append("-").append(mContact.contactName)
				.toString());
		progressView = (ProgressWheel) findViewById(R.id.progressView);
		image_button_search = (ImageView) findViewById(R.id.image_button_search);
		image_button_search.setOnClickListener(this);
		clipLayout = (ClipLayout) findViewById(R.id.clipLayout);
		clipLayoutInner = (ClipLayout) findViewById(R.id.clipLayoutInner);
		layout_empty_device = (RelativeLayout) findViewById(R.id.layout_empty_device);
		layout_more = (RelativeLayout) findViewById(R.id.layout_more);
		image_date = (ImageButton) findViewById(R.id.image_date);
		image_date.setOnClickListener(this);
		mLocalPage = new LocalPage(mContext);

		tabViewTop = (TabView) findViewById(R.id.tabViewTop);
		tabViewTop.setLineEnable(false);
		// Top tabs switch between remote records (index 0) and the local recordings page pushed
		// onto clipLayoutInner (index 1); the search button only applies to remote records.
		tabViewTop.setTabViewListener(new TabView.TabViewListener() {
			@Override
			public void onTabSelected(int index) {
				switch (index) {
				case 0: {
					// Pops only while the local page is on the stack, and re-enables the search
					// button that tab 1 faded out.
					if (clipLayoutInner.getPageStack().size() > 0) {
						ObjectAnimator
								.ofFloat(image_button_search, "alpha", 0f, 1f)
								.setDuration(500).start();
						image_button_search.setEnabled(true);
						// setCx gets the center of the left half of the two-tab bar, e.g. width
						// 800 gives 200.
						mLocalPage
								.setCx(tabViewTop.getWidth() / 4);
						mLocalPage.setCy(0);
						clipLayoutInner.popClipPage();
					}
					break;
				}
				case 1: {
					// Pushes only when the stack is empty, so a second tap never stacks the page
					// twice; cx is the right tab's center, e.g. width 800 gives 800 / 4 * 3 = 600.
					if (clipLayoutInner.getPageStack().size() <= 0) {
						ObjectAnimator
								.ofFloat(image_button_search, "alpha", 1f, 0f)
								.setDuration(500).start();
						image_button_search.setEnabled(false);
						mLocalPage
								.setCx(tabViewTop.getWidth() / 4 * 3);
						mLocalPage.setCy(0);
						clipLayoutInner.pushClipPage(mLocalPage);
					}
					break;
				}
				default:
					break;
				}
			}
		});
		tabViewTop.addTab(R.string.remotion_record);
		tabViewTop.addTab(R.string.local_record);

		tabView = (TabView) findViewById(R.id.tabView);
		tabView.setTabViewListener(new TabView.TabViewListener() {
			@Override
			public void onTabSelected(int index) {
				// With one tab the bar holds a custom range from InfoPage, so selecting it sends
				// no query; otherwise the index picks 1, 3, 30 or 90 days back.
				if (tabView.getTabSize() != 1) {
					layout_empty_device.setVisibility(View.GONE);
					progressView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
					switch (index) {
					case 0: {
						searchByTime(1);
						break;
					}
					case 1: {
						searchByTime(3);
						break;
					}
					case 2: {
						searchByTime(30);
						break;
					}
					case 3: {
						searchByTime(90);
						break;
					}
					default:
						break;
					}
				}
			}
		});
		tabView.addTab(R.string.recent_one);
		tabView.addTab(R.string.recent_two);
		tabView.addTab(R.string.recent_three);
		tabView.addTab(R.string.recent_four);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Pages in more files only when scrolling settles with the last row fully visible;
				// loadMore itself ignores calls while a page is still pending.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					int lastVisiblePosition = mLinearLayoutManager
							.findLastCompletelyVisibleItemPosition();
					int totalItemCount = mLinearLayoutManager.getItemCount();

					if (lastVisiblePosition == (totalItemCount - 1)) {
						loadMore();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		mAdapter = new PlaybackAdapter(mContext);
		recyclerView.setAdapter(mAdapter);
		mLinearLayoutManager = new LinearLayoutManager(mContext);
		mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(mLinearLayoutManager);

		mInfoPage = new InfoPage(mContext);

		mAdapter.setOnItemClickListener(new PlaybackAdapter.OnItemClickListener() {
			@Override
			public void onClick(int position, String fileName) {
				// Blocks the list until the call is accepted, ready or rejected; tapping outside
				// does not close it.
				mDialog = new MaterialDialog.Builder(mContext)
						.title(R.string.loading)
						.content(R.string.wait)
						.progress(true, 0)
						.progressIndeterminateStyle(false)
						.show();
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {

					}
				});
				// Backing out of the dialog rejects the pending call.
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						P2PHandler.getInstance().reject();
					}
				});
				// Saved before connecting because P2P_READY, which launches PlaybackActivity,
				// arrives later through the receiver and reads these fields.
				currentFile = position;
				list = (ArrayList<String>) mAdapter.getList();
				// Marks a call in progress for this contact before the connection request is sent.
				P2PConnect.setState(P2PConnect.P2P_STATE_CALLING);
				P2PConnect.setCurrent_call_id(mContact.contactId);
				P2PHandler.getInstance().playbackConnect(mContact.getVisitorID(), mContact.contactPassword, fileName, position);
			}
		});
	}

	public void regFilter() {
		// Listens for the file list and its ack, the three call-progress actions, and screen-off,
		// though the receiver has no branch for screen-off.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldetra.ACK_RET_GET_PLAYBACK_FILES");
		filter.addAction("com.eldetra.RET_GET_PLAYBACK_FILES");
		filter.addAction("com.eldetra.P2P_ACCEPT");
		filter.addAction("com.eldetra.P2P_READY");
		filter.addAction("com.eldetra.P2P_REJECT");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(receiver, filter);
		isRegFilter = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_button_search: {
			// Four tabs mean the presets are shown, so the button toggles the InfoPage sheet and
			// swaps its icon; fewer tabs mean a custom range is active, and the button pops any
			// page and restores the presets through switchSearchMode.
			if (tabView.getTabSize() >= 4) {
				if (clipLayout.getPageStack().size() > 0) {
					clipLayout.popClipPage();
					image_button_search.setImageResource(R.drawable.ic_search);
				}else{
					mInfoPage.setCx(clipLayout.getWidth() / 2);
					mInfoPage.setCy(clipLayout.getHeight() / 2);
					clipLayout.pushClipPage(mInfoPage);
					image_button_search.setImageResource(R.drawable.ic_tabs);
				}
			} else {
				if (clipLayout.getPageStack().size() > 0) {
					clipLayout.popClipPage();
					image_button_search.setImageResource(R.drawable.ic_search);
					switchSearchMode();
				} else {
					switchSearchMode();
					image_button_search.setImageResource(R.drawable.ic_search);
				}
			}
			break;
		}
		case R.id.image_date: {
			// Centers the sheet on the date button, shifted down by the top tab bar's height.
			mInfoPage.setCx(image_date.getLeft()
					+ image_date.getMeasuredWidth() / 2);
			mInfoPage.setCy(image_date.getTop()
					+ image_date.getMeasuredHeight() / 2
					+ tabViewTop.getHeight());
			clipLayout.pushClipPage(mInfoPage);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The flag is cleared first so a later onStart registers again.
		if (isRegFilter) {
			isRegFilter = false;
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!isRegFilter)
			regFilter();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.eldetra.RET_GET_PLAYBACK_FILES")) {
				// Copies the names into a list for the adapter.
				String[] namelist = (String[]) intent
						.getCharSequenceArrayExtra("recordList");
				ArrayList<String> datas = new ArrayList<String>();
				for (String name : namelist)
					datas.add(name);
				// A pending load-more appends the page and leaves the spinner and list visibility
				// as they are.
				if (isLoadMoreData) {
					cancelLoadMore();
					mAdapter.addData(datas);
					return;
				}
				// A fresh search replaces the old rows; the empty-state view appears only when
				// that first reply holds no names.
				if (clearFlag) {
					clearFlag = false;
					mAdapter.clearData();
					if (datas.size() == 0) {
						layout_empty_device.setVisibility(View.VISIBLE);
					}
				}
				mAdapter.addData(datas);
				progressView.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			} else if (intent.getAction().equals(
					"com.eldetra.ACK_RET_GET_PLAYBACK_FILES")) {
				// Result 9999 closes the screen with the device password error, 9996 with the
				// insufficient permissions message, and 9998 shows the network error; any other
				// value, including the default -1 when the extra is absent, is ignored.
				int err = intent.getIntExtra("result", -1);
				if (err == 9999) {
					finish();
					T.showShort(mContext, R.string.error_device_pwd);
				} else if (err == 9998) {
					// During a fresh search the list and spinner are hidden; otherwise the failure
					// belongs to a load-more, which is cancelled so a later scroll can request the
					// page again.
					if (clearFlag) {
						mAdapter.clearData();
						progressView.setVisibility(View.GONE);
						recyclerView.setVisibility(View.GONE);
					} else {
						cancelLoadMore();
					}
					T.showShort(mContext, R.string.error_net_invalid);
				}else if(err == 9996){
					finish();
					T.showShort(mContext, R.string.insufficient_permissions);
				}
			} else if (intent.getAction().equals("com.eldetra.P2P_ACCEPT")) {
				// Call accepted: starts the stream, passing 2, the same value later sent to
				// PlaybackActivity as its type extra.
				P2PHandler.getInstance().openAudioAndStartPlaying(2);
			} else if (intent.getAction().equals(
					"com.eldetra.P2P_READY")) {
				// NEW_TASK flag is set on the intent; the list and index saved at item click go
				// along as extras.
				Intent intentCall = new Intent();
				intentCall.setClass(mContext, PlaybackActivity.class);
				intentCall.putExtra("type", 2);
				intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentCall.putStringArrayListExtra("playbacklist", list);
				intentCall.putExtra("currentFile", currentFile);
				startActivity(intentCall);

				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			} else if (intent.getAction().equals(
					"com.eldetra.P2P_REJECT")) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				// Rejects the call and resets the P2P state so another file can be tapped.
				P2PHandler.getInstance().reject();
				P2PConnect.setState(P2PConnect.P2P_STATE_NONE);
			}
		}
	};

	/**
	 * Recycles every cached thumbnail and empties the map; an entry whose bitmap is still null
	 * throws on recycle, and the empty catch skips it.
	 */
	private void clearCache() {
		for (File key : mCaches.keySet()) {
			QueueCache cache = mCaches.get(key);
			try {
				cache.getBitmap().recycle();
			} catch (Exception e) {
			}
		}
		mCaches.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Bitmaps are recycled on a separate thread after the activity is destroyed.
		new Thread() {
			public void run() {
				clearCache();
			};
		}.start();

		// A worker blocked in take throws InterruptedException and leaves its loop; one busy
		// decoding keeps the interrupt flag, so its next take throws.
		for (Thread thread : mQueueThreads) {
			thread.interrupt();
		}
	}

	/**
	 * Custom-range search from InfoPage: sets clearFlag and drops any pending load-more so the
	 * reply replaces the list, and stores startDate in the adapter, which loadMore reuses as the
	 * lower bound.
	 */
	public void searchByTime(Date startDate, Date endDate) {
		clearFlag = true;
		cancelLoadMore();
		mAdapter.setStartTime(startDate);
		P2PHandler.getInstance().getRecordFiles(mContact.getVisitorID(),
				mContact.contactPassword, startDate, endDate);
	}

	/**
	 * Preset search going back time days from now; time is 1, 3, 30 or 90 from the tabs.
	 */
	public void searchByTime(int time) {
		// Without a password no query can be sent, so the screen closes with the password error.
		if (mContact.contactPassword == null
				|| mContact.contactPassword.equals("")) {
			finish();
			T.showShort(mContext, R.string.error_device_pwd);
			return;
		}
		cancelLoadMore();
		clearFlag = true;
		// sdf supplies only the year text here and later parses the built start string; hour and
		// minute are read but unused, as the start is always midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date endDate = new Date(System.currentTimeMillis());

		String year = sdf.format(endDate).substring(0, 4);
		int day = endDate.getDate();
		int month = endDate.getMonth() + 1;
		@SuppressWarnings("unused")
		int hour = endDate.getHours();
		@SuppressWarnings("unused")
		int minute = endDate.getMinutes();

		// Whole months come from time / 30 and leftover days from time % 30: 1 and 3 move the day
		// back 1 or 3, 30 moves the month back one with the same day, and 90 moves it back three.
		month -= (time / 30);
		// A day below 1 falls back into the month before when parsed (day 0 is its last day).
		day = day - (time % 30);

		// The start string is not zero-padded, e.g. month 5 and day 12 give -5-12 0:0, which
		// parsing accepts; a ParseException only prints its trace, and then no query is sent.
		String starttime = new StringBuilder(year).append("-").append(month)
				.append("-").append(day).append(" ").append(0).append(":")
				.append(0).toString();
		try {
			Date startDate = sdf.parse(starttime);
			mAdapter.setStartTime(startDate);
			P2PHandler.getInstance().getRecordFiles(mContact.getVisitorID(),
					mContact.contactPassword, startDate, endDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the four preset tabs and hides the date button, which InfoPage shows only while a
	 * custom range is active.
	 */
	public void switchSearchMode() {
		tabView.clearTab();
		tabView.addTab(R.string.recent_one);
		tabView.addTab(R.string.recent_two);
		tabView.addTab(R.string.recent_three);
		tabView.addTab(R.string.recent_four);
		image_date.setVisibility(View.GONE);
	}

	/**
	 * Search sheet with two rows of five wheels (year, month, day, hour, minute) for start and
	 * end; each stop refreshes a label, and its button parses both labels back into dates to run a
	 * custom-range query.
	 */
	class InfoPage extends ClipPage {
		WheelView date_year1;
		WheelView date_month1;
		WheelView date_day1;
		WheelView date_hour1;
		WheelView date_minute1;
		WheelView date_year2;
		WheelView date_month2;
		WheelView date_day2;
		WheelView date_hour2;
		WheelView date_minute2;

		TextView text_start;
		TextView text_end;
		TextView text_button_search;

		public InfoPage(Context context) {
			super(context);
		}

		@Override
		public View onCreateView(Context context) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.clip_layout_playback_search, null);
			initView(view);
			initWheel(view);
			return view;
		}

		public void initView(View view) {
			text_button_search = (TextView) view
					.findViewById(R.id.text_button_search);
			text_start = (TextView) view.findViewById(R.id.text_start);
			text_end = (TextView) view.findViewById(R.id.text_end);
			text_button_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Both labels are written by the update methods in this same pattern, so
					// parsing them normally succeeds.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					try {
						Date start = sdf.parse(text_start.getText().toString());
						Date end = sdf.parse(text_end.getText().toString());
						// Equal start and end pass; only a start after the end is refused.
						if (start.after(end)) {
							T.showShort(mContext,
									R.string.error_search_playback);
							return;
						}
						// Replaces the preset tabs with one tab showing the range, which makes the
						// tab listener ignore selections and the search button restore the
						// presets.
						tabView.clearTab();
						tabView.addTab(new StringBuilder(sdf.format(start))
								.append(" - ").append(sdf.format(end))
								.toString());
						clipLayout.popClipPage();
						layout_empty_device.setVisibility(View.GONE);
						image_date.setVisibility(View.VISIBLE);
						progressView.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.GONE);
						searchByTime(start, end);

					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			});
		}

		public void initWheel(View view) {
			// A wheel's index is its value minus its adapter's start, so the current year sits at
			// curYear - 2010 and month and day at value - 1; both rows start at the current time.
			Calendar calendar = Calendar.getInstance();

			int curYear = calendar.get(Calendar.YEAR);
			date_year1 = (WheelView) view.findViewById(R.id.date_year1);
			// Years 2010 to 2036 give 27 items, and cyclic wheels wrap from the last item back to
			// the first.
			date_year1.setViewAdapter(new DateAdapter(mContext, 2010, 2036));
			date_year1.setCurrentItem(curYear - 2010);
			date_year1.addScrollingListener(startTimeScrollListener);
			date_year1.setCyclic(true);

			int curMonth = calendar.get(Calendar.MONTH) + 1;
			date_month1 = (WheelView) view.findViewById(R.id.date_month1);
			date_month1.setViewAdapter(new DateAdapter(mContext, 1, 12));
			date_month1.setCurrentItem(curMonth - 1);
			date_month1.addScrollingListener(startTimeScrollListener);
			date_month1.setCyclic(true);

			int curDay = calendar.get(Calendar.DAY_OF_MONTH);
			date_day1 = (WheelView) view.findViewById(R.id.date_day1);
			// Days run 1 to 31 for every month; SimpleDateFormat is lenient by default, so day 31
			// in a 30-day month parses as the first of the next month.
			date_day1.setViewAdapter(new DateAdapter(mContext, 1, 31));
			date_day1.setCurrentItem(curDay - 1);
			date_day1.addScrollingListener(startTimeScrollListener);
			date_day1.setCyclic(true);

			int curHour = calendar.get(Calendar.HOUR_OF_DAY);
			date_hour1 = (WheelView) view.findViewById(R.id.date_hour1);
			date_hour1.setViewAdapter(new DateAdapter(mContext, 0, 23));
			date_hour1.setCurrentItem(curHour);
			date_hour1.addScrollingListener(startTimeScrollListener);
			date_hour1.setCyclic(true);

			int curMinute = calendar.get(Calendar.MINUTE);
			date_minute1 = (WheelView) view.findViewById(R.id.date_minute1);
			date_minute1.setViewAdapter(new DateAdapter(mContext, 0, 59));
			date_minute1.setCurrentItem(curMinute);
			date_minute1.addScrollingListener(startTimeScrollListener);
			date_minute1.setCyclic(true);

			// 选择结束时间
			date_year2 = (WheelView) view.findViewById(R.id.date_year2);
			date_year2.setViewAdapter(new DateAdapter(mContext, 2010, 2036));
			date_year2.setCurrentItem(curYear - 2010);
			date_year2.addScrollingListener(endTimeScrollListener);
			date_year2.setCyclic(true);

			date_month2 = (WheelView) view.findViewById(R.id.date_month2);
			date_month2.setViewAdapter(new DateAdapter(mContext, 1, 12));
			date_month2.setCurrentItem(curMonth - 1);
			date_month2.addScrollingListener(endTimeScrollListener);
			date_month2.setCyclic(true);

			date_day2 = (WheelView) view.findViewById(R.id.date_day2);
			date_day2.setViewAdapter(new DateAdapter(mContext, 1, 31));
			date_day2.setCurrentItem(curDay - 1);
			date_day2.addScrollingListener(endTimeScrollListener);
			date_day2.setCyclic(true);

			date_hour2 = (WheelView) view.findViewById(R.id.date_hour2);
			date_hour2.setViewAdapter(new DateAdapter(mContext, 0, 23));
			date_hour2.setCurrentItem(curHour);
			date_hour2.addScrollingListener(endTimeScrollListener);
			date_hour2.setCyclic(true);

			date_minute2 = (WheelView) view.findViewById(R.id.date_minute2);
			date_minute2.setViewAdapter(new DateAdapter(mContext, 0, 59));
			date_minute2.setCurrentItem(curMinute);
			date_minute2.addScrollingListener(endTimeScrollListener);
			date_minute2.setCyclic(true);
			// Fills both labels once so searching without moving any wheel uses the current time
			// for start and end.
			updateStartTimeText();
			updateEndTimeText();
		}

		@Override
		public void onClipPageDetached() {

		}

		@Override
		public void onClipPagePushEnd() {

		}

		public void updateStartTimeText() {
			@SuppressWarnings("unused")
			Timestamp nowTimeStamp = new Timestamp(
					System.currentTimeMillis());
			// Turns wheel indexes back into values, e.g. year index 3 becomes 2013 and month index
			// 0 becomes 1.
			int year = date_year1.getCurrentItem() + 2010;
			int month = date_month1.getCurrentItem() + 1;
			int day = date_day1.getCurrentItem() + 1;
			int hour = date_hour1.getCurrentItem();
			int minute = date_minute1.getCurrentItem();
			StringBuilder sb = new StringBuilder();
			sb.append(year + "-");
			// Pads each field to two digits to match yyyy-MM-dd HH:mm, e.g. month 3, day 7 and
			// 9:05 give -03-07 09:05.
			if (month < 10) {
				sb.append("0" + month + "-");
			} else {
				sb.append(month + "-");
			}
			if (day < 10) {
				sb.append("0" + day + " ");
			} else {
				sb.append(day + " ");
			}
			if (hour < 10) {
				sb.append("0" + hour + ":");
			} else {
				sb.append(hour + ":");
			}

			if (minute < 10) {
				sb.append("0" + minute);
			} else {
				sb.append(minute + "");
			}
			text_start.setText(sb.toString());
		}

		public void updateEndTimeText() {
			@SuppressWarnings("unused")
			Timestamp nowTimeStamp = new Timestamp(
					System.currentTimeMillis());
			// Same conversion and padding as updateStartTimeText, reading the end wheels into
			// text_end.
			int year = date_year2.getCurrentItem() + 2010;
			int month = date_month2.getCurrentItem() + 1;
			int day = date_day2.getCurrentItem() + 1;
			int hour = date_hour2.getCurrentItem();
			int minute = date_minute2.getCurrentItem();
			StringBuilder sb = new StringBuilder();
			sb.append(year + "-");
			if (month < 10) {
				sb.append("0" + month + "-");
			} else {
				sb.append(month + "-");
			}
			if (day < 10) {
				sb.append("0" + day + " ");
			} else {
				sb.append(day + " ");
			}
			if (hour < 10) {
				sb.append("0" + hour + ":");
			} else {
				sb.append(hour + ":");
			}

			if (minute < 10) {
				sb.append("0" + minute);
			} else {
				sb.append(minute + "");
			}
			text_end.setText(sb.toString());
		}
	}

	/**
	 * Wheel adapter for a contiguous integer range; getItemsCount is end - start + 1, so 0 to 59
	 * gives 60 items, and index i shows start + i.
	 */
	class DateAdapter extends AbstractWheelAdapter {
		Context mContext;
		int start;
		int end;

		public DateAdapter(Context context, int start, int end) {
			mContext = context;
			this.start = start;
			this.end = end;
		}

		@Override
		public int getItemsCount() {
			return end - start + 1;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			// Reuses a recycled TextView when one is given, but resets size, text and style every
			// time.
			TextView view = (TextView) convertView;
			if (view == null) {
				view = new TextView(mContext);
			}
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					Utils.dp2px(mContext, 30)));
			view.setText(String.valueOf(start + index));
			view.setTextColor(Color.BLACK);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			return view;
		}
	}

	/**
	 * True from loadMore until its reply arrives or cancelLoadMore runs; it blocks overlapping
	 * page requests and makes the receiver append rather than replace.
	 */
	boolean isLoadMoreData = false;

	/**
	 * 取消正在加载更多数据
	 */
	public void cancelLoadMore() {
		isLoadMoreData = false;
		layout_more.setVisibility(View.GONE);
	}

	/**
	 * 加载更多数据
	 */
	public void loadMore() {
		// The next page keeps the search's start time and takes the time string of the last listed
		// file as its end, so the query covers from the start up to the last file shown.
		if (!isLoadMoreData) {
			isLoadMoreData = true;
			layout_more.setVisibility(View.VISIBLE);
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			try {
				Date nextStartTime = mAdapter.getStartTime();
				String lastTimeString = mAdapter.getLastTimeString();
				// No rows or no stored start time leaves nothing to page from, so the footer is
				// hidden again.
				if ("".equals(lastTimeString) || nextStartTime == null) {
					cancelLoadMore();
					return;
				}
				Date nextEndTime = sdf.parse(lastTimeString);
				if (null == nextEndTime) {
					cancelLoadMore();
					return;
				}

				P2PHandler.getInstance().getRecordFiles(
						mContact.getVisitorID(),
						mContact.contactPassword, nextStartTime,
						nextEndTime);
			} catch (ParseException e) {
				e.printStackTrace();
				cancelLoadMore();
			}
		}
	}

	/**
	 * Grid of this contact's local .mp4 recordings, three per row, read once when the page view is
	 * created.
	 */
	class LocalPage extends ClipPage {
		RecyclerView recyclerView;
		GridLayoutManager mGridLayoutManager;
		LocalRecordAdapter mAdapter;

		public LocalPage(Context context) {
			super(context);
		}

		@Override
		public View onCreateView(Context context) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.clip_layout_local_record, null);
			initView(view);
			return view;
		}

		public void initView(View view) {
			recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
			mGridLayoutManager = new GridLayoutManager(mContext, 3);
			recyclerView.setLayoutManager(mGridLayoutManager);
			mAdapter = new LocalRecordAdapter(mContext);
			recyclerView.setAdapter(mAdapter);

			// listFiles returns null when the folder is absent, which the adapter counts as zero
			// items.
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/AlyBell/record");
			File[] datas = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File arg0) {
					try {
						String filename = arg0.getName();
						// Keeps names ending in .mp4 whose text before the first underscore equals
						// contactId; any exception while checking a name rejects it.
						if (filename.trim().toLowerCase().endsWith(".mp4")
								&& filename.split("_")[0]
										.equals(mContact.contactId)) {
							return true;
						}
					} catch (Exception e) {
					}
					return false;
				}
			});
			mAdapter.updateDatas(datas);
		}

		private class LocalRecordAdapter extends
				RecyclerView.Adapter<LocalRecordAdapter.ViewHolder> {
			File[] mDatas = null;
			Context mContext;
			LayoutInflater inflater;

			public LocalRecordAdapter(Context context) {
				this.mContext = context;
				inflater = LayoutInflater.from(mContext);
			}

			/**
			 * 刷新数据
			 * 
			 * @param datas
			 */
			public void updateDatas(File[] datas) {
				this.mDatas = datas;
				notifyDataSetChanged();
			}

			@Override
			public int getItemCount() {
				return null == mDatas ? 0 : mDatas.length;
			}

			class ViewHolder extends RecyclerView.ViewHolder {
				public ImageView imageView;
				public TextView textTime;

				public ViewHolder(View itemView) {
					super(itemView);
					imageView = (ImageView) itemView
							.findViewById(R.id.imageView);
					textTime = (TextView) itemView.findViewById(R.id.textTime);
				}
			}

			public String getTimeString(File file) {
				// Takes the text after the first underscore and drops its last four characters,
				// the .mp4 extension, e.g. id_123.mp4 gives 123, before formatting it.
				String time = file.getName().split("_")[1];
				time = time.substring(0, time.length() - 4);
				return Utils.getFormatTellDate(App.application, time);
			}

			@Override
			public void onBindViewHolder(ViewHolder holder, final int position) {
				// position is captured here and reused by the click, long-click and delete
				// handlers below.
				final String time = getTimeString(mDatas[position]);
				holder.textTime.setText(time);
				final ImageView imageView = holder.imageView;
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Opens the file in whatever app handles video/mp4 through ACTION_VIEW.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						File file = mDatas[position];
						intent.setDataAndType(Uri.fromFile(file), "video/mp4");
						startActivity(intent);
					}
				});
				imageView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						new MaterialDialog.Builder(mContext)
								.limitIconToDefaultSize()
								.title(R.string.delete_record)
								.content(new StringBuilder(mContext
										.getResources().getString(
												R.string.sure_to_delete))
										.append(" ").append(time).append("?")
										.toString())
								.positiveText(R.string.sure)
								.negativeText(R.string.cancel)
								.callback(new MaterialDialog.ButtonCallback() {
									@Override
									public void onPositive(MaterialDialog dialog) {
										// Copies every entry but the one at position into an array
										// one shorter, then drops its cache entry, deletes the
										// file and rebinds the grid.
										File[] newDatas = new File[mDatas.length - 1];
										File tempFile = mDatas[position];
										int index = 0;
										for (int i = 0; i < mDatas.length; i++) {
											if (i != position) {
												newDatas[index] = mDatas[i];
												index++;
											}
										}
										mCaches.remove(tempFile);
										Utils.deleteFile(tempFile);
										updateDatas(newDatas);
									}

									@Override
									public void onNeutral(MaterialDialog dialog) {

									}

									@Override
									public void onNegative(MaterialDialog dialog) {

									}
								}).show();
						return true;
					}
				});
				// The tag records which file this view now shows; a worker compares it before
				// setting a bitmap.
				imageView.setTag(mDatas[position]);
				// An entry whose bitmap is still null is a request already queued, so the view
				// stays blank instead of queuing the file again.
				if (mCaches.containsKey(mDatas[position])) {
					QueueCache cache = mCaches.get(mDatas[position]);
					if (cache.getBitmap() != null) {
						imageView.setImageBitmap(cache.getBitmap());
					} else {
						imageView.setImageBitmap(null);
					}
				} else {
					// First bind of this file: clears any recycled image, queues a thumbnail
					// request and records it so later binds find the entry.
					imageView.setImageBitmap(null);
					QueueCache cache = new PlaybackListActivity.QueueCache();
					cache.setImageView(imageView);
					cache.setFile(mDatas[position]);
					cache.setPosition(position);
					try {
						mQueue.put(cache);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mCaches.put(mDatas[position], cache);
				}
			}

			@Override
			public ViewHolder onCreateViewHolder(ViewGroup parent,
					int viewType) {
				View v = inflater.inflate(R.layout.recycler_item_local_record,
						null);
				ViewHolder holder = new ViewHolder(v);
				return holder;
			}
		}
	}

	/**
	 * Thumbnail requests waiting for a QueueThread; since compareTo always returns 0, no request
	 * takes priority over another.
	 */
	BlockingQueue<QueueCache> mQueue = new PriorityBlockingQueue<QueueCache>();
	/**
	 * One entry per file, added at its first bind and removed on delete; its bitmap stays null
	 * until a worker fills it.
	 */
	HashMap<File, QueueCache> mCaches = new HashMap<File, QueueCache>();
	List<Thread> mQueueThreads = new ArrayList<Thread>();

	/**
	 * 
	 * @ClassName: QueueCache
	 * @Description: 异步请求的实体类
	 * 
	 */
	public static class QueueCache implements Comparable<Object> {
		/**
		 * Every request compares equal, so the priority queue imposes no order among them.
		 */
		public int compareTo(Object another) {

			return 0;
		}

		public ImageView imageView;
		public Bitmap bitmap;
		public File file;
		public int position;

		public ImageView getImageView() {
			return imageView;
		}

		public void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}
	}

	/**
	 * Worker loop: takes a request, decodes a MINI_KIND thumbnail of the video into the entry, and
	 * posts it to the main thread; an interrupt while waiting ends the loop.
	 */
	class QueueThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					final QueueCache cache = mQueue.take();
					// createVideoThumbnail returns null for a video it cannot decode, and that
					// null is stored and posted like a bitmap.
					cache.setBitmap(ThumbnailUtils.createVideoThumbnail(cache
							.getFile().getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The view may show another file by now (recycled while scrolling).
							if (cache.getFile().equals(cache.getImageView().getTag())) {
								cache.getImageView().setImageBitmap(
										cache.getBitmap());
							}
						}
					});
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取当前CPU核数
	 * 
	 * @return
	 */
	private int getNumCores() {
		try {
			// Counts entries named cpu followed by exactly one digit; any exception, including the
			// one from the null array listFiles gives when the folder cannot be read, yields 1.
			File dir = new File("/sys/devices/system/cpu/");
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					if (Pattern.matches("cpu[0-9]", pathname.getName())) {
						return true;
					}
					return false;
				}
			}
			File[] files = dir.listFiles(new CpuFilter());
			return files.length;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}
}
