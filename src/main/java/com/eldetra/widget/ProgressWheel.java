package com.eldetra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.eldetra.utils.Utils;

/**
 * Indeterminate spinner: an arc turning round in the square the view is given. It spins from the
 * start (so a wheel inflated from XML turns with no call) for as long as it is shown.
 */
public class ProgressWheel extends View {
	private static final int DEFAULT_SIZE = 40;
	private static final int ARC_LENGTH = 100;
	private static final float DEGREES_PER_SECOND = 270f;

	private final Paint mBarPaint = new Paint();
	private final RectF mBounds = new RectF();
	private float mAngle;
	private long mLastTime;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBarPaint.setAntiAlias(true);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeCap(Paint.Cap.ROUND);
		mBarPaint.setColor(0xff64ba01);
	}

	/** Starts the turn; as the wheel spins from the start, this only restarts the timing. */
	public void spin() {
		mLastTime = 0;
		invalidate();
	}

	public void setBarColor(int color) {
		mBarPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = Utils.dp2px(getContext(), DEFAULT_SIZE);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(width, height);
		float stroke = Math.max(2f, size / 10f);
		mBarPaint.setStrokeWidth(stroke);
		float left = getPaddingLeft() + (width - size) / 2 + stroke / 2;
		float top = getPaddingTop() + (height - size) / 2 + stroke / 2;
		mBounds.set(left, top, left + size - stroke, top + size - stroke);

		long now = SystemClock.uptimeMillis();
		if (mLastTime != 0) {
			mAngle = (mAngle + (now - mLastTime) * DEGREES_PER_SECOND / 1000f) % 360;
		}
		mLastTime = now;
		canvas.drawArc(mBounds, mAngle - 90, ARC_LENGTH, false, mBarPaint);
		// Asks for the next frame; nothing is drawn (so nothing turns) while the wheel is hidden.
		invalidate();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Drawing pauses while hidden; the turn goes on from where it stood, not with a jump.
		mLastTime = 0;
	}
}
