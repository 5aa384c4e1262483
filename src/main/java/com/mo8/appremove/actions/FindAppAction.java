/*
 * Clears an app-list adapter, then scans installed non-system packages and posts each one with a
 * positive APK size to the handler as a PAGE_APP_INDEX message; doAction then re-sorts the
 * adapter. While MemoryLinearLayout.isSetting is set, results are held back and sent together once
 * the flag clears or four seconds have passed since the scan began.
 */
package com.mo8.appremove.actions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.view.MemoryLinearLayout;
import com.mo8.appremove.AppDataListAdapter;
import com.mo8.appremove.SamplePagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FindAppAction extends FindActionBase {
	protected AppDataListAdapter adapter;
	private Context mContext;
	private Handler mHandler;

	public FindAppAction(Context context, Handler handler, AppDataListAdapter adapter) {
		mContext = context;
		mHandler = handler;
		this.adapter = adapter;
	}

	@Override
	public void preAction() {
		super.preAction();
		adapter.clearAllItem();
	}

	@Override
	public void doAction() {
		adapter.sortDefault();
	}

	@Override
	public void doBackground() {
		long begin = System.currentTimeMillis();
		List<AppInfo> listWait = new ArrayList<AppInfo>();
		Collection<PackageInfo> packages = AppUtils.getAllPackageInfo(mContext);
		for (PackageInfo packageInfo : packages) {
			// A clear FLAG_SYSTEM bit marks a non-system app, and packages without applicationInfo
			// are skipped.
			if (packageInfo.applicationInfo != null && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				AppInfo appInfo = AppUtils.loadAppInfo(mContext, packageInfo.packageName);
				if (mHandler != null && appInfo != null && appInfo.getApkSize() > 0) {
					if (MemoryLinearLayout.isSetting) {
						listWait.add(appInfo);
					} else {
						mHandler.sendMessage(ActionMessage.obtain(SamplePagerAdapter.PAGE_APP_INDEX, appInfo));
					}
				}
			}
		}
		// Spins without sleeping until isSetting drops or isSendTime fails, so buffered items wait
		// at most about four seconds.
		while (MemoryLinearLayout.isSetting && isSendTime(begin)) {
		}
		for (AppInfo appInfo : listWait) {
			mHandler.sendMessage(ActionMessage.obtain(SamplePagerAdapter.PAGE_APP_INDEX, appInfo));
		}
	}
}
