package com.eldetra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class FlickeringView extends View {

	Paint mPaint;

	int index = 0;

	public FlickeringView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setStyle(Paint.Style.FILL);
		// The colour alternates on each 500ms tick, translucent dark red for even values and
		// opaque red for odd ones.
		if (index % 2 == 0) {
			mPaint.setColor(0x80990000);
		} else {
			mPaint.setColor(0xffec1515);
		}
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2,
				mPaint);
	}

	volatile boolean isAnimating = false;
	/** Counts the starts; a worker runs only while its start is the latest. */
	volatile int starts = 0;

	public void startAnimating() {
		// The flag stops a second thread from starting while one runs.
		if (!isAnimating) {

			isAnimating = true;
			final int start = ++starts;
			new Thread() {
				public void run() {
					while (isAnimating && start == starts) {
						index++;
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// invalidate is posted to the main thread because this loop runs
								// on a worker thread.
								invalidate();
							}
						});
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// After stopping, index is reset so the view settles on the even-index colour,
					// unless a later start has taken over.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (start == starts) {
								index = 0;
							}
							invalidate();
						}
					});

				}
			}.start();
		}
	}

	private Handler mHandler = new Handler(Looper.getMainLooper());

	public void stopAnimating() {
		// Takes effect at the worker's next loop check, up to 500ms later.
		isAnimating = false;
	}
}
