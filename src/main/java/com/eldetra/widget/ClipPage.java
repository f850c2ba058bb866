package com.eldetra.widget;

import android.content.Context;
import android.view.View;

/**
 * A page that a ClipLayout shows over its content. The page's view is built once, by
 * onCreateView, the first time the page is pushed. (cx, cy) is the centre of the circle that
 * reveals the page on push and hides it on pop, in the ClipLayout's coordinates.
 *
 * Subclasses are inner classes of screens and views, so every field here is private and the
 * package-private helpers have names of their own: a member here would hide the outer class's
 * member of the same name inside them.
 */
public abstract class ClipPage {
	private final Context mPageContext;
	private View mPageView;
	private ClipLayout mPageLayout;
	private int mPageCx;
	private int mPageCy;

	public ClipPage(Context context) {
		mPageContext = context;
	}

	public abstract View onCreateView(Context context);

	/** Called when the push animation has ended; the page's views can be found from here on. */
	public void onClipPagePushEnd() {
	}

	/** Called when the pop animation has ended and the page's view was taken away. */
	public void onClipPagePopEnd() {
		onClipPageDetached();
	}

	public void onClipPageDetached() {
	}

	public void setCx(int cx) {
		mPageCx = cx;
	}

	public void setCy(int cy) {
		mPageCy = cy;
	}

	/** The ClipLayout this page was last pushed into. */
	public ClipLayout getClipLayout() {
		return mPageLayout;
	}

	int getCx() {
		return mPageCx;
	}

	int getCy() {
		return mPageCy;
	}

	View getPageView() {
		if (mPageView == null) {
			mPageView = onCreateView(mPageContext);
		}
		return mPageView;
	}

	void attachClipLayout(ClipLayout layout) {
		mPageLayout = layout;
	}
}
