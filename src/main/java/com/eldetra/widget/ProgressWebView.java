/*
 * The constructor adds a horizontal ProgressBar as a child of the WebView, 3 dp high at the top
 * left, and installs a WebChromeClient that keeps it hidden at 100 and shows it below that. A
 * later setWebChromeClient call replaces this client, and the bar then no longer follows loading.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.eldetra.utils.Utils;

/**
 * A WebView with a thin green progress bar along its top edge while a page loads.
 */
public class ProgressWebView extends WebView {
	private static final int PROGRESS_HEIGHT = 3;

	private ProgressBar mProgressBar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// The ClipDrawable shows only the left part of the colour that matches the bar's progress
		// out of its max.
		mProgressBar.setProgressDrawable(new ClipDrawable(new ColorDrawable(0xff64ba01),
				Gravity.LEFT, ClipDrawable.HORIZONTAL));
		mProgressBar.setMax(100);
		mProgressBar.setVisibility(GONE);
		// These LayoutParams take width, height, x and y; x = 0 and y = 0 pin the bar to the top
		// left.
		addView(mProgressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Utils.dp2px(context, PROGRESS_HEIGHT), 0, 0));
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 40 shows the bar filled to 40 of 100; 100 or more hides it.
				if (newProgress >= 100) {
					mProgressBar.setVisibility(GONE);
				} else {
					mProgressBar.setVisibility(VISIBLE);
					mProgressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}
}
