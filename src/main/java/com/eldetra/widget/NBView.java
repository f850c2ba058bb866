/*
 * Picks an integer from 0 to WHEEL_MAX_VALUE on a cyclic WheelView, with a minus button and a plus
 * button drawn as lines. The buttons don't move the wheel themselves; they only call
 * OnButtonClickListener, and callers change the wheel through setWheelValue or setCurrentItem.
 * When a scroll finishes, scrolledListener reports the wheel's current item through
 * onWheelValueChanged. Layout puts the wheel centred at the top and each button centred in the
 * free strip on its side.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldetra.lib.wheel.AbstractWheelAdapter;
import com.eldetra.lib.wheel.OnWheelScrollListener;
import com.eldetra.lib.wheel.WheelView;
import com.eldetra.utils.Utils;

public class NBView extends ViewGroup {
	/**
	 * Largest wheel value; since the adapter starts at 0, the wheel has 7 items.
	 */
	public static final int WHEEL_MAX_VALUE = 6;
	public static final int BUTTON_PRESSED_COLOR = 0xFF5BA407;
	public static final int BUTTON_NORMAL_COLOR = 0xFF64BA01;
	public static final int WHEEL_WIDTH = 100;
	public static final int BUTTON_SIZE = 40;
	public static final int WHEEL_ITEM_HEIGHT = 36;

	Context mContext;
	private boolean wheelScrolled = false;

	WheelView wheelView;
	NBAdapter mNBAdapter;
	PlusButton addButton;
	DecreaseButton decreaseButton;
	OnButtonClickListener mOnButtonClickListener;

	public NBView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		wheelView = new WheelView(context);
		wheelView.setEnabled(false);
		mNBAdapter = new NBAdapter(context, 0, WHEEL_MAX_VALUE);
		wheelView.setViewAdapter(mNBAdapter);
		wheelView.setCurrentItem(0);
		wheelView.addScrollingListener(scrolledListener);
		wheelView.setCyclic(true);
		addView(wheelView);

		addButton = new PlusButton(context);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnButtonClickListener != null) {
					mOnButtonClickListener.onPlusClick();
				}
			}
		});
		addView(addButton);

		decreaseButton = new DecreaseButton(context);
		decreaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnButtonClickListener != null) {
					mOnButtonClickListener.onDecreaseClick();

				}
			}
		});
		addView(decreaseButton);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		wheelView.layout(
				(getMeasuredWidth() - wheelView.getMeasuredWidth()) / 2,
				0,
				(getMeasuredWidth() - wheelView.getMeasuredWidth()) / 2
						+ wheelView.getMeasuredWidth(),
				wheelView.getMeasuredHeight());

		// Width of each side strip. A 600px view with a 200px wheel gives 200, so an 80px minus
		// button sits at 60..140, and the plus button, shifted by offsetX 400, sits at 460..540.
		int globalWidth = (getMeasuredWidth() - wheelView.getMeasuredWidth()) / 2;
		int globalHeight = getMeasuredHeight();

		// Uses addButton's measured size, which matches the minus button because both are measured
		// to BUTTON_SIZE.
		decreaseButton.layout(
				(globalWidth - addButton.getMeasuredWidth()) / 2,
				(globalHeight - addButton.getMeasuredHeight()) / 2,
				(globalWidth - addButton.getMeasuredWidth()) / 2
						+ addButton.getMeasuredWidth(),
				(globalHeight - addButton.getMeasuredHeight()) / 2
						+ addButton.getMeasuredHeight());

		int offsetX = globalWidth + wheelView.getMeasuredWidth();
		addButton.layout(
				(globalWidth - addButton.getMeasuredWidth()) / 2 + offsetX,
				(globalHeight - addButton.getMeasuredHeight()) / 2,
				(globalWidth - addButton.getMeasuredWidth()) / 2
						+ addButton.getMeasuredWidth() + offsetX,
				(globalHeight - addButton.getMeasuredHeight()) / 2
						+ addButton.getMeasuredHeight());
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The wheel and both buttons get fixed dp sizes regardless of the space offered; only this
		// view's own size follows the specs.
		wheelView.measure(MeasureSpec.makeMeasureSpec(
				Utils.dp2px(mContext, WHEEL_WIDTH), MeasureSpec.EXACTLY), MeasureSpec
				.makeMeasureSpec(Utils.dp2px(mContext, 108), MeasureSpec.EXACTLY));

		decreaseButton.measure(
				MeasureSpec.makeMeasureSpec(Utils.dp2px(mContext, BUTTON_SIZE),
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.dp2px(mContext, BUTTON_SIZE),
						MeasureSpec.EXACTLY));
		addButton.measure(
				MeasureSpec.makeMeasureSpec(Utils.dp2px(mContext, BUTTON_SIZE),
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.dp2px(mContext, BUTTON_SIZE),
						MeasureSpec.EXACTLY));

	}

	public void setWheelValue(int value) {
		// Values outside 0..WHEEL_MAX_VALUE are ignored silently.
		if (value > WHEEL_MAX_VALUE || value < 0)
			return;
		// Scrolls by the difference from the current item: going from 2 to 5 gives scroll(3, 200),
		// and a value equal to the current item gives 0.
		int s = value - wheelView.getCurrentItem();
		wheelView.scroll(s, 200);
	}

	public void setCurrentItem(int value) {
		// Unlike setWheelValue, passes the value straight to the wheel with no range check.
		wheelView.setCurrentItem(value);
	}

	public void setPlusEnabled(boolean isEnable) {
		addButton.setEnabled(isEnable);
	}

	public void setDecreaseEnable(boolean isEnable) {
		decreaseButton.setEnabled(isEnable);
	}

	public int getWheelValue() {
		return wheelView.getCurrentItem();
	}

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		mOnButtonClickListener = listener;
	}

	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {

		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			if (mOnButtonClickListener != null) {
				mOnButtonClickListener.onWheelValueChanged(wheelView
						.getCurrentItem());
			}
		}

	};

	/**
	 * Adapter showing the consecutive integers start..end, one per item.
	 */
	private static class NBAdapter extends AbstractWheelAdapter {
		Context context;
		int start;
		int end;

		public NBAdapter(Context context, int start, int end) {
			this.context = context;
			this.start = start;
			this.end = end;
		}

		@Override
		public int getItemsCount() {
			// The range is inclusive, so start 0 and end 6 give 7 items.
			return end - start + 1;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			// A recycled TextView is reused when given, so layout params, gravity, size and text
			// are all reset on every call.
			TextView view = (TextView) convertView;
			if (view == null) {
				view = new TextView(context);
			}
			view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp2px(context,
							WHEEL_ITEM_HEIGHT)));
			view.setGravity(Gravity.CENTER);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			// Item text is start plus index, e.g. index 3 shows 3 when start is 0.
			view.setText(String.valueOf(start + index));
			return view;
		}

	}

	/**
	 * Draws a plus as two crossing lines inset by BUTTON_ICON_MARGIN dp, in BUTTON_NORMAL_COLOR
	 * when enabled and gray otherwise.
	 */
	private class PlusButton extends View {
		public static final int BUTTON_ICON_MARGIN = 7;
		boolean isPressed = false;

		boolean isEnable = true;

		Paint mPaint = new Paint();

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			isEnable = enabled;
			invalidate();
		}

		public PlusButton(Context context) {
			super(context);
			mPaint.setAntiAlias(true);
			// Stroke width is in pixels, so line thickness does not scale with screen density.
			mPaint.setStrokeWidth(13);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (isEnable) {
				mPaint.setColor(BUTTON_NORMAL_COLOR);
			} else {
				mPaint.setColor(Color.GRAY);
			}
			canvas.drawLine(Utils.dp2px(mContext, BUTTON_ICON_MARGIN),
					getHeight() / 2,
					getWidth() - Utils.dp2px(mContext, BUTTON_ICON_MARGIN),
					getHeight() / 2, mPaint);
			canvas.drawLine(getWidth() / 2,
					Utils.dp2px(mContext, BUTTON_ICON_MARGIN), getWidth() / 2,
					getHeight() - Utils.dp2px(mContext, BUTTON_ICON_MARGIN),
					mPaint);
		}
	}

	/**
	 * Same as PlusButton but draws only the horizontal line.
	 */
	private class DecreaseButton extends View {
		public static final int BUTTON_ICON_MARGIN = 7;
		boolean isPressed = false;

		boolean isEnable = true;

		Paint mPaint = new Paint();

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			isEnable = enabled;
			invalidate();
		}

		public DecreaseButton(Context context) {
			super(context);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(13);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (isEnable) {
				mPaint.setColor(BUTTON_NORMAL_COLOR);
			} else {
				mPaint.setColor(Color.GRAY);
			}

			canvas.drawLine(Utils.dp2px(mContext, BUTTON_ICON_MARGIN),
					getHeight() / 2,
					getWidth() - Utils.dp2px(mContext, BUTTON_ICON_MARGIN),
					getHeight() / 2, mPaint);
		}
	}

	/**
	 * Callbacks from NBView: one for each button click, plus the wheel's item after each finished
	 * scroll.
	 */
	public interface OnButtonClickListener {
		void onPlusClick();

		void onDecreaseClick();

		void onWheelValueChanged(int value);
	}
}
