/*
 * A builder: init makes a new sheet, each setter stores one value and returns the same sheet, and
 * show builds all views and a new Dialog from those values on every call. The title and item rows
 * share one white rounded box, with a divider before every row but the first; the cancel row gets
 * its own rounded box below it. The window is transparent, full width and pinned to the bottom of
 * the screen.
 */
package com.eldetra.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldetra.utils.Utils;

/**
 * Menu that slides up from the bottom of the screen: an optional title, one row per item text
 * and a cancel row. A click on a row closes the menu; an item row then tells the listener its
 * index in setItemTexts order.
 */
public class ActionSheet {
	/**
	 * ROW_HEIGHT, MARGIN and CORNER are in dp and go through Utils.dp2px each time they are used.
	 */
	private static final int ROW_HEIGHT = 48;
	private static final int MARGIN = 8;
	private static final int CORNER = 6;
	private static final int ITEM_TEXT_COLOR = 0xff64ba01;

	private Context mContext;
	private String mTitle;
	/**
	 * Starts empty, so show without setItemTexts still builds the title and cancel rows.
	 */
	private String[] mItemTexts = new String[0];
	private String mCancelText;
	private ItemClickListener mItemClickListener;
	/**
	 * Made anew by each show; the row click listeners dismiss whichever dialog is current when
	 * they run.
	 */
	private Dialog mDialog;

	private ActionSheet(Context context) {
		mContext = context;
	}

	public static ActionSheet init(Context context) {
		return new ActionSheet(context);
	}

	public ActionSheet setTitle(String title) {
		mTitle = title;
		return this;
	}

	public ActionSheet setItemTexts(String... itemTexts) {
		mItemTexts = itemTexts;
		return this;
	}

	public ActionSheet setCancelText(String cancelText) {
		mCancelText = cancelText;
		return this;
	}

	public ActionSheet setItemClickListener(ItemClickListener listener) {
		mItemClickListener = listener;
		return this;
	}

	public void show() {
		LinearLayout root = new LinearLayout(mContext);
		root.setOrientation(LinearLayout.VERTICAL);
		int margin = Utils.dp2px(mContext, MARGIN);
		root.setPadding(margin, margin, margin, margin);

		LinearLayout items = new LinearLayout(mContext);
		items.setOrientation(LinearLayout.VERTICAL);
		items.setBackgroundDrawable(roundRect(Color.WHITE));
		if (mTitle != null) {
			// The title row has no click listener and no pressed state.
			items.addView(row(mTitle, Color.GRAY, 13));
		}
		for (int i = 0; i < mItemTexts.length; i++) {
			// With a title and two items the box holds title, divider, item 0, divider, item 1;
			// without a title the first divider is left out.
			if (mTitle != null || i > 0) {
				items.addView(divider());
			}
			// A final copy of i for the click listener, equal to the item's position in the
			// setItemTexts array.
			final int index = i;
			TextView item = row(mItemTexts[i], ITEM_TEXT_COLOR, 16);
			item.setBackgroundDrawable(pressable(new ColorDrawable(Color.TRANSPARENT)));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the listener runs.
					mDialog.dismiss();
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(ActionSheet.this, index);
					}
				}
			});
			items.addView(item);
		}
		root.addView(items);

		// Without cancel text there is no cancel row, and only the back key or a touch outside
		// closes the sheet, with no listener call.
		if (mCancelText != null) {
			TextView cancel = row(mCancelText, Color.DKGRAY, 16);
			cancel.setBackgroundDrawable(pressable(roundRect(Color.WHITE)));
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Puts the margin between the items box and the cancel box.
			params.topMargin = margin;
			root.addView(cancel, params);
		}

		mDialog = new Dialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(root);
		mDialog.setCanceledOnTouchOutside(true);
		Window window = mDialog.getWindow();
		// The transparent window lets only the rounded boxes and the root padding show.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	private TextView row(String text, int color, int textSizeSp) {
		TextView view = new TextView(mContext);
		view.setText(text);
		view.setTextColor(color);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
		view.setGravity(Gravity.CENTER);
		// Rows are at least 48 dp high and grow if their text wraps.
		view.setMinHeight(Utils.dp2px(mContext, ROW_HEIGHT));
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	private View divider() {
		View view = new View(mContext);
		view.setBackgroundColor(0xffdddddd);
		// The divider is 1 pixel high, not 1 dp.
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		return view;
	}

	private GradientDrawable roundRect(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(Utils.dp2px(mContext, CORNER));
		return drawable;
	}

	/**
	 * The empty state set matches every state, and a StateListDrawable uses the first matching
	 * entry, so the pressed entry must be added before it.
	 */
	private StateListDrawable pressable(Drawable normal) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, roundRect(0xffe5e5e5));
		drawable.addState(new int[0], normal);
		return drawable;
	}

	public interface ItemClickListener {
		void onItemClick(ActionSheet actionSheet, int index);
	}
}
