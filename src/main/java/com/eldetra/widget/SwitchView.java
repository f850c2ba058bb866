/*
 * Draws an on/off switch as a grey pill-shaped outline with a round knob, green at the right end
 * when on and light grey at the left end when off. The state changes only through toggle, which
 * also redraws.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.eldetra.utils.Utils;

public class SwitchView extends View {
    Paint mPaint = new Paint();
    boolean isOn = false;

    static final int STROKE_WIDTH = 1;

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(Utils.dp2px(context, STROKE_WIDTH));
		isOn = false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // The outline is inset by one stroke width so the stroke is not clipped at the view edges.
        int offset = Utils.dp2px(getContext(), STROKE_WIDTH);

		if (isOn) {
			// draw frame
            mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xff727272);
            // A corner radius of half the height turns the rectangle into a pill.
            canvas.drawRoundRect(new RectF(offset, offset, getWidth() - offset, getHeight() - offset), getHeight() / 2, getHeight() / 2, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xff64ba01);
			// The knob radius is a third of the height, centred half a height in from the right
			// end; a 120 x 60 view puts it at x 90 with radius 20.
			canvas.drawCircle(getWidth() - getHeight() / 2, getHeight() / 2, getHeight() / 3, mPaint);
		} else {
			// draw frame
            mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xff727272);
            canvas.drawRoundRect(new RectF(offset, offset, getWidth() - offset, getHeight() - offset), getHeight() / 2, getHeight() / 2, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xffb6b6b6);
			// The off knob mirrors this at the left end, half a height in from the edge.
			canvas.drawCircle(getHeight() / 2, getHeight() / 2, getHeight() / 3, mPaint);
		}
	}

	public boolean isOn() {
		return isOn;
	}

	public void toggle(boolean isOn) {
		this.isOn = isOn;
		invalidate();
	}
}
