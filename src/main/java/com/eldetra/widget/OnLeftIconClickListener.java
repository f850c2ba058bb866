/*
 * Callback that receives a View and an int position through onClick.
 */
package com.eldetra.widget;

import android.view.View;

public interface OnLeftIconClickListener {
	public void onClick(View v,int position);
}
