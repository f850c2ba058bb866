package com.eldetra.service;

import android.os.Handler;
import android.os.Looper;

import com.eldetra.p2p.FList;

/**
 * Refreshes the device states every REFRESH_INTERVAL ms on the main thread, but only while
 * setOpenThread(true) holds (MainActivity sets it while it is resumed).
 */
public class MainThread {
	public static final long REFRESH_INTERVAL = 30 * 1000;

	private static boolean isOpenThread = false;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			if (isOpenThread) {
				FList.getInstance().updateOnlineState();
			}
			mHandler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	public static void setOpenThread(boolean open) {
		isOpenThread = open;
	}

	public void start() {
		mHandler.postDelayed(mRefresh, REFRESH_INTERVAL);
	}

	public void kill() {
		mHandler.removeCallbacks(mRefresh);
	}
}
