/*
 * Mutable record for one entry: an image path and thumbnail, a selection flag, or a function entry
 * with its own Drawable.
 */
package com.eldetra.lib.imagesee;

import android.graphics.drawable.Drawable;

public class ItemModel {
	public String mPath = null;
	public String mFile = "file://";
	public int tag = 0;
	public String mThumbnail = null;
	public boolean isSelected = false;
	public boolean isFunctionItem = false;
	public Drawable functionItemDrawable = null;

}
