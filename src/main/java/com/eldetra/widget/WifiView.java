/*
 * Draws a centred connecting icon with seven rings around it that light up one after another in a
 * looping pulse. A background thread steps the shared index every 200 ms and posts an invalidate
 * to the main looper, because views must be redrawn from the UI thread. onDraw reads that index to
 * pick each ring's colour. The loop starts in the constructor and runs while the volatile isRun
 * flag stays true.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.eldetra.R;
import com.eldetra.utils.Utils;

public class WifiView extends RelativeLayout {
	static final int lineCount = 8;
	static final int iconSize = 60;
	static final int strokeWidth = 2;

	/**
	 * Counts from -1 (no ring lit) to lineCount - 1; each value lasts one 200 ms tick.
	 */
	int index = -1;

	Paint mPaint;
	boolean isInitScale;
	Bitmap iconBitmap;

	Handler mHandler = new Handler(Looper.getMainLooper());
	private Thread mThread = new Thread() {

		@Override
		public void run() {
			while (isRun) {
				index++;
				if (index >= lineCount) {
					index = -1;
				}

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						invalidate();
					}
				});
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Volatile so the worker thread sees the false written on the UI thread and leaves its loop.
	 */
	volatile boolean isRun;

	public WifiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);

		iconBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_wifi_connecting);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(Utils.dp2px(getContext(), strokeWidth));

		isRun = true;
		mThread.start();
	}

	/**
	 * The loop ends once the view leaves its window, so it no longer holds the view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isRun = false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		int size = Utils.dp2px(getContext(), iconSize);

		canvas.drawBitmap(iconBitmap, new Rect(0, 0, iconBitmap.getWidth(),
				iconBitmap.getHeight()), new Rect((getWidth() - size) / 2,
				(getHeight() - size) / 2, (getWidth() - size) / 2 + size,
				(getHeight() - size) / 2 + size), null);

		int frameSize = 0;
		if (getWidth() < getHeight()) {
			frameSize = getWidth();
		} else {
			frameSize = getHeight();
		}

		// Splits the space between icon and frame edge into eight steps; e.g. frame 300 px and
		// icon 180 px give 15 px, so ring 0 has radius 97 and ring 6 has radius 142.
		int lineSize = (frameSize - size) / lineCount;
		mPaint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < lineCount - 1; i++) {
			// Rings up to index are green; index -1 leaves all grey, and index 6 or 7 lights all
			// seven.
			if (i <= index) {
				mPaint.setColor(0xff64ba01);
			} else {
				mPaint.setColor(Color.LTGRAY);
			}
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, (size + (i + 1)
					* lineSize) / 2, mPaint);
		}
	}

}
