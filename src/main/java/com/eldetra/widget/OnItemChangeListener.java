/*
 * Callback that receives an int index through onChange.
 */
package com.eldetra.widget;

public interface OnItemChangeListener {
	public void onChange(int index);
}
