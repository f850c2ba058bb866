package com.eldetra.lib.wheel;

/**
 * 滚轮点击监听
 */
public interface OnWheelClickedListener {
	
	/**
	 * Callback method to be invoked when current item clicked
	 * @param wheel
	 * @param itemIndex 点击的索引
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
