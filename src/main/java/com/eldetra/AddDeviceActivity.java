/*
 * Runs the screen for adding a new device or editing a saved one, chosen by whether a "contact"
 * extra arrives in the intent. Both modes run a background thread that keeps asking for the
 * entered id's online state, and mReceiver handles the replies. In edit mode the replies toggle
 * the password and Wi-Fi buttons, and Save updates the stored contact. In add mode a valid form
 * builds a pending contact and shows a progress dialog; the replies then move from the online
 * check to a settings request and a net-type result before the contact is inserted and
 * AddDeviceActivity2 opens.
 */
package com.eldetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.device.settings.ModifyNpcPasswordActivity;
import com.eldetra.global.App;
import com.eldetra.p2p.FList;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;

public class AddDeviceActivity extends BaseActivity {
	EditText edit_name;
	EditText edit_id;
	EditText edit_pwd;
	ImageView image_qrcode;
	TextView text_title;
	TextView text_button_next;
	TextView text_offline;
	TextView text_button_modify_pwd;
	TextView text_button_set_wifi;

	Contact modifyContact;
	/**
	 * Contact built by addDevice and filled in by later replies; null until the add form first
	 * passes validation.
	 */
	Contact nextContact;

	MaterialDialog mDialog;

	private Thread mThread;
	/**
	 * Loop condition of ThreadWorker; volatile because the main thread clears it while the worker
	 * reads it.
	 */
	volatile boolean isActive;

	/**
	 * Last online result for the entered id; passed to AddDeviceActivity2 as "isOnline".
	 */
	boolean isOnLine;
	/**
	 * Set when the user cancels the progress dialog; the receiver then ignores later state and
	 * net-type replies for this add.
	 */
	boolean isCancelDialog;

	String mContactId;
	String mContactName;
	/**
	 * Static, so it is shared by every instance of this screen; set once the first matching state
	 * reply of an add has been handled, so later polls are ignored.
	 */
	static boolean isComplete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		modifyContact = (Contact) getIntent().getSerializableExtra("contact");
		mContactId = getIntent().getStringExtra("contactId");
		mContactName = getIntent().getStringExtra("contactName");
		setContentView(R.layout.activity_add_device);
		regFilter();

		// Edit mode starts polling at once; add mode waits until addDevice accepts the form.
		if (modifyContact != null) {
			isActive = true;
			mThread = new Thread(new ThreadWorker());
			mThread.start();
		}
	}

	/** Polls the online state of the entered device every two seconds while active. */
	private class ThreadWorker implements Runnable {
		@Override
		public void run() {
			// The do-while sends at least one request even if isActive is already false; each pass
			// reads the id field again, so editing it changes which device is polled.
			do {
				String deviceID = edit_id.getText().toString();
				// When FList gives an ip flag other than -1, no P2P query is made; a broadcast
				// carries zero-filled status and type arrays, and because status is not 1 the
				// receiver marks the device online through the same ip-flag check.
				if (FList.getInstance().getIpFlag(deviceID) != -1) {
					Intent friends = new Intent();
					friends.setAction("com.eldetra.GET_FRIENDS_STATE");
					int[] state = new int[1];
					int[] type = new int[1];
					friends.putExtra("contacts", new String[] { deviceID });
					friends.putExtra("status", state);
					friends.putExtra("types", type);
					App.application.sendBroadcast(friends);
				} else {
					// An empty id sends nothing, but the loop keeps running.
					if (!deviceID.equals("")) {
						P2PHandler.getInstance().getFriendStatus(
								new String[] { deviceID });
					}
				}
				// An interrupt only prints the trace; only isActive ends the loop.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (isActive);
		}
	}

	/**
	 * Guards onDestroy so the receiver is unregistered only once.
	 */
	boolean isRegFilter;

	/**
	 * Called in onCreate before any polling starts, so replies to the first poll reach mReceiver.
	 */
	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldetra.GET_FRIENDS_STATE");
		filter.addAction("com.eldetra.ACK_RET_GET_NPC_SETTINGS");
		filter.addAction("com.eldetra.RET_GET_NET_TYPE");
		mContext.registerReceiver(mReceiver, filter);
		isRegFilter = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_button_next:
			addDevice();
			break;
		case R.id.image_qrcode:
			Intent scanIntent = new Intent(mContext, QRScanActivity.class);
			// Request code 10 is the one onActivityResult checks for the scanned id.
			startActivityForResult(scanIntent, 10);
			break;
		case R.id.text_button_set_wifi:
			Intent setWifi = new Intent(mContext, SetWifiActivity.class);
			setWifi.putExtra("contact", modifyContact);
			startActivity(setWifi);
			// This button and the password button pass the edited contact on and close this
			// screen.
			finish();
			break;
		case R.id.text_button_modify_pwd:
			Intent modifyPassword = new Intent(mContext, ModifyNpcPasswordActivity.class);
			modifyPassword.putExtra("contact", modifyContact);
			mContext.startActivity(modifyPassword);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; any non-empty scanID from request 10 replaces the id field.
		if (requestCode == 10 && data != null) {
			String scanID = data.getStringExtra("scanID");
			if (scanID != null && !scanID.equals("")) {
				edit_id.setText(scanID);
			}
		}
	}

	@Override
	protected void initView() {
		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_id = (EditText) findViewById(R.id.edit_id);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		edit_pwd.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		image_qrcode = (ImageView) findViewById(R.id.image_qrcode);
		text_title = (TextView) findViewById(R.id.text_title);
		text_button_next = (TextView) findViewById(R.id.text_button_next);
		text_button_next.setOnClickListener(this);
		edit_id.addTextChangedListener(idTextWatcher);
		text_offline = (TextView) findViewById(R.id.text_offline);
		text_button_modify_pwd = (TextView) findViewById(R.id.text_button_modify_pwd);
		text_button_set_wifi = (TextView) findViewById(R.id.text_button_set_wifi);
		text_button_set_wifi.setOnClickListener(this);
		text_button_modify_pwd.setOnClickListener(this);
		image_qrcode.setOnClickListener(this);

		if (modifyContact != null) {
			text_button_next.setText(R.string.save);
		} else {
			text_button_next.setText(R.string.next);
		}
		// In edit mode the id cannot be changed; only name and password are saved.
		if (modifyContact != null) {
			text_title.setText(R.string.modify_device);
			image_qrcode.setVisibility(View.GONE);
			edit_id.setEnabled(false);
			edit_name.setText(modifyContact.contactName);
			edit_id.setText(modifyContact.contactId);
			edit_pwd.setText(modifyContact.contactPassword);
		} else {
			text_title.setText(R.string.add_device);
			image_qrcode.setVisibility(View.VISIBLE);
			edit_id.setEnabled(true);
		}
		// These extras are applied after the contact's values, so they override the id and name it
		// filled in.
		if (mContactId != null && !mContactId.equals("")) {
			edit_id.setText(mContactId);
		}
		if (mContactName != null && !mContactName.equals("")) {
			edit_name.setText(mContactName);
		}
	}

	/**
	 * Checks name, then id, then password, and shows a toast for the first failure. Returns true
	 * only when an edit is saved or an add starts polling. A bad password, a duplicate id or a bad
	 * name falls through to false.
	 */
	private boolean addDevice() {
		String input_id = edit_id.getText().toString();
		String input_name = edit_name.getText().toString();
		String input_pwd = edit_pwd.getText().toString();

		if (input_name != null && input_name.trim().equals("")) {
			T.showShort(mContext, R.string.error_empty_device_name);
		} else if (input_id != null && input_id.trim().equals("")) {
			T.showShort(mContext, R.string.error_empty_device_id);
		} else {
			try {
				// The id must parse as an int, so "abc" and "3000000000" (above Integer.MAX_VALUE)
				// are both rejected.
				Integer.parseInt(input_id);
			} catch (Exception e) {
				T.showShort(mContext, R.string.error_invalid_device_id);
				return false;
			}
			if (input_pwd != null && !input_pwd.trim().equals("")) {
				// The password must be all digits, at most 10 characters and must not start with
				// '0': "123456" passes, while "0123" and "12345678901" fail.
				if (input_pwd != null
						&& !input_pwd.trim().equals("")
						&& (input_pwd.length() > 10
								|| !Utils.isNumeric(input_pwd) || input_pwd
								.charAt(0) == '0')) {
					T.showShort(mContext, R.string.error_invalid_device_pwd);
				} else {
					if (modifyContact != null) {
						modifyContact.contactName = input_name;
						modifyContact.contactPassword = input_pwd;
						FList.getInstance().update(modifyContact);
						Intent refreshContacts = new Intent();
						refreshContacts.setAction("com.eldetra.GET_FRIENDS_STATE");
						// This refresh carries no arrays, so this screen's receiver returns early
						// for it.
						mContext.sendBroadcast(refreshContacts);
						finish();
						return true;
					} else {
						// An id already in FList is refused, and no dialog or polling starts.
						if (FList.getInstance().isContact(input_id) != null) {
							T.showShort(mContext,
									R.string.error_device_already_exist);
						} else {
							Contact contact = new Contact();
							contact.contactId = input_id;
							contact.contactType = 0;
							contact.activeUser = AccountPersist.threeNum;
							contact.messageCount = 0;
							contact.contactName = input_name;
							contact.contactPassword = input_pwd;
							nextContact = contact;
							isCancelDialog = false;
							mDialog = new MaterialDialog.Builder(mContext)
									.title(R.string.loading).content(R.string.wait)
									.progress(true, 0)
									.progressIndeterminateStyle(false).show();
							mDialog.setCanceledOnTouchOutside(false);
							mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
								@Override
								public void onCancel(DialogInterface dialog) {
									isCancelDialog = true;
								}
							});
							// Dismissal, whether by cancel or by the receiver, stops polling.
							mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
								@Override
								public void onDismiss(DialogInterface dialog) {
									isActive = false;
									mThread = null;
								}
							});
							// The static flag may still be true from an earlier add, so it is
							// reset before polling starts.
							isComplete = false;
							isActive = true;
							mThread = new Thread(new ThreadWorker());
							mThread.start();
							return true;
						}
					}
				}
			} else {
				T.showShort(this, R.string.error_empty_device_pwd);
				return false;
			}
		}
		return false;
	}

	TextWatcher idTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.e("my", s.toString());
		}
	};

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.eldetra.GET_FRIENDS_STATE")) {
				String[] contacts = intent.getStringArrayExtra("contacts");
				int[] status = intent.getIntArrayExtra("status");
				int[] types = intent.getIntArrayExtra("types");
				// Replies missing any array, such as the refresh sent on save, are ignored.
				if (contacts == null || status == null || types == null) {
					return;
				}
				if (modifyContact != null) {
					int index = 0;
					// index walks status and types in step with contacts, so all three are read at
					// the same position.
					for (String c : contacts) {
						if (c.equals(edit_id.getText().toString())) {
							if (status[index] == 1) {
								isOnLine = true;
								int type = types[index];
								modifyContact.contactType = type;
							} else {
								if (FList.getInstance().getIpFlag(c) != -1) {
									isOnLine = true;
								} else {
									isOnLine = false;
								}
							}
							if (isOnLine) {
								text_button_modify_pwd.setVisibility(View.VISIBLE);
								text_offline.setVisibility(View.GONE);
								text_button_set_wifi.setVisibility(View.GONE);
							} else {
								text_button_modify_pwd.setVisibility(View.GONE);
								text_offline.setVisibility(View.VISIBLE);
								text_button_set_wifi.setVisibility(View.VISIBLE);
							}
							break;
						}
						index++;
					}
				} else {
					// After the first handled reply, or after a cancel, later polls change
					// nothing.
					if(isComplete || isCancelDialog)
						return;
					try {
						if (contacts != null) {
							int index = 0;
							for (String c : contacts) {
								if (c.equals(edit_id.getText().toString())) {
									int deviceStatus = status[index];
									if (deviceStatus == 1) {
										int type = types[index];
										nextContact.contactType = type;
										isOnLine = true;
									} else {
										if (FList.getInstance().getIpFlag(c) != -1) {
											isOnLine = true;
										} else {
											isOnLine = false;
										}
									}
									// Stores the raw status even when online came from the ip-flag
									// check.
									nextContact.onLineState = deviceStatus;
									// Online: asks the device for its settings with the entered
									// password; the add then finishes in the branches below.
									// Offline: the contact is not inserted here and goes to
									// AddDeviceActivity2 with isOnline false.
									if (isOnLine) {
										P2PHandler.getInstance()
												.getNpcSettings(
														nextContact.getVisitorID(),
														nextContact.contactPassword);
									} else {
										if (mDialog != null) {
											mDialog.dismiss();
											mDialog = null;
										}
										Intent addDevice2 = new Intent(
												mContext, AddDeviceActivity2.class);
										addDevice2.putExtra("contact",
												nextContact);
										addDevice2.putExtra("isOnline", isOnLine);
										mContext.startActivity(addDevice2);
										finish();
									}
									// Both branches end polling so this path runs once per add.
									isComplete = true;
									isActive = false;
									mThread = null;
									break;
								}
								index++;
							}
						}
					} catch (Exception exception) {
						// Any exception while handling the reply is shown as a long toast.
						T.showLong(mContext, exception.toString());
					}
				}
			} else if (intent.getAction().equals("com.eldetra.RET_GET_NET_TYPE")) {
				if (modifyContact == null) {
					String contactId = intent.getStringExtra("contactId");
					// Accepts a reply whose contactId equals the typed id or the id's ip flag as
					// text; with flag 12, "12" matches.
					if (!contactId.equals(edit_id.getText().toString())) {
						String ipId = String.valueOf(FList.getInstance().getIpFlag(edit_id.getText().toString()));
						if(!contactId.equals(ipId))
							return;
					}
					// Inserts only while the dialog is open and not cancelled. It then broadcasts
					// the refresh within this package and opens the next screen with type, which
					// is -1 when missing.
					if (mDialog != null && !isCancelDialog) {
						mDialog.dismiss();
						mDialog = null;
						int type = intent.getIntExtra("type", -1);
						FList.getInstance().insert(nextContact);
						Intent refreshContacts = new Intent();
						refreshContacts.setAction("com.eldetra.REFRESH_CONTANT_SRI");
						refreshContacts.setPackage(mContext.getPackageName());
						refreshContacts
								.putExtra("contact", nextContact);
						mContext.sendBroadcast(refreshContacts);
						Intent addDevice2 = new Intent(mContext,
								AddDeviceActivity2.class);
						addDevice2.putExtra("contact", nextContact);
						addDevice2.putExtra("isOnline", isOnLine);
						addDevice2.putExtra("type", type);
						mContext.startActivity(addDevice2);
						finish();
					}
				}
			} else if (intent.getAction().equals(
					"com.eldetra.ACK_RET_GET_NPC_SETTINGS")) {

				// Only an add with a pending contact reacts to settings replies.
				if (modifyContact != null || nextContact == null) {
					return;
				}
				int result = intent.getIntExtra("result", -1);
				// 9999 closes the dialog and shows the wrong-password toast without adding. 9998
				// resends while the dialog is still showing. 9996 asks for confirmation, and on OK
				// inserts and refreshes but finishes without opening the next screen.
				if (result == 9999) {
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					T.showShort(mContext, R.string.error_device_pwd);
				} else if (result == 9998) {
					Log.e("my", "net error resend:get npc settings");
					if (mDialog != null && mDialog.isShowing()) {
						P2PHandler.getInstance().getNpcSettings(
								nextContact.getVisitorID(),
								nextContact.contactPassword);
					}
				} else if (result == 9996) {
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
							.callback(new MaterialDialog.ButtonCallback() {
								@Override
								public void onPositive(MaterialDialog dialog) {
									FList.getInstance().insert(nextContact);
									Intent refreshContacts = new Intent();
									refreshContacts
											.setAction("com.eldetra.REFRESH_CONTANT_SRI");
									refreshContacts.setPackage(mContext.getPackageName());
									refreshContacts.putExtra("contact",
											nextContact);
									mContext.sendBroadcast(refreshContacts);
									finish();
								}

								@Override
								public void onNeutral(MaterialDialog dialog) {

								}

								@Override
								public void onNegative(MaterialDialog dialog) {

								}
							})
							.show();
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver and clears isActive so the worker exits after its current
		// sleep.
		super.onDestroy();
		if (isRegFilter) {
			mContext.unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
		isActive = false;
		mThread = null;
	}
}
