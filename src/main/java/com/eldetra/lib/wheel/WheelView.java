package com.eldetra.lib.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.LinkedList;
import java.util.List;

/**
 * Vertical picker wheel. The adapter's item views are stacked one under the other and the current
 * item sits in the middle row, which is marked. Dragging turns the wheel (not while disabled);
 * when the finger lets go it settles on the item nearest the middle. scroll() turns it by a number
 * of items. Scrolling listeners hear onScrollingStarted when a turn starts and
 * onScrollingFinished when the wheel has come to rest.
 */
public class WheelView extends View {
	private static final int DEFAULT_VISIBLE_ITEMS = 3;
	private static final int SETTLE_DURATION = 300;
	/** A fling turns the wheel on by its speed (px/s) times this many seconds. */
	private static final float FLING_SECONDS = 0.2f;
	private static final int LINE_COLOR = 0xff64ba01;
	private static final int CENTER_COLOR = 0x1a64ba01;

	private WheelViewAdapter mViewAdapter;
	private int mCurrentItem;
	private boolean isCyclic;
	private boolean isScrolling;
	/** How far (px) the items are drawn below their rows; the middle row is mCurrentItem's. */
	private float mScrollOffset;
	private int mItemHeight;
	private final SparseArray<View> mItemViews = new SparseArray<View>();
	private final List<OnWheelScrollListener> mScrollingListeners = new LinkedList<OnWheelScrollListener>();
	private ValueAnimator mAnimator;

	private VelocityTracker mVelocityTracker;
	private float mDownY;
	private float mLastY;
	private boolean isDragging;
	private int mTouchSlop;

	private final Paint mPaint = new Paint();

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			clearItems();
		}

		@Override
		public void onInvalidated() {
			clearItems();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPaint.setAntiAlias(true);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (mViewAdapter != null) {
			mViewAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mViewAdapter = adapter;
		if (mViewAdapter != null) {
			mViewAdapter.registerDataSetObserver(mDataObserver);
		}
		clearItems();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Shows item index in the middle at once. An index out of range wraps round on a cyclic wheel
	 * and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			index = wrap(index, count);
		}
		stopAnimation();
		mScrollOffset = 0;
		mCurrentItem = index;
		finishScrolling();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		isCyclic = cyclic;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	/**
	 * Turns the wheel by itemsToScroll items (negative: back) in time ms. The current item is the
	 * new one from now on (wrapped round on a cyclic wheel, else kept in range); the wheel shows
	 * the turn and then tells the listeners it has finished.
	 */
	public void scroll(int itemsToScroll, int time) {
		stopAnimation();
		startScrolling();
		settle(itemsToScroll, time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0 || getItemHeight() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mLastY = mDownY;
			// A touch on a turning wheel stops it and carries the turn on by hand.
			isDragging = mAnimator != null;
			stopAnimation();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			if (!isDragging && Math.abs(y - mDownY) > mTouchSlop) {
				isDragging = true;
				startScrolling();
			}
			if (isDragging) {
				drag(y - mLastY);
			}
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isDragging) {
				isDragging = false;
				float fling = 0;
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					mVelocityTracker.computeCurrentVelocity(1000);
					fling = mVelocityTracker.getYVelocity() * FLING_SECONDS;
				}
				settle(-Math.round((mScrollOffset + fling) / getItemHeight()), SETTLE_DURATION);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			for (int i = 0; i < getItemsCount(); i++) {
				View view = getItemView(i);
				view.measure(unspecified, unspecified);
				width = Math.max(width, view.getMeasuredWidth());
			}
		}
		setMeasuredDimension(
				resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(getItemHeight() * DEFAULT_VISIBLE_ITEMS + getPaddingTop()
						+ getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int itemHeight = getItemHeight();
		if (count == 0 || itemHeight == 0) {
			return;
		}
		int left = getPaddingLeft();
		int width = getWidth() - left - getPaddingRight();
		float centerTop = getPaddingTop()
				+ (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2f;

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(CENTER_COLOR);
		canvas.drawRect(left, centerTop, left + width, centerTop + itemHeight, mPaint);

		// Rows k = -1, 0, 1... are drawn at centerTop + k * itemHeight + mScrollOffset; only those
		// that show are drawn.
		int first = (int) Math.floor((-itemHeight - centerTop - mScrollOffset) / itemHeight);
		int last = (int) Math.ceil((getHeight() - centerTop - mScrollOffset) / itemHeight);
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
		for (int k = first; k <= last; k++) {
			int index = mCurrentItem + k;
			if (isCyclic) {
				index = wrap(index, count);
			} else if (index < 0 || index >= count) {
				continue;
			}
			View view = getItemView(index);
			view.measure(widthSpec, heightSpec);
			view.layout(0, 0, width, itemHeight);
			canvas.save();
			canvas.translate(left, centerTop + k * itemHeight + mScrollOffset);
			view.draw(canvas);
			canvas.restore();
		}

		mPaint.setColor(LINE_COLOR);
		mPaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
		canvas.drawLine(left, centerTop, left + width, centerTop, mPaint);
		canvas.drawLine(left, centerTop + itemHeight, left + width, centerTop + itemHeight, mPaint);
	}

	private int getItemsCount() {
		return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
	}

	private View getItemView(int index) {
		View view = mItemViews.get(index);
		if (view == null) {
			view = mViewAdapter.getItem(index, null, null);
			mItemViews.put(index, view);
		}
		return view;
	}

	/** The height of a row: the item views' layout height, or else their own measured height. */
	private int getItemHeight() {
		if (mItemHeight == 0 && getItemsCount() > 0) {
			View view = getItemView(0);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params != null && params.height > 0) {
				mItemHeight = params.height;
			} else {
				int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				view.measure(unspecified, unspecified);
				mItemHeight = view.getMeasuredHeight();
			}
		}
		return mItemHeight;
	}

	private void clearItems() {
		mItemViews.clear();
		mItemHeight = 0;
		requestLayout();
		invalidate();
	}

	/** Moves the items by dy px under the finger, changing the current item as rows pass the middle. */
	private void drag(float dy) {
		int count = getItemsCount();
		int itemHeight = getItemHeight();
		mScrollOffset += dy;
		while (mScrollOffset > itemHeight / 2f && (isCyclic || mCurrentItem > 0)) {
			mCurrentItem = wrap(mCurrentItem - 1, count);
			mScrollOffset -= itemHeight;
		}
		while (mScrollOffset < -itemHeight / 2f && (isCyclic || mCurrentItem < count - 1)) {
			mCurrentItem = wrap(mCurrentItem + 1, count);
			mScrollOffset += itemHeight;
		}
		if (!isCyclic) {
			if (mCurrentItem == 0 && mScrollOffset > 0) {
				mScrollOffset = 0;
			}
			if (mCurrentItem == count - 1 && mScrollOffset < 0) {
				mScrollOffset = 0;
			}
		}
		invalidate();
	}

	/**
	 * Makes the item that lies `items` rows on the current one, keeping the picture where it is,
	 * and then lets the rows glide into place; the turn finishes when they are there.
	 */
	private void settle(int items, int time) {
		int count = getItemsCount();
		int target = mCurrentItem + items;
		int moved = items;
		if (isCyclic && count > 0) {
			target = wrap(target, count);
		} else {
			target = Math.max(0, Math.min(count - 1, target));
			moved = target - mCurrentItem;
		}
		mScrollOffset += moved * getItemHeight();
		mCurrentItem = target;

		final ValueAnimator animator = ValueAnimator.ofFloat(mScrollOffset, 0);
		animator.setDuration(time);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mScrollOffset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (mAnimator != animator) {
					return;
				}
				mAnimator = null;
				mScrollOffset = 0;
				invalidate();
				finishScrolling();
			}
		});
		mAnimator = animator;
		animator.start();
	}

	/** Stops a running turn where it is, without finishing it. */
	private void stopAnimation() {
		if (mAnimator != null) {
			ValueAnimator animator = mAnimator;
			mAnimator = null;
			animator.cancel();
		}
	}

	private void startScrolling() {
		if (!isScrolling) {
			isScrolling = true;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrolling) {
			isScrolling = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	private static int wrap(int index, int count) {
		return (index % count + count) % count;
	}
}
