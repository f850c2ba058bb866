/*
 * Shows a QR code that carries the Wi-Fi network name and password from the launching intent, then
 * waits for the device to come online. When the user taps next, a background thread asks for the
 * device's status every 2 seconds while a progress dialog is shown. Once a status broadcast marks
 * the device online, the receiver requests its settings and handles the replies: settings errors
 * raise a prompt, and a net-type reply registers the contact and opens AddDeviceActivity2. The
 * flags isActive, isDeviceOnline and isComplete are shared between the thread, the receiver and
 * the dialog listeners. A 60-second main-thread timeout offers a retry.
 */
package com.eldetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.Contact;
import com.eldetra.lib.zxing.QRCodeEncode;
import com.eldetra.p2p.FList;

public class QrcodeSetActivity2 extends BaseActivity {
	/**
	 * Taken from the "contact" extra; its contactId is matched against every broadcast, and its
	 * visitor ID and password are sent with each settings request.
	 */
	Contact mContact;
	String ssidname;
	String wifipwd;
	QRCodeEncode mEncoder;
	ImageView img_qrcode;
 	TextView text_button_next;
	/**
	 * Held for the activity's whole life: acquired in onCreate and released in onDestroy.
	 */
	WifiManager.MulticastLock lock;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags let the screen show over the lock screen and stay on while the device is
		// being set up.
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_qrcode_set2);
		WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        lock = wm.createMulticastLock("localWifi");
        ssidname = getIntent().getStringExtra("ssidname");
        wifipwd = getIntent().getStringExtra("wifiPwd");
        // qrcode() reads img_qrcode, which is assigned only in initView, so initView must have run
        // by this point; the SSID and password are read just above so they go into the payload.
        qrcode();
        lock.acquire();
        regFilter();
	}

	/**
	 * Progress dialog created in onClick and set back to null wherever it is dismissed; the
	 * timeout runnable checks it to see whether setup is still pending.
	 */
	MaterialDialog mDialog;
	/**
	 * Lets onDestroy unregister the receiver only if it was registered.
	 */
	boolean isRegFilter;
	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldetra.GET_FRIENDS_STATE");
		filter.addAction("com.eldetra.ACK_RET_GET_NPC_SETTINGS");
		filter.addAction("com.eldetra.RET_GET_NET_TYPE");
		
		mContext.registerReceiver(mReceiver, filter);
		isRegFilter = true;
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.eldetra.GET_FRIENDS_STATE")) {
				String[] contacts = intent.getStringArrayExtra("contacts");
				int[] status = intent.getIntArrayExtra("status");
				if (contacts == null || status == null) {
					return;
				}

				// i is the matching index into status, which runs parallel to contacts; e.g.
				// contacts {"A","B"}, status {0,1} and a contact id of "B" gives i = 1, status 1,
				// online.
				int i = 0;
				for (String contact : contacts) {
					if (contact.equals(mContact.contactId)) {
						// 1 = online
						if (status[i] == 1) {
							isDeviceOnline = true;
							P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
						}
						// Stops at the first matching id whether or not it is online; polling goes
						// on until the dialog is dismissed.
						return;
					}
					i++;
				}
			}else if (intent.getAction().equals("com.eldetra.RET_GET_NET_TYPE")) {
				 // Net-type replies are ignored until a status poll has seen the device online.
				 if(isDeviceOnline){
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					String contactId = intent.getStringExtra("contactId");
					if (contactId.equals(mContact.contactId)) {
						int type=intent.getIntExtra("type",-1);
						FList.getInstance().insert(mContact);
						Intent resp = new Intent();
						resp.setAction("com.eldetra.REFRESH_CONTANT_SRI");
						resp.putExtra("contact", mContact);
						mContext.sendBroadcast(resp);
						// Polling keeps going after the device is online, so the settings request
						// and this reply can repeat; isComplete makes sure AddDeviceActivity2 is
						// started only once.
						if(!isComplete){
							isComplete = true;
							Intent msgIntent = new Intent(mContext,AddDeviceActivity2.class);
							msgIntent.putExtra("contact", mContact);
							msgIntent.putExtra("type", type);
							msgIntent.putExtra("isOnline", true);
							mContext.startActivity(msgIntent);
							finish();
						}
					}
				}
			}else if (intent.getAction().equals("com.eldetra.ACK_RET_GET_NPC_SETTINGS")) {
				if(isDeviceOnline){
					// A missing result reads as -1, which matches none of the branches below, so
					// the reply is ignored.
					int result = intent.getIntExtra("result", -1);
					if (result == 9999) {// 离线密码不正确
						if (mDialog != null) {
							mDialog.dismiss();
							mDialog = null;
						}
						new MaterialDialog.Builder(mContext)
								.limitIconToDefaultSize()
								.title(R.string.prompt)
								.content(R.string.add_device_offline_pwd_error_prompt)
								.positiveText(R.string.sure)
								.negativeText(R.string.cancel)
								.callback(
										new MaterialDialog.ButtonCallback() {
											@Override
											public void onPositive(MaterialDialog dialog) {
												// Sends the user back to AddDeviceActivity with the
												// id and name so the password can be entered again.
												Intent intent = new Intent(mContext, AddDeviceActivity.class);
												intent.putExtra("contactId",
														mContact.contactId);
												intent.putExtra("contactName",
														mContact.contactName);
												mContext.startActivity(intent);
												finish();
											}

											@Override
											public void onNeutral(MaterialDialog dialog) {
											}

											@Override
											public void onNegative(MaterialDialog dialog) {
												finish();
											}
										}).show()
								.setCanceledOnTouchOutside(false);
					} else if (result == 9998) {
						Log.e("my", "net error resend:get npc settings");
						// Resends the same request; nothing here limits the number of retries.
						P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
					} else if (result == 9996) {// 访客密码
						if (mDialog != null) {
							mDialog.dismiss();
							mDialog = null;
						}
						new MaterialDialog.Builder(mContext)
								.limitIconToDefaultSize()
								.title(R.string.prompt)
								.content(R.string.add_device_visitor_prompt)
								.positiveText(R.string.sure)
								.negativeText(R.string.cancel)
								.callback(
										new MaterialDialog.ButtonCallback() {
											@Override
											public void onPositive(MaterialDialog dialog) {
												// With the visitor password the contact is still
												// added and the list refreshed, but setup ends here
												// without AddDeviceActivity2.
												FList.getInstance().insert(mContact);
												Intent intent_resp = new Intent();
												intent_resp.setAction("com.eldetra.REFRESH_CONTANT_SRI");
												intent_resp.putExtra("contact", mContact);
												mContext.sendBroadcast(intent_resp);
												finish();
											}

											@Override
											public void onNeutral(MaterialDialog dialog) {
											}

											@Override
											public void onNegative(MaterialDialog dialog) {
												finish();
											}
										}).show()
								.setCanceledOnTouchOutside(false);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_next:
			// Back can still cancel this dialog even though touching outside cannot; a cancel
			// fires both listeners below.
			mDialog = new MaterialDialog.Builder(mContext).title(R.string.loading).content(R.string.wait).progress(true, 0).progressIndeterminateStyle(false).show();
			mDialog.setCanceledOnTouchOutside(false);
        	mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					Log.e("my", "onDismiss");
					// Any dismissal stops polling: the worker sees isActive false after its
					// current sleep and exits.
					isActive = false;
					mThread = null;
				}
        	});
        	mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
        		public void onCancel(DialogInterface arg0) {
        			// Only a cancel removes the timeout; after a plain dismiss the runnable still
        			// fires but returns at once because mDialog is null or hidden.
        			mHandler.removeCallbacks(mRunnable);
        		}
        	});
            isActive = true;
            mThread = new Thread(new ThreadWorker());
            mThread.start();
        	mHandler.postDelayed(mRunnable, 60000);
			break;

		default:
			break;
		}
	}

	@Override
	protected void initView() {
		img_qrcode = (ImageView) findViewById(R.id.img_qrcode);
		text_button_next = (TextView)findViewById(R.id.text_button_next);
		text_button_next.setOnClickListener(this);
	}

	public void qrcode() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img_qrcode.getLayoutParams();
		mEncoder = new QRCodeEncode.Builder()
				.setBackgroundColor(0xffffff)
				.setCodeColor(0xff000000)
				.setOutputBitmapPadding(0)
				.setOutputBitmapWidth(params.width)
				.setOutputBitmapHeight(params.height).build();
		
 		// The SSID and password are placed between fixed marker strings; e.g. SSID "Home" and
 		// password "abc" give "EnCtYpE_ePyTcNeEsSiDHomedIsSeCoDeabceDoC".
 		String QRinfo="EnCtYpE_ePyTcNeEsSiD"+ssidname+"dIsSeCoDe"+wifipwd+"eDoC";
		// Encoding runs off the main thread, and the bitmap is set on the ImageView in
		// onPostExecute.
		new EncodeTask().execute(QRinfo);
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		lock.release();
		
		mHandler.removeCallbacks(mRunnable);
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (isRegFilter) {
			mContext.unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
		// Stops the polling loop if the dialog was never dismissed.
		isActive = false;
		mThread = null;
	}

	private class EncodeTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// The output size comes from the ImageView's layout params, read in qrcode().
			return mEncoder.encode(params[0]);

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			img_qrcode.setImageBitmap(result);
	

		}

	}

	/**
	 * Volatile because the main thread writes it and the worker thread reads it.
	 */
	volatile boolean isActive;
	boolean isComplete;
	private class ThreadWorker implements Runnable {
		@Override
		public void run() {
			// The do-while sends at least one status request, then repeats every 2000 ms while
			// isActive holds.
			do {
				P2PHandler.getInstance().getFriendStatus(new String[]{mContact.contactId});
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (isActive);
		}
	}

	boolean isDeviceOnline;
	Thread mThread = null;
	Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// If the progress dialog is already gone, because setup finished or was cancelled, no
			// failure prompt is shown.
			if (mDialog == null || (!mDialog.isShowing())) {
				return;
			}
			new MaterialDialog.Builder(mContext)
					.limitIconToDefaultSize()
					.title(R.string.prompt)
					.content(R.string.qrcode_set_failed_prompt)
					.positiveText(R.string.retry)
					.negativeText(R.string.cancel)
					.callback(new MaterialDialog.ButtonCallback() {
								@Override
								public void onPositive(MaterialDialog dialog) {
									// Retry starts again from QrcodeSetActivity1 with the same
									// contact.
									Intent intent1 = new Intent(mContext,QrcodeSetActivity1.class);
					            	intent1.putExtra("contact", mContact);
					            	startActivity(intent1);
									finish();
								}

								@Override
								public void onNeutral(MaterialDialog dialog) {
								}

								@Override
								public void onNegative(MaterialDialog dialog) {
									finish();
								}
							}).show()
					.setCanceledOnTouchOutside(false);
		}
	};

}
