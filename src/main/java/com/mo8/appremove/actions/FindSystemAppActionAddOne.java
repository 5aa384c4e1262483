/*
 * Adds enabled system apps that are not yet in the adapter, posting each one as a
 * PAGE_SYS_APP_INDEX message and re-sorting in doAction. It shares the static
 * FindSystemAppAction.coreAppNames cache and loads it from the CoreApp table here if the full scan
 * has not already done so. Unlike the full scan, it keeps existing items, never waits on
 * MemoryLinearLayout.isSetting and does not set the core flag on the apps it posts.
 */
package com.mo8.appremove.actions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.appremove.AppSystemListAdapter;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.SamplePagerAdapter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class FindSystemAppActionAddOne extends FindActionBase {
	protected AppSystemListAdapter adapter;
	private Context mContext;
	private Handler mHandler;
	private DbUtils du;

	public FindSystemAppActionAddOne(Context context, Handler handler, AppSystemListAdapter adapter) {
		mContext = context;
		mHandler = handler;
		this.adapter = adapter;
		du = DbHelper.getDbUtils(mContext);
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
		// Holds the package names already in the adapter; matching apps are skipped, so only new
		// ones are posted.
		HashSet<String> setPkg = adapter.getAllItemsPackage();
		if (FindSystemAppAction.coreAppNames == null) {
			// This is the same one-time load as in FindSystemAppAction. Whichever action runs
			// first fills the shared set, and a database error leaves it empty from then on.
			FindSystemAppAction.coreAppNames = new HashSet<String>();
			try {
				List<CoreApp> coreAppList = du.findAll(CoreApp.class);
				if (coreAppList != null) {
					for (CoreApp coreApp : coreAppList) {
						FindSystemAppAction.coreAppNames.add(coreApp.getPkgName());
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		Collection<PackageInfo> packages = AppUtils.getAllPackageInfo(mContext);
		PackageManager pm = mContext.getPackageManager();
		for (PackageInfo packageInfo : packages) {
			// Core apps are left out entirely here, so this action never adds a core system app
			// that is missing from the adapter.
			if (packageInfo.applicationInfo != null && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 && !FindSystemAppAction.coreAppNames.contains(packageInfo.packageName)) {
				if (AppUtils.isEnabledPackage(mContext, packageInfo.packageName)) {
					// Same root and API 14 split as the full scan: the isThisASystemPackage test
					// applies only to unrooted devices on Android 4.0 or later.
					if (!ShellUtils.hasRooted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						if (!AppUtils.isThisASystemPackage(pm, packageInfo.packageName)) {
							AppInfo appInfo = AppUtils.loadAppInfo(mContext, packageInfo.packageName);
							if (appInfo != null && !setPkg.contains(appInfo.getPkgName())) {
								if (mHandler != null && appInfo != null && appInfo.getApkSize() > 0 && !AppUtils.isLauncher(pm, packageInfo.packageName)) {
									mHandler.sendMessage(ActionMessage.obtain(SamplePagerAdapter.PAGE_SYS_APP_INDEX, appInfo));
								}
							}
						}
					} else {
						AppInfo appInfo = AppUtils.loadAppInfo(mContext, packageInfo.packageName);
						if (appInfo != null && !setPkg.contains(appInfo.getPkgName())) {
							if (mHandler != null && appInfo != null && appInfo.getApkSize() > 0 && !AppUtils.isLauncher(pm, packageInfo.packageName)) {
								mHandler.sendMessage(ActionMessage.obtain(SamplePagerAdapter.PAGE_SYS_APP_INDEX, appInfo));
							}
						}
					}
				}
			}
		}
	}
}
