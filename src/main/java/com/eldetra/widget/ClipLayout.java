package com.eldetra.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * A FrameLayout whose own children are the base content, with a stack of ClipPages over it.
 * pushClipPage adds the page's view on top and reveals it with a circle growing from the page's
 * (cx, cy) to the farthest corner; popClipPage shrinks the top page's circle back to its
 * (cx, cy) and then takes its view away. The stack changes at once; the page callbacks run when
 * the animation ends.
 */
public class ClipLayout extends FrameLayout {
	private static final int DURATION = 400;

	private final Stack<ClipPage> mPageStack = new Stack<ClipPage>();
	private final Map<View, Clip> mClips = new HashMap<View, Clip>();
	private final Path mClipPath = new Path();

	public ClipLayout(Context context) {
		super(context);
	}

	public ClipLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Stack<ClipPage> getPageStack() {
		return mPageStack;
	}

	public void pushClipPage(final ClipPage page) {
		mPageStack.push(page);
		page.attachClipLayout(this);
		View view = page.getPageView();
		endClip(view);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		startClip(view, page.getCx(), page.getCy(), true, new Runnable() {
			@Override
			public void run() {
				page.onClipPagePushEnd();
			}
		});
	}

	public void popClipPage() {
		if (mPageStack.isEmpty()) {
			return;
		}
		final ClipPage page = mPageStack.pop();
		final View view = page.getPageView();
		endClip(view);
		startClip(view, page.getCx(), page.getCy(), false, new Runnable() {
			@Override
			public void run() {
				removeView(view);
				page.onClipPagePopEnd();
			}
		});
	}

	/** Runs a still running animation of view to its end (and its callback) at once. */
	private void endClip(View view) {
		Clip clip = mClips.get(view);
		if (clip != null) {
			clip.animator.end();
		}
	}

	private void startClip(final View view, int cx, int cy, boolean grow, final Runnable onEnd) {
		float maxRadius = (float) Math.hypot(Math.max(cx, getWidth() - cx),
				Math.max(cy, getHeight() - cy));
		final Clip clip = new Clip();
		clip.cx = cx;
		clip.cy = cy;
		clip.radius = grow ? 0 : maxRadius;
		clip.animator = ValueAnimator.ofFloat(clip.radius, grow ? maxRadius : 0);
		clip.animator.setDuration(DURATION);
		clip.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				clip.radius = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		clip.animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mClips.remove(view);
				invalidate();
				onEnd.run();
			}
		});
		mClips.put(view, clip);
		clip.animator.start();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		Clip clip = mClips.get(child);
		if (clip == null) {
			return super.drawChild(canvas, child, drawingTime);
		}
		canvas.save();
		mClipPath.reset();
		mClipPath.addCircle(clip.cx, clip.cy, clip.radius, Path.Direction.CW);
		canvas.clipPath(mClipPath);
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return more;
	}

	private static class Clip {
		float cx;
		float cy;
		float radius;
		ValueAnimator animator;
	}
}
