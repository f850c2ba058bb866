/*
 * Draws a horizontal seek bar: a grey rounded track, a green filled part up to the current
 * progress, and a green round thumb, all rebuilt on each draw. Touches set progress from the
 * finger's x position through setProgress, which clamps it to 0..1 and redraws. The
 * OnSliderEndListener hears the value only when the finger lifts or the gesture is cancelled, not
 * during moves.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.eldetra.utils.ImageUtils;

/**
 * SliderView
 * <p>
 * This is a custom seek bar
 *
 */
public class SliderView extends ImageView {
    boolean isDown;
    /**
     * The filled fraction of the track, kept within 0..1 by setProgress; it starts at 0.3.
     */
    float progress;

    Paint mPaint = new Paint();
    OnSliderEndListener mOnSliderEndListener;

    /**
     * Thumb radius in pixels. The track is inset by this amount at both ends so the thumb stays
     * inside the view at 0 and at 1.
     */
    private static final int CIRCLE_RADIUS = 26;
    /**
     * Track thickness in pixels.
     */
    private static final int SLIDER_HEIGHT = 5;

    public interface OnSliderEndListener {
        public void onSliderEnd(float progress);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        progress = 0.3f;
    }

    public void setOnSliderEndListener(OnSliderEndListener onSliderEndListener) {
        this.mOnSliderEndListener = onSliderEndListener;
    }

    public void setProgress(float percent) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        if (percent > 1.0) {
            percent = 1.0f;
        } else if (percent < 0) {
            percent = 0.0f;
        }
        this.progress = percent;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // draw background
        // Kept at least 1px, since createBitmap throws for a width of 0 or less.
        Bitmap background = Bitmap.createBitmap(Math.max(1, getWidth() -  2 * CIRCLE_RADIUS), SLIDER_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas();
        backgroundCanvas.setBitmap(background);
        backgroundCanvas.drawColor(0xff727272);
        background = ImageUtils.roundCorners(background, 2f);
        // The track is vertically centred and starts CIRCLE_RADIUS px in from the left.
        canvas.drawBitmap(background, CIRCLE_RADIUS, (getHeight() - SLIDER_HEIGHT) / 2, null);

        // draw progress
        int width = (int) (progress * background.getWidth());
        // The filled width is progress times the track width, truncated, and 0 is raised to 1 px
        // because createBitmap rejects a width of 0. In a 300 px view the track is 248 px wide,
        // and progress 0.5 gives 124 px.
        width = width <= 0 ? 1 : width;
        Bitmap foreground = Bitmap.createBitmap(width, SLIDER_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas foregroundCanvas = new Canvas();
        foregroundCanvas.setBitmap(foreground);
        foregroundCanvas.drawColor(0xff64ba01);
        foreground = ImageUtils.roundCorners(foreground, 2f);
        canvas.drawBitmap(foreground, CIRCLE_RADIUS, (getHeight() - SLIDER_HEIGHT) / 2, null);

        // draw circle button
        mPaint.setColor(0xff5ba407);
        mPaint.setStyle(Paint.Style.FILL);
        // The thumb centre sits at the end of the filled part: 0.5 on a 248 px track gives x = 124
        // + 26 = 150.
        canvas.drawCircle((progress * (float) background.getWidth() + CIRCLE_RADIUS), getHeight() / 2, CIRCLE_RADIUS, mPaint);

        background.recycle();
        foreground.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Progress is x divided by the whole view width, so x 75 in a 300 px view gives 0.25.
        float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDown = true;
                break;
            case MotionEvent.ACTION_UP:
                isDown = false;
                // This local shadows the field and stays in scope for the later cases, so MOVE and
                // CANCEL assign it too. Only setProgress clamps, so the listener gets the clamped
                // field, from 0 to 1.
                float progress = x / this.getWidth();
                setProgress(progress);
                if (mOnSliderEndListener != null)
                    mOnSliderEndListener.onSliderEnd(this.progress);
                break;
            case MotionEvent.ACTION_MOVE:
                progress = x / this.getWidth();
                setProgress(progress);
                break;
            case MotionEvent.ACTION_CANCEL:
                isDown = false;
                progress = x / this.getWidth();
                setProgress(progress);
                if (mOnSliderEndListener != null)
                    mOnSliderEndListener.onSliderEnd(this.progress);
                break;
            default:
                break;
        }

        // Every event is consumed, so the view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
}
