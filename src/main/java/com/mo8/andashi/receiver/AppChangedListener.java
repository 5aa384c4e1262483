/*
 * Callback for an app being added, removed or changed, given its AppInfo.
 */
package com.mo8.andashi.receiver;

import com.mo8.andashi.model.AppInfo;

public interface AppChangedListener {
	public void onAppAdded(AppInfo pAppInfo);
	public void onAppRemoved(AppInfo pAppInfo);
	public void onAppChanged(AppInfo pAppInfo);
}
