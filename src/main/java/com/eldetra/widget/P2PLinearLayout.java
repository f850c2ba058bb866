/*
 * Hosts a P2PView video surface together with a LoadingView and chooses what to show from state.
 * In STATE_LOADING only loadingView is drawn and animated, and in STATE_READY only P2PView
 * children are drawn. In STATE_NONE, onDraw paints tempBitmap from updateImage, stretched to fill,
 * with a play icon centred on top, and children other than noneView are skipped. Every touch is
 * taken by this layout and passed to the GestureDetector set through setGestureDetector.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.p2p.core.GestureDetector;
import com.p2p.core.P2PView;
import com.eldetra.R;
import com.eldetra.db.AccountPersist;
import com.eldetra.utils.ImageUtils;
import com.eldetra.utils.Utils;

import java.io.File;

public class P2PLinearLayout extends LinearLayout {

	public static final int STATE_NONE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_READY = 2;
	static final int PLAY_ICON_SIZE = 80;
	LoadingView loadingView;
	int state = STATE_NONE;
	Bitmap playBitmap;
	Bitmap tempBitmap;
	View noneView;

	public P2PLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		playBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_play_device);
		loadingView = new LoadingView(context);
		loadingView.setBackgroundColor(Color.BLACK);

		addView(loadingView);
	}

	/**
	 * Static, so it is shared by every instance; it is set when any touch is intercepted and
	 * cleared on up or cancel.
	 */
	public static boolean isTouch;
	protected GestureDetector mGestureDetector;

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.mGestureDetector = gestureDetector;
	}

	@Override
	public void addView(android.view.View child) {
		if (child instanceof P2PView) {
			// Moving a P2PView to index 0 makes it draw before, and so beneath, later children;
			// addView(child, 0) is a different overload, so this does not recurse.
			addView(child, 0);
		} else {
			super.addView(child);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (state == STATE_NONE) {
			if (tempBitmap != null) {
				canvas.drawBitmap(tempBitmap, new Rect(0, 0,
						tempBitmap.getWidth(), tempBitmap.getHeight()),
						new RectF(0, 0, getWidth(), getHeight()), null);
			}
			// The icon is a PLAY_ICON_SIZE dp square, centred: a 400px view with a 160px icon
			// gives left 120 and right 280.
			int left = (getWidth() - Utils.dp2px(getContext(), PLAY_ICON_SIZE)) / 2;
			int top = (getHeight() - Utils.dp2px(getContext(), PLAY_ICON_SIZE)) / 2;
			int right = left + Utils.dp2px(getContext(), PLAY_ICON_SIZE);
			int bottom = top + Utils.dp2px(getContext(), PLAY_ICON_SIZE);
			canvas.drawBitmap(playBitmap, new Rect(0, 0, playBitmap.getWidth(),
					playBitmap.getHeight()), new RectF(left, top, right, bottom),
					null);
		}
	}

	public void updateImage(String contactId) {
		try {
			// Loads from external storage under the account's threeNum folder. A null result or
			// any exception keeps the previous tempBitmap, and the view is redrawn either way.
			Bitmap b = ImageUtils.getBitmap(
					new File(Environment.getExternalStorageDirectory() + "/screenshot/tempHead/"
							+ AccountPersist.threeNum + "/" + contactId + ".jpg"),
					300, 300);
			if (b != null) {
				tempBitmap = b;
			}
		} catch (Exception e) {

		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				View view = getChildAt(i);
				// The P2PView fills the view from the top-left. The LoadingView is centred, which,
				// given its full-size measure, also places it at 0,0. Other children are measured
				// by super but not laid out here.
				if (view instanceof P2PView) {
					view.layout(0, 0, view.getMeasuredWidth(),
							view.getMeasuredHeight());
				}
				if (view instanceof LoadingView) {
					view.layout(
							(getMeasuredWidth() - view.getMeasuredWidth()) / 2,
							(getMeasuredHeight() - view.getMeasuredHeight()) / 2,
							(getMeasuredWidth() - view.getMeasuredWidth()) / 2
									+ view.getMeasuredWidth(),
							(getMeasuredHeight() - view.getMeasuredHeight()) / 2
									+ view.getMeasuredHeight());
				}
			}
		}
	}

	public void removeP2PView() {
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view instanceof P2PView) {
				this.removeView(view);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure sets this view's size first; both child types are then forced to exactly
		// that size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (getChildCount() > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				View view = getChildAt(i);
				if (view instanceof P2PView) {
					view.measure(
							MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
									MeasureSpec.EXACTLY));
				}
				if (view instanceof LoadingView) {
					view.measure(
							MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
									MeasureSpec.EXACTLY));
				}
			}

		}
	}

	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Drawing is filtered by state; a skipped child keeps its layout and is simply not
		// painted.
		boolean more = false;
		if (state == STATE_NONE) {
			if (child == noneView) {
				Log.e("myq", "drawNone");
				more = super.drawChild(canvas, child, drawingTime);
			}
		} else if (state == STATE_LOADING) {
			if (child == loadingView) {
				more = super.drawChild(canvas, child, drawingTime);
			}
		} else if (state == STATE_READY) {
			if (child instanceof P2PView) {
				more = super.drawChild(canvas, child, drawingTime);
			}
		}
		return more;
	}

	public void setState(int state) {
		this.state = state;
		// The animation runs only in STATE_LOADING; moving to any other state stops it.
		if (state == STATE_LOADING) {
			loadingView.startAnimating();
		} else {
			loadingView.stopAnimating();
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTouch = false;
			break;
		}
		// Returning true consumes every event, including ACTION_DOWN, so the rest of each gesture
		// comes here.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		isTouch = true;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTouch = false;
			break;
		}
		// Intercepting everything means children never receive touch events; all of them go to
		// onTouchEvent.
		return true;
	}
}
