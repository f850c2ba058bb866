/*
 * Callback that receives a View and its int position through onClick.
 */
package com.eldetra.widget;

import android.view.View;

public interface OnItemClickListener {
	public void onClick(View v,int position);
}
