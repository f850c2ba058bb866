package com.eldetra.lib.wheel;

/**
 * 滚轮接口
 */
public interface WheelAdapter {
	/**
	 * 获取项数
	 * @return
	 */
	public int getItemsCount();
	
	/**
	 * 获取项
	 * @param index
	 * @return
	 */
	public String getItem(int index);
	
	/**
	 * Gets maximum item length. It is used to determine the wheel width. 
	 * If -1 is returned there will be no special length adjustment. 
	 * @return the maximum length of item texts or -1 to disable length adjustment
	 */
	public int getMaximumLength();
}
