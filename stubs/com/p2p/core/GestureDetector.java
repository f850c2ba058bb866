// Stand-in for the device SDK's gesture detector (the SDK can't be had here).
package com.p2p.core;

import android.content.Context;
import android.os.Handler;

/**
 * Android's gesture detector under the SDK's name; SimpleOnGestureListener is Android's.
 */
public class GestureDetector extends android.view.GestureDetector {

	public GestureDetector(Context context, OnGestureListener listener, Handler handler, boolean unused) {
		super(context, listener, handler);
	}
}
