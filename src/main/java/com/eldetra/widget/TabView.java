/*
 * Lays out a row of equal-width text tabs above a green underline that marks the selected one.
 * Tabs come from addTab. onMeasure splits the width evenly and leaves lineHeight dp at the bottom
 * for the underline, and onLayout places the tabs left to right and attaches a click handler to
 * each. A click slides the underline to that tab through setSelectedAnim and reports the index to
 * the TabViewListener. selectedIndex and lineOffset are shared by the selection methods, layout
 * and onDraw, which colours the tab texts and draws the underline at lineOffset.
 */
package com.eldetra.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldetra.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TabView extends ViewGroup {
    /**
     * Tabs in display order; a tab's position in this list is the index reported to the listener.
     */
    List<TextView> tabs = new ArrayList<TextView>();

    TabViewListener mTabViewListener;

    int selectedIndex = 0;
    /**
     * Left x of the underline in pixels, moved by the selection methods and by layout.
     */
    int lineOffset = 0;
    boolean isDrawLine = true;

    // line height
    static final int lineHeight = 4;
    /**
     * Text colours for the selected tab and the other tabs, followed by the underline colour.
     */
    static final int selectedColor = 0xffffffff;
    static final int unselectedColor = 0xffcccccc;
    static final int lineColor = 0xff478302;

    public interface TabViewListener {
        public void onTabSelected(int index);
    }

    Context mContext;

    /**
     * Used to post redraws to the main thread
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());


    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // A ViewGroup skips onDraw by default, so without this the underline and tab colours
        // would never be drawn.
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (tabs.size() > 0) {
            int size = tabs.size();
            int index = 0;
            // A new width moves the underline under the selected tab.
            if (changed) {
                lineOffset = getWidth() * selectedIndex / size;
            }
            for (final TextView textView : tabs) {
                // Each tab's left edge is its index times its measured width, and onMeasure makes
                // that width the same for every tab.
                textView.layout(textView.getMeasuredWidth() * index, 0,
                        textView.getMeasuredWidth() * index + textView.getMeasuredWidth(),
                        textView.getMeasuredHeight());
                final int position = index;
                // Click listeners are set again on each layout pass; each one captures its own
                // index and replaces the earlier listener.
                textView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setSelectedAnim(position);
                        if (mTabViewListener != null)
                            mTabViewListener.onTabSelected(position);
                    }
                });
                index++;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (tabs.size() > 0) {
            int size = tabs.size();
            // Integer division: 3 tabs in 1000 px are 333 px each, which leaves 1 px at the right.
            int width = this.getMeasuredWidth() / size;
            for (TextView textView : tabs) {
                // Tab height is the view height less the underline strip.
                textView.measure(
                        MeasureSpec.makeMeasureSpec(width,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(this.getMeasuredHeight() - Utils.dp2px(mContext, lineHeight),
                                MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabs.size() > 0) {
            int index = 0;
            for (TextView textView : tabs) {
                // Text colours are applied here on each draw, so a selection change shows after
                // invalidate.
                if (index == selectedIndex) {
                    textView.setTextColor(selectedColor);
                } else {
                    textView.setTextColor(unselectedColor);
                }
                // A single tab is left-aligned with 20 dp of padding instead of being centred.
                if (tabs.size() == 1) {
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setPadding(Utils.dp2px(mContext, 20), 0, 0, 0);
                } else {
                    textView.setGravity(Gravity.CENTER);
                }

                index++;
            }

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.FILL);
            p.setColor(lineColor);

            // The underline is one tab wide and is drawn only with two or more tabs, and only
            // while setLineEnable has left it on.
            if (tabs.size() > 1 && isDrawLine)
                canvas.drawRect(
                        new RectF(lineOffset, this.getHeight()
                                - Utils.dp2px(mContext, lineHeight), lineOffset
                                + this.getWidth() / tabs.size(),
                                this.getHeight()), p);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getTabSize() {
        return tabs.size();
    }

    public void setLineEnable(boolean isDraw) {
        isDrawLine = isDraw;
        invalidate();
    }

    public void addTab(String tabString) {
        TextView textView = new TextView(mContext);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setText(tabString);
        tabs.add(textView);
        addView(textView);
        // requestLayout makes onMeasure and onLayout size the new tab and attach its click
        // listener.
        requestLayout();
    }

    public void addTab(int tabId) {
        String tabString = this.getContext().getResources().getString(tabId);
        TextView textView = new TextView(mContext);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setText(tabString);
        tabs.add(textView);
        addView(textView);
        requestLayout();
        invalidate();
    }

    public void clearTab() {
        // Resets the selection and the underline to the first tab position so they cannot point
        // past the new tab list.
        removeAllViews();
        tabs.clear();
        lineOffset = 0;
        selectedIndex = 0;
    }

    /**
     * set the select index without animation
     *
     * @param index
     */
    public void setSelected(int index) {
        // Tabs must not be empty, or the division throws ArithmeticException. Multiplying before
        // dividing gives 1000 * 2 / 3 = 666 for index 2. Before the first layout getWidth() is 0,
        // so the line is placed by that layout.
        selectedIndex = index;
        lineOffset = (this.getWidth() * index / tabs.size());
        invalidate();
    }

    public void setSelectedAnim(int index) {
        selectedIndex = index;
        int old_offset = lineOffset;
        // The target offset is computed as in setSelected: tab 2 of 4 in 800 px gives 400.
        int new_offset = (this.getWidth() * index / tabs.size());
        // The underline slides from its current offset to the target over 200 ms.
        ValueAnimator vAnimator = ValueAnimator.ofInt(old_offset,
                new_offset);
        vAnimator.setDuration(200);
        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                lineOffset = value;

                // Each frame posts its own redraw, which runs on the main thread and draws
                // whatever lineOffset holds at that moment.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        });
        vAnimator.start();
    }

    public void setTabViewListener(TabViewListener tabViewListener) {
        mTabViewListener = tabViewListener;
    }
}
