// Stand-in for the Facebook sharing service's share dialog (the Facebook app can't be had here): a
// share is accepted, logged and its photo kept in lastSharedBitmap.
package com.facebook.share.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
	private static final String TAG = "ShareDialog";

	/** The photo of the last accepted share. */
	public static Bitmap lastSharedBitmap;

	public ShareDialog(Activity activity) {
	}

	/**
	 * The answer would come back through the CallbackManager's activity result, which the stand-in
	 * never produces.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
	}

	public void show(SharePhotoContent content) {
		lastSharedBitmap = content.getPhotos().get(0).getBitmap();
		Log.i(TAG, "share of " + content.getPhotos().size() + " photo(s): " + lastSharedBitmap);
	}
}
