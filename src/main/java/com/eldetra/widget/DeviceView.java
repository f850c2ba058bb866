/*
 * Shows a horizontal row of round numbered items, one per device, as a single-choice selector.
 * addDevice replaces all children with count ItemViews labelled 1 to count. onMeasure sizes each
 * item as a square as tall as this view and widens the group to fit them, and onLayout places them
 * left to right with growing gaps, centred vertically. Tapping an item clears every mark, rings
 * the tapped item and reports its zero-based index to the OnChooseListener.
 */
package com.eldetra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eldetra.utils.Utils;

public class DeviceView extends ViewGroup{
	final String TAG = "DeviceView";
	
	OnChooseListener mOnChooseListener;
	
	Context mContext;
	
	public DeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is cast to ItemView, so only children added by addDevice may be here.
			// Item i starts at i item widths plus Utils.dp2px(mContext, i*10); with items 60 px
			// wide and that gap coming to 20 px per step, item 2 spans 160 to 220.
			ItemView view = (ItemView) getChildAt(i);
			
			view.layout(view.getMeasuredWidth()*i+Utils.dp2px(mContext,i*10),
					(getMeasuredHeight()-view.getMeasuredHeight())/2,
					view.getMeasuredWidth()*i + view.getMeasuredWidth()+Utils.dp2px(mContext,i*10),
					(getMeasuredHeight()-view.getMeasuredHeight())/2 + view.getMeasuredHeight());
		}
	}

	int itemViewSize;
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		for (int i = 0; i < getChildCount(); i++) {
			ItemView view = (ItemView) getChildAt(i);
			
			itemViewSize = getMeasuredHeight();
			// Each item is forced to a square whose side is this view's own measured height, so
			// the items grow with the row's height.
			view.measure(MeasureSpec.makeMeasureSpec(itemViewSize,MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemViewSize,MeasureSpec.EXACTLY));
		}
		
		// The width reserves one item plus one Utils.dp2px(mContext, 10) gap per child; with no
		// children it is 0.
		setMeasuredDimension(getChildCount()*(itemViewSize+Utils.dp2px(mContext,10)), getMeasuredHeight());
	}
	

	public void clearChoose(){
		for (int i = 0; i < getChildCount(); i++) {
			ItemView view = (ItemView) getChildAt(i);
			view.setChoose(false);
		}
	}
	
	class ItemView extends ImageView{
		Bitmap bitmap;

		boolean isChoose = false;
		String tag = "A";

		Paint mPaint = new Paint();

		public ItemView(Context context) {
			super(context);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(Utils.dp2px(mContext, 2));
		}

		public void setTagString(String tag){
			this.tag = tag;
			invalidate();
		}

		@Override
		public void onDraw(Canvas canvas) {
			canvas.drawColor(0xFF);
			// The filled circle spans two thirds of the width: a 90 px item gets a 60 px diameter,
			// so a radius of 30, centred.
			int diameter = (getWidth()/3)*2;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xFFBF8AEC);
			canvas.drawCircle(getWidth()/2, getHeight()/2, diameter/2, mPaint);

			Rect rect = new Rect(0, 0, getWidth(), getHeight());
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(Utils.sp2px(getContext(), 15));
			paint.setColor(0xFFFFFFFF);
			Paint.FontMetricsInt mFontMetricsInt = paint.getFontMetricsInt();
			// baseline that centers the text vertically in the view
			int baseline = rect.top
					+ (rect.bottom - rect.top - mFontMetricsInt.bottom + mFontMetricsInt.top)
					/ 2 - mFontMetricsInt.top;
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(tag, rect.centerX(), baseline, paint);

			// The selection ring reuses the filled circle's centre and radius, drawn as a white
			// stroke over its edge.
			if (isChoose) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(0xFFFFFFFF);
				mPaint.setStrokeWidth(Utils.dp2px(mContext, 2));
				canvas.drawCircle(getWidth()/2, getHeight()/2, diameter/2, mPaint);
			}
		}
		public boolean isChoose() {
			return isChoose;
		}
		public void setChoose(boolean isChoose) {
			this.isChoose = isChoose;
			invalidate();
		}
	}

	public void addDevice(int count) {
		removeAllViews();
		for (int i = 0; i < count; i++) {
			final ItemView view = new ItemView(mContext);
			final int index = i;
			this.addView(view);
			// The label is read after addView, so the first item shows 1 while its index is 0; the
			// listener gets the zero-based index.
			view.setTagString(getChildCount()+"");
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clearing every item before marking this one keeps at most one item chosen.
					clearChoose();
					view.setChoose(true);
					if (mOnChooseListener!=null) {
						mOnChooseListener.onChoose(index);
					}
				}
			});
		}
		requestLayout();
	}
	
	
	public void setOnChooseListener(OnChooseListener listener) {
		this.mOnChooseListener = listener;
	}
	public interface OnChooseListener {
		public void onChoose(int index);
	}
}
