package com.mo8.appremove.actions;

/**
 * Recycle-bin counterpart of FindCounter: reports and returns the recycle app count.
 */
public interface FindRecycleCounter {
	/**
	 * @function:列出所有的暂停标记
	 */
	public void onFindRecycleApp(int countRecycle);
	/**
	 * @function:得到回收站应用的个数
	 */
	public int getRecycleCount();
}
