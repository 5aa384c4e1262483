/*
 * Restores a system app that was hidden earlier, then deletes its row from the local database and
 * drops it from the recycle list. doBackground works only on a rooted device. It first tries to
 * rename the APK back by stripping ".hk", then falls back to enabling the package through two
 * shell commands. doAction reads the success flag that doBackground set, so it must run after it.
 */
package com.mo8.appremove.actions;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.SysAppUninstall;
import com.mo8.andashi.utils.FileUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.appremove.AppRecycleListAdapter;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.R;

public class RecycleSystemAppAction extends UninstallActionBase{
	private Context mContext;
	private DbUtils du;
	private AppRecycleListAdapter adapter;

	public RecycleSystemAppAction(Context context,AppInfo appInfo,AppRecycleListAdapter adapter) {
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
			ToastUtils.showAnToast(mContext, appInfo.getLabel()+mContext.getString(R.string.recycle_failure));
		}
	}
	
	@Override
	public void doBackground() {
		if(ShellUtils.hasRooted()){
			String apkPath = appInfo.getApkPath();
			// This undoes the ".hk" suffix that UninstallSystemAppAction appends when hiding an
			// app. For example, "/system/app/Foo.apk.hk" becomes "/system/app/Foo.apk".
			if(apkPath.contains(".hk")){
				String newPath = apkPath.replace(".hk", "");
				success = FileUtils.mv(apkPath, newPath);
			}
			// If no rename happened, or it failed, the package is enabled instead: first through
			// the service command, then through pm enable.
			if(!success){
				success = ShellUtils.runCmdWithoutResult("andashi_service enable "+appInfo.getPkgName());
				if(!success){
					success = ShellUtils.runCmdWithoutResult("pm enable "+appInfo.getPkgName());
				}
			}
			// The database row is removed only after a successful restore. A DbException is
			// printed and otherwise ignored, so success stays true.
			if(success){
				try {
					du.delete(SysAppUninstall.class, WhereBuilder.b("pkgName", "=", appInfo.getPkgName()));
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
