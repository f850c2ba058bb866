package com.eldetra.lib.wheel;

/**
 * 滚轮滚动监听
 */
public interface OnWheelScrollListener {
	/**
	 * 滚轮开始滚动
	 * @param wheel
	 */
	void onScrollingStarted(WheelView wheel);
	/**
	 * 滚轮停止滚动
	 * @param wheel
	 */
	void onScrollingFinished(WheelView wheel);
}
