/*
 * Shows one inflated page per contact in a horizontal strip that the user drags sideways. A single
 * inner LinearLayout holds all pages. It is measured as wide as this view times the number of
 * contacts, and it splits that width equally, so each page is one view wide. The shared offset
 * left decides where the strip sits: onLayout places the strip at it, setSelectedIndex jumps it to
 * a page, and touch moves shift it by the finger's travel.
 */
package com.eldetra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.eldetra.R;
import com.eldetra.db.Contact;

import java.util.ArrayList;
import java.util.List;

public class XViewPager extends ViewGroup {
	int mLastMotionX;
	ContainerView mViewContainer;
	int selectedIndex = 0;
	int mMoveX;
	/**
	 * Horizontal offset of the strip; 0 shows the first page, and negative values show later ones.
	 */
	int left;
	Context mContext;
	LayoutInflater mInflater;

	List<Contact> mDatas = new ArrayList<Contact>();

	public XViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mViewContainer = new ContainerView(context);
		mViewContainer.setOrientation(LinearLayout.HORIZONTAL);
		mInflater = LayoutInflater.from(context);
		addView(mViewContainer);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the strip is laid out, shifted by left, so the page in view is the one under that
		// offset.
		mViewContainer.layout(left, 0,
				left + mViewContainer.getMeasuredWidth(),
				mViewContainer.getMeasuredHeight());
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size of mDatas, not the child count, sets the strip width, so setDatas must keep the
		// two in step.
		mViewContainer.measure(
				MeasureSpec.makeMeasureSpec(getMeasuredWidth()
						* mDatas.size(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
						MeasureSpec.EXACTLY));

	}

	private class ContainerView extends LinearLayout {

		public ContainerView(Context context) {
			super(context);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
					getMeasuredHeight(), MeasureSpec.EXACTLY));

			// no pages yet: nothing to size
			if (getChildCount() == 0) {
				return;
			}
			// Each page gets an equal share; e.g. a 3240 px strip with three pages gives 1080 px
			// each.
			int width = getMeasuredWidth() / getChildCount();
			for (int i = 0; i < getChildCount(); i++) {
				View item = getChildAt(i);
				item.measure(MeasureSpec
						.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
								MeasureSpec.EXACTLY));

			}

		}

	}

	public void setDatas(List<Contact> datas) {
		// Old pages are dropped first, so a new list replaces the pages rather than adding to
		// them.
		mViewContainer.removeAllViews();
		this.mDatas = datas;
		for (int i = 0; i < mDatas.size(); i++) {
			View view = mInflater.inflate(R.layout.pager_item_device, null);
			mViewContainer.addView(view);
		}

		notifyDatasChange();
		requestLayout();
	}

	public void setSelectedIndex(int index) {
		clearAnimation();
		if (index < mDatas.size()) {
			this.selectedIndex = index;
			// For example, a width of 1080 and index 2 give left = -2160, which shows the third
			// page. Before the first measure the width is 0, so left is 0.
			left = -selectedIndex * getMeasuredWidth();
			notifyDatasChange();
			requestLayout();
		}
	}

	public void notifyDatasChange(){	 
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = true;
		switch (ev.getAction()) {
		// Raw screen X is used because the strip moves under the finger, so view-relative X would
		// shift as it scrolls.
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = (int) ev.getRawX();
			mMoveX = (int) ev.getRawX();
			break;

		case MotionEvent.ACTION_MOVE:
			if (mViewContainer.getChildCount() > 0) {
				// Delta since the last event; moving from 500 to 460 gives -40 and slides the
				// strip 40 px left.
				int scrollX = (int) (ev.getRawX() - mLastMotionX);
				mLastMotionX = (int) ev.getRawX();
				left += scrollX;
				Log.e("my",left+"");
				mViewContainer.layout(left, 0,
						left + mViewContainer.getMeasuredWidth(),
						mViewContainer.getMeasuredHeight());
			} else {
				// With no pages there is nothing to drag, so the event is left unhandled.
				ret = false;
			}
			break;
		}
		return ret;
	}
}
