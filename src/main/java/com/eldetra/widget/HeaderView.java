/*
 * Draws a header image stretched to the view's size, with a play icon centred on top. The image
 * starts as the bg_header resource. updateImage swaps in a contact's stored picture and falls back
 * to the resource if loading throws.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.eldetra.R;
import com.eldetra.db.AccountPersist;
import com.eldetra.utils.ImageUtils;
import com.eldetra.utils.Utils;

import java.io.File;

public class HeaderView extends ImageView {
	static final int PLAY_ICON_SIZE = 50;
	Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_header);
	Bitmap playBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_device);
	boolean isScale;

	public HeaderView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (tempBitmap!=null) {
			// The image is scaled to the view's current size on every draw, so it fills the view
			// whatever its source dimensions.
			Bitmap bitmap = Bitmap.createScaledBitmap(tempBitmap, getWidth(), getHeight(), false);
			canvas.drawBitmap(bitmap, 0, 0, null);
			// The icon box is a square of side Utils.dp2px(getContext(), PLAY_ICON_SIZE), centred
			// in the view. If that side is 100 px in a 400 by 200 view, the box spans 150 to 250
			// across and 50 to 150 down.
			int left = (getWidth()-Utils.dp2px(getContext(),PLAY_ICON_SIZE))/2;
			int top = (getHeight()-Utils.dp2px(getContext(),PLAY_ICON_SIZE))/2;
			int right = left+Utils.dp2px(getContext(),PLAY_ICON_SIZE);
			int bottom = top+Utils.dp2px(getContext(),PLAY_ICON_SIZE);
			canvas.drawBitmap(playBitmap,
					new Rect(0, 0,playBitmap.getWidth(),playBitmap.getHeight()),
					new RectF(left,top,right,bottom),
					null);
		}
	}
	
	public void updateImage(String contactId) {
		try {
			isScale = true;
			// The picture is read from
			// screenshot/tempHead/<AccountPersist.threeNum>/<contactId>.jpg under external
			// storage, with 200, 200 passed to ImageUtils.getBitmap. If this leaves tempBitmap
			// null, onDraw draws nothing.
			tempBitmap = ImageUtils.getBitmap(new File(Environment.getExternalStorageDirectory() + "/screenshot/tempHead/"+AccountPersist.threeNum+"/"+contactId+".jpg"),200,200);
		} catch (Exception e) {
			isScale = false;
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_header);
		}
		invalidate();
	}

}
