/*
 * Permanently deletes a system app as root, cleans up its leftover files, logs the action, deletes
 * its database row and drops it from the recycle list. doBackground takes one of two paths. An APK
 * under /system/ is deleted directly, with pm uninstall as the fallback. Any other path, such as a
 * renamed ".hk" file, is renamed back, enabled, force-stopped and uninstalled, and then the source
 * file that the package manager still reports is deleted. doAction reads the success flag that
 * doBackground left.
 */
package com.mo8.appremove.actions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.SysAppUninstall;
import com.mo8.andashi.utils.FileUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.appremove.AppRecycleListAdapter;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.R;
import com.mo8.stat.StasticManager;

public class RemoveSystemAppAction extends UninstallActionBase {
	private Context mContext;
	private DbUtils du;
	AppRecycleListAdapter adapter;

	public RemoveSystemAppAction(Context context,AppInfo appInfo,AppRecycleListAdapter adapter) {
		mContext = context;
		this.appInfo = appInfo;
		this.adapter = adapter;
		du = DbHelper.getDbUtils(mContext);
	}
	
	@Override
	public int getDelayTime() {
		return 0;
	}
	
	@Override
	public void doAction() {
		super.doAction();
		if(success){
			adapter.removeItem(appInfo);
			adapter.notifyDataSetChanged();
		}else{
			ToastUtils.showAnToast(mContext, appInfo.getLabel()+mContext.getString(R.string.remove_failure));
		}
	}


	@Override
	public void doBackground() {
		if (ShellUtils.hasRooted()) {
			String apkPath = appInfo.getApkPath();
			// Under /system/ the APK file itself is the copy to remove, so deleting it decides
			// success.
			if(apkPath.startsWith("/system/")){
				success = FileUtils.rm(apkPath);
				if(!success){
					success = ShellUtils.runCmdWithoutResult("pm uninstall " + appInfo.getPkgName());
				}
			}else{
				
				// The file is moved back to its name without ".hk" before enabling, reversing the
				// rename done when the app was hidden.
				if (apkPath.contains(".hk")) {
					String newApkPath = apkPath.replace(".hk", "");
					success = FileUtils.mv(apkPath, newApkPath);
				}
				
				if(!success){
					success = ShellUtils.runCmdWithoutResult("pm enable "+appInfo.getPkgName());
				}
				//enable后稍等一下
				try { Thread.sleep(1200); } catch (Throwable e) {}
				
				// The results of force-stop and uninstall are ignored. On this path, success is
				// decided by the rename or enable step and then by deleting the reported source
				// file.
				ShellUtils.runCmdWithoutResult("andashi_service force-stop "
						+ appInfo.getPkgName());
				ShellUtils.runCmdWithoutResult("pm uninstall "
						+ appInfo.getPkgName());
				//需要稍等一下
				try { Thread.sleep(500); } catch (Throwable e) {}
				try {
					PackageManager packageManager = mContext.getPackageManager();
					// If the package is no longer known and getPackageInfo throws, the exception
					// is swallowed and success keeps its earlier value.
					PackageInfo lastPkg = packageManager.getPackageInfo(appInfo.getPkgName(), 0);
					if (lastPkg.applicationInfo != null) {
						success = FileUtils.rm(lastPkg.applicationInfo.sourceDir);
					}
				} catch (Throwable e) { }
			}
			
			// Leftover dex, data, lib and dalvik-cache paths are deleted whenever they are set,
			// whatever the outcome, and their results never change success.
			if (!TextUtils.isEmpty(appInfo.getDexPath())) {
				FileUtils.rm(appInfo.getDexPath());
			}
			if (!TextUtils.isEmpty(appInfo.getDataPath())) {
				FileUtils.rm(appInfo.getDataPath());
			}
			if (!TextUtils.isEmpty(appInfo.getLibPath())) {
				FileUtils.rm(appInfo.getLibPath());
			}
			if (!TextUtils.isEmpty(appInfo.getDalvikCachePath())) {
				FileUtils.rm(appInfo.getDalvikCachePath());
			}
			
			// The statistics record copies only the package name, version and install time into a
			// fresh AppInfo. Any failure here or in the delete is printed and swallowed.
			if(success){
				try {
					AppInfo info = new AppInfo();
					info.setPkgName(appInfo.getPkgName());
					info.setVersionName(appInfo.getVersionName());
					info.setVersionCode(appInfo.getVersionCode());
					info.setFirstInstallTime(appInfo.getFirstInstallTime());
					StasticManager.getStasticManager(mContext).collectUserAction(
							201,
							8,
							3,
							1, info);
					
					du.delete(SysAppUninstall.class, WhereBuilder.b("pkgName", "=", appInfo.getPkgName()));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
