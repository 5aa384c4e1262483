/*
 * Clears a system-app adapter, then scans enabled system packages and posts each one to the
 * handler as a PAGE_SYS_APP_INDEX message. Each app is marked by whether its package name is in a
 * set of core apps loaded from the CoreApp table. That set is a static field, filled once and
 * reused by FindSystemAppActionAddOne. Packages without a positive APK size, or that AppUtils
 * reports as a launcher, are dropped. As in FindAppAction, results are held while
 * MemoryLinearLayout.isSetting is set, for up to four seconds from the start of the scan.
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
import com.mo8.andashi.view.MemoryLinearLayout;
import com.mo8.appremove.AppSystemListAdapter;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.SamplePagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class FindSystemAppAction extends FindActionBase {
	protected AppSystemListAdapter adapter;
	private Context mContext;
	private Handler mHandler;
	private DbUtils du;
	/**
	 * Static cache shared across instances and with FindSystemAppActionAddOne; null means it has
	 * not been loaded yet.
	 */
	public static HashSet<String> coreAppNames;

	public FindSystemAppAction(Context context, Handler handler, AppSystemListAdapter adapter) {
		mContext = context;
		mHandler = handler;
		this.adapter = adapter;
		du = DbHelper.getDbUtils(mContext);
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
		if (coreAppNames == null) {
			// The set is assigned before the query runs, so if findAll throws, it stays empty and
			// is not reloaded on later runs.
			coreAppNames = new HashSet<String>();
			try {
				List<CoreApp> coreAppList = du.findAll(CoreApp.class);
				if (coreAppList != null) {
					for (CoreApp coreApp : coreAppList) {
						coreAppNames.add(coreApp.getPkgName());
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		Collection<PackageInfo> packages = AppUtils.getAllPackageInfo(mContext);
		PackageManager pm = mContext.getPackageManager();

		for (PackageInfo packageInfo : packages) {
			if (packageInfo.applicationInfo != null && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				if (AppUtils.isEnabledPackage(mContext, packageInfo.packageName)) {
					// On unrooted devices with Android 4.0 or later, packages that
					// AppUtils.isThisASystemPackage accepts are also left out; rooted or older
					// devices skip that test.
					if (!ShellUtils.hasRooted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						if (!AppUtils.isThisASystemPackage(pm, packageInfo.packageName)) {
							AppInfo appInfo = AppUtils.loadAppInfo(mContext, packageInfo.packageName);
							if (mHandler != null && appInfo != null && appInfo.getApkSize() > 0 && !AppUtils.isLauncher(pm, packageInfo.packageName)) {
								// Core apps are still listed here and only flagged, whereas the
								// AddOne variant leaves them out.
								if (coreAppNames.contains(packageInfo.packageName)) {
									appInfo.setCoreApp(true);
								} else {
									appInfo.setCoreApp(false);
								}

								if (MemoryLinearLayout.isSetting) {
									listWait.add(appInfo);
								} else {
									mHandler.sendMessage(ActionMessage.obtain(SamplePagerAdapter.PAGE_SYS_APP_INDEX, appInfo));
								}
							}
						}
					} else {
						AppInfo appInfo = AppUtils.loadAppInfo(mContext, packageInfo.packageName);
						if (mHandler != null && appInfo != null && appInfo.getApkSize() > 0 && !AppUtils.isLauncher(pm, packageInfo.packageName)) {
							if (coreAppNames.contains(packageInfo.packageName)) {
								appInfo.setCoreApp(true);
							} else {
								appInfo.setCoreApp(false);
							}

							if (MemoryLinearLayout.isSetting) {
								listWait.add(appInfo);
							} else {
								mHandler.sendMessage(ActionMessage.obtain(SamplePagerAdapter.PAGE_SYS_APP_INDEX, appInfo));
							}
						}
					}

				}
			}
		}
		// Waits without sleeping until isSetting clears or four seconds pass from begin; if the
		// flag never clears, the buffer is sent about 4000 ms after begin.
		while (MemoryLinearLayout.isSetting && isSendTime(begin)) {
		}
		for (AppInfo appInfo : listWait) {
			mHandler.sendMessage(ActionMessage.obtain(SamplePagerAdapter.PAGE_SYS_APP_INDEX, appInfo));
		}
	}
}
