/*
 * Shows a picture loaded from a file by ImageUtils.getBitmap with arguments 200 and 200, and
 * stretches it to fill the whole view on each draw.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.eldetra.utils.ImageUtils;

import java.io.File;

public class ScreenshotView extends ImageView {
    Bitmap tempBitmap;

    public ScreenshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // With no bitmap nothing is drawn at all, not even the ImageView's own drawable, because
        // super.onDraw is not called.
        if (tempBitmap != null) {
            Bitmap resizeBitmap = Bitmap.createScaledBitmap(tempBitmap,
                    getWidth(), getHeight(), false);
            canvas.drawBitmap(resizeBitmap, 0, 0, null);
        }
    }

    public void updateImage(File file) {
        try {
            tempBitmap = ImageUtils.getBitmap(file, 200, 200);
        } catch (Exception e) {

        }
        this.invalidate();
    }

}
