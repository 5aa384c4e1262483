/*
 * Sets up the shared environment, network utility and download manager once at process start,
 * before any activity runs, so later code can rely on them.
 */
package com.mo8.appremove;

import android.app.Application;

import com.mo8.andashi.utils.AndashiEnviroment;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.NetworkUtils;

public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AndashiEnviroment.init(this);
		NetworkUtils.getInstance().initNetworkUtils(this);
		Mo8DownloadManager.createInstance(this);
	}

	
	private void initErrorHandler() {
		CrashHandler handler = CrashHandler.getInstance();
		handler.init(this);
	}
}
