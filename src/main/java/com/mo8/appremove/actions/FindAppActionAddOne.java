/*
 * Finds installed non-system apps that are not yet in the adapter and posts each one with a
 * positive APK size to the handler as a PAGE_APP_INDEX message; doAction re-sorts. Unlike
 * FindAppAction, it keeps the existing items and never waits on MemoryLinearLayout.isSetting.
 */
package com.mo8.appremove.actions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.appremove.AppDataListAdapter;
import com.mo8.appremove.SamplePagerAdapter;

import java.util.Collection;
import java.util.HashSet;

public class FindAppActionAddOne extends FindActionBase {
	protected AppDataListAdapter adapter;
	private Context mContext;
	private Handler mHandler;

	public FindAppActionAddOne(Context context, Handler handler, AppDataListAdapter adapter, AppInfo appInfo) {
		mContext = context;
		mHandler = handler;
		this.adapter = adapter;
	}

	@Override
	public void preAction() {
		super.preAction();
	}

	@Override
	public void doAction() {
		adapter.sortDefault();
	}

	@Override
	public void doBackground() {
		// Holds the package names already listed; matching packages are skipped, so a rerun adds
		// only new apps.
		HashSet<String> setPkg = adapter.getAllItemsPackage();
		Collection<PackageInfo> packages = AppUtils.getAllPackageInfo(mContext);
		for (PackageInfo packageInfo : packages) {
			if (packageInfo.applicationInfo != null && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				AppInfo appInfo = AppUtils.loadAppInfo(mContext, packageInfo.packageName);
				if (appInfo != null && !setPkg.contains(appInfo.getPkgName())) {
					if (mHandler != null && appInfo != null && appInfo.getApkSize() > 0) {
						mHandler.sendMessage(ActionMessage.obtain(SamplePagerAdapter.PAGE_APP_INDEX, appInfo));
					}
				}
			}
		}
	}
}
