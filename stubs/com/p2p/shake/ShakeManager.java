// Stand-in for the device SDK's LAN device search (no device answers on this machine's network).
package com.p2p.shake;

import android.os.Handler;
import android.os.Looper;

/**
 * A search finds no device: after the search time it reports its end (what = 17) to the handler.
 */
public class ShakeManager {
	private static final ShakeManager instance = new ShakeManager();

	private long searchTime;
	private Handler handler;

	public static ShakeManager getInstance() {
		return instance;
	}

	public void setSearchTime(long ms) {
		searchTime = ms;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Starts a search; true = started. */
	public boolean shaking() {
		final Handler h = handler;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				h.sendEmptyMessage(17);
			}
		}, searchTime);
		return true;
	}
}
