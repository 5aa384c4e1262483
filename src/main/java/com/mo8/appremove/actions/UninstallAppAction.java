/*
 * Uninstalls a user app as root, falling back to deleting its files, and opens the system
 * uninstall screen when that fails. doBackground force-stops the package, or sends a
 * self-uninstall event when the target is this app, and then runs pm uninstall. If that fails, it
 * deletes the APK and leftover paths. Either success route passes the APK size to
 * setTotalUninstall. On a device without root, success keeps its initial false, so doAction shows
 * the system dialog.
 */
package com.mo8.appremove.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.FileUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.appremove.AppDataListAdapter;
import com.mo8.appremove.SamplePagerAdapter;
import com.mo8.stat.StasticManager;

public class UninstallAppAction extends UninstallActionBase {
	private Context mContext;
	private Handler mHandler;
	private AppDataListAdapter adapter;

	public UninstallAppAction(Context context, Handler handler, AppInfo appInfo,AppDataListAdapter adapter) {
		mContext = context;
		mHandler = handler;
		this.appInfo = appInfo;
		this.adapter = adapter;
	}
	
	@Override
	public int getDelayTime() {
		return 0;
	}
	
	@Override
	public void doAction() {
		super.doAction();
		if (!success) {
			// For example, package "com.example.foo" gives the data "package:com.example.foo",
			// which hands the removal to the system uninstall prompt.
			Uri packageURI = Uri.parse("package:" + appInfo.getPkgName());
			Intent uninstallIntent = new Intent();
			uninstallIntent.setAction(Intent.ACTION_DELETE);
			uninstallIntent.setData(packageURI);
			mContext.startActivity(uninstallIntent);
		} else {
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void doBackground() {
		if (ShellUtils.hasRooted()) {
			// Force-stopping its own package would end this process, so for the app itself only a
			// self-uninstall event is sent.
			if (!"com.mo8.appremove".equals(appInfo.getPkgName())) {
				ShellUtils.runCmdWithoutResult("andashi_service force-stop "
						+ appInfo.getPkgName());
			}else{
				StasticManager.getStasticManager(mContext).uninstallSelf(
						201,
						8,
						3003);
			}
			success = ShellUtils.runCmdWithoutResult("pm uninstall "
					+ appInfo.getPkgName());
			if (!success) {
				// In this fallback, success comes only from deleting the APK; the other removals
				// are best effort. The page refresh message is sent only from this path.
				success = FileUtils.rm(appInfo.getApkPath());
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
				if (success) {
					SharedPrefreUtils.setTotalUninstall(mContext,appInfo.getApkSize());
					StasticManager.getStasticManager(mContext).collectUserAction(
							201,
							8,
							3,
							2, appInfo);
					
					mHandler.sendEmptyMessage(SamplePagerAdapter.MSG_REFRESH_PAGE_APP);
				}
			}else{
				SharedPrefreUtils.setTotalUninstall(mContext,appInfo.getApkSize());
			}
		}
	}

}
