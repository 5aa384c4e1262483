package com.mo8.appremove.actions;

/**
 * Callback contract for the find screens: the on* methods receive the count found in each app
 * category, and the get* methods report the current app, system-app and updatable-app totals.
 */
public interface FindCounter {
	/**
	 * @function:列出所有的删除标记
	 */
	public void onFindSuggestUninstallDataApp(int countData);

	/**
	 * @function:列出所有的删除标记
	 */
	public void onFindSuggestUninstallSystemApp(int countSystem);
	/**
	 * @function:列出所有应用
	 */
	public void onFindApp(int countApp);
	
	/**
	 * @function:取得所有升级应用数
	 */
	public int getCanUpdateCount();
	/**
	 * @function:取得所有系统应用数
	 */
	public int getSysCount();
	/**
	 * @function:取得所有应用数
	 */
	public int getAppCount();
	/**
	 * @function:列出所有可更新应用
	 */
	public void onFindCanUpdateApp(int countCanUpdate);
	/**
	 * @function:列出所有系统应用
	 */
	public void onFindSystemApp(int countSysApp);

}
