/*
 * Builds the list for the recycle view and posts it to the handler as a single message, with what
 * set to 0 and a List of AppInfo in obj. Without root on Android 4.0 or later, it lists the system
 * packages that AppUtils reports as disabled. Otherwise it rebuilds entries from SysAppUninstall
 * rows stored in the database. The delay can be set per instance, and doAction does nothing with
 * the adapter.
 */
package com.mo8.appremove.actions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.SysAppUninstall;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.appremove.AppRecycleListAdapter;
import com.mo8.appremove.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class FindRecycleAppAction extends FindActionBase {
	protected AppRecycleListAdapter adapter;
	private Context mContext;
	private Handler mHandler;
	private DbUtils du;
	private int delay = 100;

	public FindRecycleAppAction(Context context, Handler handler, AppRecycleListAdapter adapter) {
		mContext = context;
		mHandler = handler;
		this.adapter = adapter;
		// Database handle from DbHelper, used only in the rooted or pre-4.0 branch.
		du = DbHelper.getDbUtils(mContext);
	}

	/**
	 * delay replaces the default of 100 that getDelayTime would otherwise return.
	 */
	public FindRecycleAppAction(Context context, Handler handler, AppRecycleListAdapter adapter, int delay) {
		this(context, handler, adapter);
		this.delay = delay;
	}

	@Override
	public void preAction() {
		super.preAction();
	}
	
	@Override
	public int getDelayTime() {
		return delay;
	}

	@Override
	public void doAction() {

	}

	@Override
	public void doBackground() {
		// ICE_CREAM_SANDWICH is API 14, so an unrooted API 19 device takes this branch and a
		// rooted one reads the database.
		if (!ShellUtils.hasRooted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			List<PackageInfo> packages = AppUtils.getSystemDisableList(mContext);
			List<AppInfo> list = new ArrayList<AppInfo>();
			for (PackageInfo packageInfo : packages) {
				AppInfo appInfo = AppUtils.loadAppInfo(mContext, packageInfo.packageName);
				if (appInfo != null) {
					list.add(appInfo);
				}
			}
			// An empty list is still sent whenever a handler exists.
			if (list.size() >= 0 && mHandler != null) {
				mHandler.sendMessage(ActionMessage.obtain(0, list));
			}
		} else {
			try {
				List<SysAppUninstall> sysAppUninstallList = du.findAll(SysAppUninstall.class);
				List<AppInfo> list = new ArrayList<AppInfo>();

				if (sysAppUninstallList != null) {
					for (SysAppUninstall sysAppUninstall : sysAppUninstallList) {
						AppInfo appInfo = new AppInfo();
						appInfo.setPkgName(sysAppUninstall.getPkgName());
						appInfo.setApkPath(sysAppUninstall.getFilePath());
						appInfo.setApkSize(sysAppUninstall.getApkSize());
						appInfo.setLabel(sysAppUninstall.getLabel());
						appInfo.setVersionName(sysAppUninstall.getVersionName());
						appInfo.setVersionCode(sysAppUninstall.getVersionCode());
						// The stored delete description is carried in a new PkgInfo, and it is the
						// only PkgInfo field set here.
						PkgInfo pkgInfo = new PkgInfo();
						pkgInfo.setDeleteDescription(sysAppUninstall.getDeleteDescription());
						appInfo.setPkgInfo(pkgInfo);
						list.add(appInfo);
					}
				}
				if (list.size() >= 0 && mHandler != null) {
					mHandler.sendMessage(ActionMessage.obtain(0, list));
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
}
