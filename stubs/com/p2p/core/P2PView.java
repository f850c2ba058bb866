// Stand-in for the device SDK's video view (the video renderer can't be had here).
package com.p2p.core;

import android.content.Context;
import android.view.View;

/**
 * A plain view where the video would be drawn; it keeps the sizes it is given.
 */
public class P2PView extends View {
	private int scaleWidth, scaleHeight;
	private int videoWidth, videoHeight;

	public P2PView(Context context) {
		super(context);
	}

	/** The view is ready to show a stream; a playback stream waiting for a window starts in it. */
	public void setCallBack() {
		P2PHandler.getInstance().windowReady();
	}

	public void initsScaleView(int width, int height) {
		scaleWidth = width;
		scaleHeight = height;
	}

	public void setSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}
}
