/*
 * Hides a system app as root and records it so the recycle screen can later restore or delete it.
 * doBackground force-stops the app and tries pm disable. If that fails, it renames the APK by
 * appending ".hk" and keeps the new path. On success, it adds the APK size to the uninstall total
 * and saves a SysAppUninstall row holding the label, package, file path, size, version and delete
 * description. When the target is this app itself, its files are deleted instead of being
 * disabled. doAction shows a failure toast or refreshes the adapter.
 */
package com.mo8.appremove.actions;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.SysAppUninstall;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.FileUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.appremove.AppSystemListAdapter;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.R;
import com.mo8.stat.StasticManager;

public class UninstallSystemAppAction extends UninstallActionBase{

	private Context mContext;
	private Handler mHandler;
	private DbUtils du;
	private AppSystemListAdapter adapter;

	public UninstallSystemAppAction(Context context, Handler handler,AppInfo appInfo,AppSystemListAdapter adapter) {
		mContext = context;
		mHandler = handler;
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
		if(!success){
			ToastUtils.showAnToast(mContext, appInfo.getLabel()+mContext.getString(R.string.uninstall_failure));
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void doBackground() {
		if (ShellUtils.hasRooted()) {
			if (!"com.mo8.appremove".equals(appInfo.getPkgName())) {
				ShellUtils.runCmdWithoutResult("andashi_service force-stop "
						+ appInfo.getPkgName());
				// When pm disable succeeds, the rename is skipped, so the saved file path is the
				// unchanged APK path.
				success = ShellUtils.runCmdWithoutResult("pm disable "
						+ appInfo.getPkgName());
			} else {
				StasticManager.getStasticManager(mContext).uninstallSelf(
						201,
						8,
						3003);
				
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
				// For this app, both the APK and the path from getSelfPath are deleted. success is
				// not set in this branch, so the rename below is attempted next.
				if(!TextUtils.isEmpty(appInfo.getApkPath())){
					FileUtils.rm(appInfo.getApkPath());
					FileUtils.rm(AppUtils.getSelfPath(mContext));
				}
			}
			
			if (!success) {
				// For example, "/system/app/Foo.apk" becomes "/system/app/Foo.apk.hk". Updating
				// appInfo makes the database row keep the renamed path, which the restore and
				// remove actions later strip back.
				String newApkPath = appInfo.getApkPath() + ".hk";
				success = FileUtils.mv(appInfo.getApkPath(), newApkPath);
				if (success) {
					appInfo.setApkPath(newApkPath);
				}
			}

			if (success) {
				SharedPrefreUtils.setTotalUninstall(mContext,appInfo.getApkSize());
				SysAppUninstall sysApp = new SysAppUninstall();
				sysApp.setLabel(appInfo.getLabel());
				sysApp.setPkgName(appInfo.getPkgName());
				sysApp.setFilePath(appInfo.getApkPath());
				sysApp.setApkSize(appInfo.getApkSize());
				sysApp.setVersionCode(appInfo.getVersionCode());
				sysApp.setVersionName(appInfo.getVersionName());
				// The delete description is copied only when pkgInfo is present; otherwise it
				// stays unset.
				if(appInfo.getPkgInfo() != null){
					sysApp.setDeleteDescription(appInfo.getPkgInfo().getDeleteDescription());
				}
				
				// A DbException is only printed, so success stays true even if the row was not
				// saved.
				try {
					StasticManager.getStasticManager(mContext).collectUserAction(
							201,
							8,
							1,
							1, appInfo);
					du.save(sysApp);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
