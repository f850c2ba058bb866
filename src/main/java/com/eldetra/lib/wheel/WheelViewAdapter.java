/*
 * Supplies a wheel's item count and item views, can reuse a given convertView, gives an empty
 * filler view, and registers data-change observers.
 */
package com.eldetra.lib.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	   int getItemsCount();
	   void registerDataSetObserver(DataSetObserver observer);
	   void unregisterDataSetObserver(DataSetObserver observer);
	   View getEmptyItem(View convertView, ViewGroup parent);
	   View getItem(int index, View convertView, ViewGroup parent);
}
