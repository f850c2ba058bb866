// Stand-in for the Facebook sharing service's set-up (the Facebook app can't be had here).
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	/**
	 * Nothing to set up: the stand-in needs no configuration.
	 */
	public static void sdkInitialize(Context context) {
	}
}
