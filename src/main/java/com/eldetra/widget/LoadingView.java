/*
 * Wraps a SmoothProgressBar inflated from R.layout.progress_smooth. The bar spans this view's full
 * width at PROGRESS_HEIGHT dp tall and is centred vertically. startAnimating and stopAnimating
 * forward to the bar's progressive start and stop.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.eldetra.R;
import com.eldetra.utils.Utils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class LoadingView extends RelativeLayout {
	static final int PROGRESS_HEIGHT = 5;

	SmoothProgressBar progressBar;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Inflating with a null root drops layout params from the XML root, so the bar's size and
	 * position come only from onMeasure and onLayout.
	 */
	public LoadingView(Context context) {
		super(context);
		progressBar = (SmoothProgressBar) LayoutInflater.from(context).inflate(
				R.layout.progress_smooth, null);
		addView(progressBar);
	}

	/**
	 * Adds the same bar, as onMeasure and onLayout read getChildAt(0).
	 */
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressBar = (SmoothProgressBar) LayoutInflater.from(context).inflate(
				R.layout.progress_smooth, null);
		addView(progressBar);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View view = getChildAt(0);
		// A 200px-tall view with a 10px bar places it from 95 to 105.
		view.layout(
				0,
				(getMeasuredHeight() - view.getMeasuredHeight()) / 2,
				view.getMeasuredWidth(),
				(getMeasuredHeight() - view.getMeasuredHeight()) / 2
						+ view.getMeasuredHeight());
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure runs first so that getMeasuredWidth below holds this view's own width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View view = getChildAt(0);
		view.measure(
				MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.dp2px(getContext(), PROGRESS_HEIGHT),
						MeasureSpec.EXACTLY));
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void startAnimating() {
		progressBar.progressiveStart();
	}

	public void stopAnimating() {
		progressBar.progressiveStop();
	}
}
