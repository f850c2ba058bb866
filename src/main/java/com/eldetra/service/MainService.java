package com.eldetra.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the user is signed in: MainActivity starts it, logout and quit stop it. It keeps the
 * MainThread that refreshes the device states.
 */
public class MainService extends Service {
	private MainThread mMainThread;

	@Override
	public void onCreate() {
		super.onCreate();
		mMainThread = new MainThread();
		mMainThread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mMainThread.kill();
		super.onDestroy();
	}
}
