package com.eldetra.lib.zxing;

/**
 * 一个自动聚焦事件监听器
 */
public interface AutoFocusListener {
	/**
	 * 自动聚焦时触发此事件
	 * @param success
	 */
	public void onFocus(boolean success);
    
}
