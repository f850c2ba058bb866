/*
 * Draws a record control: a record icon near the right edge that shrinks away once recording
 * starts, a stop icon that grows in at the centre, and a fading white circle that keeps growing
 * from the centre behind them. Clicks on either icon only forward to the registered
 * OnButtonClickListener, so the caller decides when to call startAnimating and stopAnimating. The
 * isAnimating flag is shared by those two methods and the animator callbacks: the first
 * startAnimating call swaps the icons, and while the flag stays set each one-second circle sweep
 * starts the next one when it ends. Each sweep writes progress, which onDraw reads to size and
 * fade the circle.
 */
package com.eldetra.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.eldetra.R;
import com.eldetra.utils.Utils;

public class RecordView extends ViewGroup {
    /**
     * Side of both icons in dp, converted to pixels with Utils.dp2px in onMeasure and onLayout.
     */
    private static final int IMAGE_BUTTON_SIZE = 28;
    ImageView imageButton;
    ImageView imageStop;

    OnButtonClickListener mOnButtonClickListener;

    Paint mPaint;
    /**
     * Fraction of the current circle sweep, from 0 to 1; onDraw turns it into the radius and the
     * opacity of the circle.
     */
    float progress = 0;
    /**
     * Set by the first startAnimating call and cleared by stopAnimating; the sweep callbacks check
     * it before they repeat.
     */
    private boolean isAnimating = false;

    public interface OnButtonClickListener {
        public void onStartClick();

        public void onStopClick();
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; without this the circle would never be drawn.
        this.setWillNotDraw(false);
        imageButton = new ImageView(context);
        imageButton.setImageResource(R.drawable.ic_record);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageButton);

        imageStop = new ImageView(context);
        imageStop.setImageResource(R.drawable.ic_stop);
        imageStop.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageStop);
        // The stop icon starts hidden and disabled, and startAnimating shows and enables it.
        imageStop.setVisibility(GONE);
        imageStop.setEnabled(false);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnButtonClickListener != null) {
                    mOnButtonClickListener.onStartClick();
                }

            }
        });

        imageStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnButtonClickListener != null) {
                    mOnButtonClickListener.onStopClick();
                }

            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = Utils.dp2px(this.getContext(), IMAGE_BUTTON_SIZE);
        // The record icon is vertically centred, 10 dp in from the right edge. With a 56 px icon
        // (28 dp at density 2) in a 400 x 100 view, it spans x 324 to 380 and y 22 to 78.
        imageButton
                .layout(getMeasuredWidth()
                        - size
                        - Utils.dp2px(this.getContext(), 10), (this
                        .getMeasuredHeight() - size) / 2, this.getMeasuredWidth()
                        - Utils.dp2px(this.getContext(), 10), (this
                        .getMeasuredHeight() - size)
                        / 2 + size);
        // The stop icon is centred in the view, the same point the circle is drawn from.
        imageStop.layout((this.getMeasuredWidth() - size) / 2,
                (this.getMeasuredHeight() - size) / 2,
                (this.getMeasuredWidth() - size) / 2 + size,
                (this.getMeasuredHeight() - size) / 2 + size);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the size its parent allows, and both icons are then forced to exactly
        // IMAGE_BUTTON_SIZE dp square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        imageButton.measure(MeasureSpec.makeMeasureSpec(
                Utils.dp2px(this.getContext(), IMAGE_BUTTON_SIZE),
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                Utils.dp2px(this.getContext(), IMAGE_BUTTON_SIZE),
                MeasureSpec.EXACTLY));
        imageStop.measure(MeasureSpec.makeMeasureSpec(
                Utils.dp2px(this.getContext(), IMAGE_BUTTON_SIZE),
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                Utils.dp2px(this.getContext(), IMAGE_BUTTON_SIZE),
                MeasureSpec.EXACTLY));
    }

    public void startAnimating() {
        // The first call swaps the icons and starts the first sweep when the shrink ends; later
        // calls, made while recording, only run another sweep.
        if (!isAnimating) {
            isAnimating = true;
            // The enabled states flip at once, before the shrink finishes, so from here on only
            // the stop icon reacts to clicks.
            imageButton.setEnabled(false);
            imageStop.setEnabled(true);
            // The record icon shrinks to nothing on both axes in 300 ms; only the X animator
            // carries the listener that starts the next phase.
            ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(imageButton,
                    "scaleY", 1.0f, 0.0f).setDuration(300);
            animatorScaleY.start();
            ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(imageButton,
                    "scaleX", 1.0f, 0.0f);
            animatorScaleX.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // A stop before the icons swapped leaves the record icon.
                    if (!isAnimating) {
                        return;
                    }
                    // The stop icon grows past full size to 1.3 and settles at 1.0 over 300 ms,
                    // which gives a small overshoot.
                    imageStop.setVisibility(View.VISIBLE);
                    ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(
                            imageStop, "scaleY", 0.0f, 1.3f, 1.0f).setDuration(
                            300);
                    animatorScaleY.start();

                    ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(
                            imageStop, "scaleX", 0.0f, 1.3f, 1.0f).setDuration(
                            300);
                    animatorScaleX.start();

                    // create expanding circle animation
                    ValueAnimator vAnimator = ValueAnimator.ofFloat(0f, 1f);
                    // Each sweep moves progress from 0 to 1 over one second, easing in and out.
                    vAnimator.setDuration(1000);
                    vAnimator
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                    vAnimator
                            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(
                                        ValueAnimator animation) {
                                    float value = (Float) animation
                                            .getAnimatedValue();
                                    progress = value;
                                    invalidate();
                                    // On the last frame progress reaches 1. If recording is still
                                    // on, startAnimating is called again, and because isAnimating
                                    // is set it takes the else branch and starts a fresh sweep.
                                    // The circle therefore pulses until stopAnimating clears the
                                    // flag.
                                    if (progress >= 1f && isAnimating) {
                                        // repeat the animation
                                        startAnimating();

                                    }
                                }
                            });
                    vAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            });
            animatorScaleX.setDuration(300).start();
        } else {
            // This is the same sweep as above, started directly because the icons are already
            // swapped.
            ValueAnimator vAnimator = ValueAnimator.ofFloat(0f, 1f);
            vAnimator.setDuration(1000);
            vAnimator
                    .setInterpolator(new AccelerateDecelerateInterpolator());
            vAnimator
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(
                                ValueAnimator animation) {
                            float value = (Float) animation
                                    .getAnimatedValue();
                            progress = value;
                            invalidate();
                            if (progress >= 1f && isAnimating) {
                                // repeat the animation
                                startAnimating();

                            }
                        }
                    });
            vAnimator.start();
        }

    }

    public void stopAnimating() {
        // The icon swap is undone only if recording was on, but the flag is cleared in every case,
        // which stops the next sweep from repeating.
        if (isAnimating) {
            imageButton.setEnabled(true);
            imageStop.setEnabled(false);
            // The stop icon shrinks to nothing in 200 ms; the X animator's listener then hides it
            // and pops the record icon back.
            ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(imageStop,
                    "scaleY", 1.0f, 0.0f).setDuration(200);
            animatorScaleY.start();
            ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(imageStop,
                    "scaleX", 1.0f, 0.0f);
            animatorScaleX.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    imageStop.setVisibility(View.GONE);

                    // The record icon returns from scale 0 through 1.2 to 1.0 over 200 ms.
                    ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(
                            imageButton, "scaleY", 0.0f, 1.2f, 1.0f)
                            .setDuration(200);
                    animatorScaleY.start();

                    ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(
                            imageButton, "scaleX", 0.0f, 1.2f, 1.0f)
                            .setDuration(200);
                    animatorScaleX.start();
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            });
            animatorScaleX.setDuration(200).start();
        }
        // The running sweep is not cancelled. It finishes its second and does not repeat, because
        // isAnimating is now false, and it leaves progress at 1, where the circle is fully
        // transparent.
        isAnimating = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Opacity falls as the circle grows: at progress 0.25 alpha is (int)(255 * 0.75) = 191,
        // and at 1 it is 0.
        int alpha = (int) (255f * (1f - progress));

        // The alpha goes into the top byte over white RGB, so the circle is white at that alpha.
        mPaint.setColor(0xffffff | (alpha << 24));
        // The radius is the view width times progress, so at full progress the circle reaches a
        // full width out from the centre, beyond the view edges.
        canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2,
                this.getWidth() * progress, mPaint);
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }
}
