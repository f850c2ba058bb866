/*
 * Registers one PhoneStateListener for call-state changes in startWatcher and removes it in
 * stopWatcher. Only the ringing state is acted on: the callback posts a task to a main-looper
 * Handler, and that task reads the listener when it runs, so a listener set or cleared after the
 * ring was posted is the one that counts.
 */
package com.eldetra.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Watches the phone's call state and tells the listener, on the main thread, when a phone call
 * rings.
 */
public class PhoneWatcher {
	private TelephonyManager mTelephonyManager;
	private OnIncomingCallListener mOnIncomingCallListener;
	/**
	 * Bound to the main looper, so the listener is called on the main thread whatever thread the
	 * telephony callback comes in on.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnIncomingCallListener != null) {
							mOnIncomingCallListener.onIncomingCall();
						}
					}
				});
			}
		}
	};

	public PhoneWatcher(Context context) {
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void setOnIncomingCallListener(OnIncomingCallListener listener) {
		mOnIncomingCallListener = listener;
	}

	public void startWatcher() {
		try {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			// Without the phone-state permission the call screen still works, only unwatched.
			e.printStackTrace();
		}
	}

	public void stopWatcher() {
		// Drops ring notices already posted but not yet run, so none reaches the listener after
		// this call.
		mHandler.removeCallbacksAndMessages(null);
		try {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public interface OnIncomingCallListener {
		void onIncomingCall();
	}
}
