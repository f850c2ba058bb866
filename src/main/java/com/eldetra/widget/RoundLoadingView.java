/*
 * Shows a black rounded panel that holds a white spinning ProgressWheel until an image is
 * supplied, then draws that image inset inside the panel instead. setImageBitmap switches between
 * the two states: a non-null bitmap hides the wheel and is kept for onDraw, and null brings the
 * wheel back.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.eldetra.utils.Utils;

public class RoundLoadingView extends ViewGroup {
    ProgressWheel progressWheel ;
    Paint mPaint;
    Context mContext;
    Bitmap tempBitmap;
    public RoundLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // A ViewGroup skips onDraw by default, and both the panel and the image are drawn there.
        setWillNotDraw(false);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        progressWheel = new ProgressWheel(context);
        // The wheel spins from construction on; setImageBitmap only changes its visibility.
        progressWheel.spin();
        progressWheel.setBarColor(Color.WHITE);
        addView(progressWheel);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The wheel is centred using its measured size, which onMeasure fixes at 18 dp square.
        progressWheel.layout((this.getMeasuredWidth() - progressWheel
                .getMeasuredWidth()) / 2, (this.getMeasuredHeight() - progressWheel
                .getMeasuredHeight()) / 2, (this.getMeasuredWidth() - progressWheel
                .getMeasuredWidth()) / 2 + progressWheel.getMeasuredWidth(),
                (this.getMeasuredHeight() - progressWheel
                        .getMeasuredHeight()) / 2 + progressWheel.getMeasuredHeight());

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        progressWheel.measure(
                MeasureSpec.makeMeasureSpec(Utils.dp2px(mContext, 18),
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                Utils.dp2px(mContext, 18), MeasureSpec.EXACTLY));

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The panel is a fill followed by a 10 px black stroke over the same rectangle, both with
        // a corner radius of 20 px.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xff000000);
        canvas.drawRoundRect(new RectF(0, 0, this.getWidth(), this.getHeight()), 20, 20, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xff000000);
        mPaint.setStrokeWidth(10);
        canvas.drawRoundRect(new RectF(0, 0, this.getWidth(), this.getHeight()), 20, 20, mPaint);

        if(tempBitmap != null)
        {
            // The whole bitmap is scaled into the view less a 5 dp margin on each side, on top of
            // the panel, so its aspect ratio follows the view's.
            canvas.drawBitmap(tempBitmap, new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight()), new RectF(Utils.dp2px(mContext, 5),
                    Utils.dp2px(mContext, 5), (this.getWidth() - Utils.dp2px(mContext, 5)),
                    (this.getHeight() - Utils.dp2px(mContext, 5))), null);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            progressWheel.setVisibility(View.GONE);
            tempBitmap = bitmap;
        } else {
            progressWheel.setVisibility(View.VISIBLE);
            tempBitmap = null;
        }
        // Redraw so that the new image, or its removal, shows at once.
        this.invalidate();
    }

}
