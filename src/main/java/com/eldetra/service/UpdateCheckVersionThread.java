package com.eldetra.service;

import android.os.Handler;

import com.p2p.core.update.UpdateManager;
import com.eldetra.utils.Utils;

/**
 * Asks the update server for its latest version and answers the handler: 17 when this app is the
 * latest, 18 with obj = the new version's notes (HTML) when the server has a newer one.
 */
public class UpdateCheckVersionThread extends Thread {
	private Handler mHandler;

	public UpdateCheckVersionThread(Handler handler) {
		this.mHandler = handler;
	}

	@Override
	public void run() {
		UpdateManager manager = UpdateManager.getInstance();
		if (compareVersion(manager.getLatestVersion(), Utils.getVersion()) > 0) {
			mHandler.obtainMessage(18, manager.getUpdateDescription()).sendToTarget();
		} else {
			mHandler.sendEmptyMessage(17);
		}
	}

	/**
	 * Compares dotted numbers part by part ("1.10" > "1.9"); a missing part counts as 0, and each
	 * part counts only its leading digits.
	 */
	private static int compareVersion(String a, String b) {
		String[] partsA = a.split("\\.");
		String[] partsB = b.split("\\.");
		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
			int numA = i < partsA.length ? number(partsA[i]) : 0;
			int numB = i < partsB.length ? number(partsB[i]) : 0;
			if (numA != numB) {
				return numA > numB ? 1 : -1;
			}
		}
		return 0;
	}

	private static int number(String part) {
		String digits = part.replaceAll("\\D.*", "");
		return digits.equals("") ? 0 : Integer.parseInt(digits);
	}
}
