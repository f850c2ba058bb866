package com.eldetra.lib.wheel;

/**
 * 滚轮改变监听
 */
public interface OnWheelChangedListener {
	/**
	 * 改变
	 * @param wheel
	 * @param oldValue
	 * @param newValue
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
