/*
 * Keeps this app's view of installed packages current when the system broadcasts a package
 * removal, addition or other package change. For each broadcast it updates the AppUtils package
 * cache, calls every registered AppChangedListener and starts LogService with a type code, the
 * package name and, when readable, the APK path. On removal, onPkgRemove also looks up recorded
 * leftover files for the package and opens a dialog when any of them still take space. After the
 * per-action work it makes sure LogService is running and either requests a user id or starts a
 * once-a-day background stats collection. The listener list is static, so registrations are shared
 * by every receiver instance.
 */
package com.mo8.andashi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.SysAppUninstall;
import com.mo8.andashi.rest.entites.TrashFile;
import com.mo8.andashi.service.LogService;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.FileUtils;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.appremove.Cache;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.DialogSearchAdviseActivity;
import com.mo8.stat.AnLog;
import com.mo8.stat.StasticManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class PackageChangedReceiver extends BroadcastReceiver {

	/**
	 * Codes sent as the "type" extra to LogService: removal, addition, and any other action, in
	 * that order.
	 */
	public static final int TYPE_REMOVED = 1;
	public static final int TYPE_ADD = 2;
	public static final int TYPE_REPLACED = 3;

	/**
	 * Static, so the list is shared by every receiver instance. Listeners stay registered until
	 * clearAppChangedListener is called.
	 */
	private static final List<AppChangedListener> APP_CHANGED_LISTENERs = new ArrayList<AppChangedListener>();

	@Override
	public void onReceive(Context context, Intent intent) {
		PackageInfo packageInfo = null;
		// The data string has the form "package:<name>", so "package:com.example.app" becomes
		// "com.example.app". An intent without data gives null here and the call throws.
		String pkgName = intent.getDataString().replace("package:", "");

		AnLog.e(getClass(), intent.getAction()
				+ "--------------------------------------------------pkgName---"
				+ pkgName);

		// The lookup fails for a package that is no longer installed, which is the usual case on
		// removal; the exception is swallowed and packageInfo stays null.
		try {
			packageInfo = context.getPackageManager().getPackageInfo(pkgName,
					0);
		} catch (Throwable e) {
		}

		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			AppUtils.removePackageInfoCache(pkgName);
			AppInfo appInfo = AppUtils.loadAppInfo(context, pkgName);
			if (APP_CHANGED_LISTENERs.size() > 0) {
				// Each listener runs inside its own try, so one that throws does not keep the rest
				// from being called.
				for (AppChangedListener listener : APP_CHANGED_LISTENERs) {
					try {
						listener.onAppRemoved(appInfo);
					} catch (Throwable e) {
					}
				}
			}
			onPkgRemove(context, pkgName);
			try {
				Intent service = new Intent(context, LogService.class);
				service.putExtra("type", TYPE_REMOVED);
				service.putExtra("pkgName", pkgName);
				// The APK path is only added when the lookup above succeeded.
				if (packageInfo != null)
					service.putExtra("publicSourceDir",
							packageInfo.applicationInfo.publicSourceDir);
				context.startService(service);
			} catch (Exception e) {
			}

		} else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			// Only packages that have an entry in Cache.pkgIdMap are reported, by their mapped id.
			if (Cache.pkgIdMap.containsKey(pkgName))
				StasticManager.getStasticManager(context)
						.collectThirdApp(
								Cache.pkgIdMap.get(pkgName),
								3);

			// If the shell "pm enable" command reports success, the SysAppUninstall row for this
			// package is deleted; a delete failure is ignored.
			boolean success = ShellUtils.runCmdWithoutResult("pm enable "
					+ pkgName);
			if (success) {
				DbUtils du = DbHelper.getDbUtils(context);
				try {
					du.delete(
							SysAppUninstall.class,
							WhereBuilder.b(
									"pkgName", "=",
									pkgName));
				} catch (Throwable e) {
				}
			}

			// When the package cannot be read, the cached list is only flagged dirty rather than
			// updated with this entry.
			if (packageInfo == null) {
				AppUtils.PackageInfoListDirty = true;
			} else {
				AppUtils.addPackageInfoCache(packageInfo);
			}
			if (APP_CHANGED_LISTENERs.size() > 0) {
				for (AppChangedListener listener : APP_CHANGED_LISTENERs) {
					try {
						// AppInfo is reloaded separately for every listener.
						AppInfo appInfo = AppUtils.loadAppInfo(context, pkgName);
						listener.onAppAdded(appInfo);
					} catch (Throwable e) {
					}
				}
			}

			AppInfo appInfo = AppUtils.loadAppInfo(context, pkgName);
			// A null AppInfo returns from onReceive at once, which also skips the LogService start
			// and the stats step at the end of the method.
			if (appInfo == null)
				return;
			Mo8DownloadManager downloadManger = Mo8DownloadManager
					.createInstance(context);
			// The Flurry event is only logged when the download manager has a record of this
			// package name.
			if (downloadManger.queryDownloadPackageName(appInfo.getPkgName())) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("channel_id", "3003");
				params.put("current_time", System.currentTimeMillis() + "");
				params.put("app_name", appInfo.getLabel());
				params.put("package_name", appInfo.getPkgName());
				params.put("version_code", appInfo.getVersionCode() + "");
				params.put("version_name", appInfo.getVersionName());
				params.put("current_date",
						FormatUtils.formatDateSecond(System.currentTimeMillis()));
				FlurryAgent.logEvent("safetyinstalled_install", params);
			}
			try {
				Intent service = new Intent(context, LogService.class);
				service.putExtra("type", TYPE_ADD);
				service.putExtra("pkgName", pkgName);
				// When packageInfo is null this dereference throws, and the catch below means
				// LogService is not started for this addition.
				service.putExtra("publicSourceDir",
						packageInfo.applicationInfo.publicSourceDir);
				context.startService(service);
			} catch (Exception e) {
			}
		} else {
			// Any action other than removal or addition lands here; with no readable package info
			// the cache is flagged dirty and listeners get onAppChanged.
			if (packageInfo == null) {
				AppUtils.PackageInfoListDirty = true;
				if (APP_CHANGED_LISTENERs.size() > 0) {
					for (AppChangedListener listener : APP_CHANGED_LISTENERs) {
						try {
							AppInfo appInfo = AppUtils.loadAppInfo(context,pkgName);
							listener.onAppChanged(appInfo);
						} catch (Throwable e) {
						}
					}
				}
			} else {
				// An enabled package is cached and reported as added; a disabled one is dropped
				// from the cache and reported as removed, so listeners treat disabling like an
				// uninstall.
				if (AppUtils.isEnabledPackage(context, pkgName)) {
					AppUtils.addPackageInfoCache(packageInfo);
					if (APP_CHANGED_LISTENERs.size() > 0) {
						for (AppChangedListener listener : APP_CHANGED_LISTENERs) {
							try {
								AppInfo appInfo = AppUtils.loadAppInfo(context, pkgName);
								listener.onAppAdded(appInfo);
							} catch (Throwable e) {
							}
						}
					}

				} else {
					AppUtils.removePackageInfoCache(pkgName);
					if (APP_CHANGED_LISTENERs.size() > 0) {
						for (AppChangedListener listener : APP_CHANGED_LISTENERs) {
							try {
								AppInfo appInfo = AppUtils.loadAppInfo(context, pkgName);
								listener.onAppRemoved(appInfo);
							} catch (Throwable e) {
							}
						}
					}
				}
			}
			try {
				Intent service = new Intent(context, LogService.class);
				service.putExtra("type", TYPE_REPLACED);
				service.putExtra("pkgName", pkgName);
				service.putExtra("publicSourceDir",
						packageInfo.applicationInfo.publicSourceDir);
				context.startService(service);
			} catch (Exception e) {
			}
		}

		// Starts LogService with no extras when it is not already running, even if the branch
		// above failed to start it.
		if (!LogService.isRunning()) {
			Intent logIntent = new Intent(context, LogService.class);
			context.startService(logIntent);
		}

		if (StasticManager.getStasticManager(context).isNewUser())
			StasticManager.getStasticManager(context).getUserID();
		else {
			// collect app stats when the stored day of year differs from today
			int lastCollectDay = SharedPrefreUtils.getInt(context, "abcd");
			// DAY_OF_YEAR runs from 1 to 366 and is only compared for equality, so a stored 45 and
			// today's 46 trigger collection, while the same day number in another year does not.
			// This method reads the stored value but never writes it.
			int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			if (lastCollectDay != today)
				new Thread(new Runnable() {
					@Override
					public void run() {
						StasticManager.getStasticManager(context).collectOtherApp(context, 201, 8);
					}
				}).start();
		}
	}

	/**
	 * Listeners receive added, removed and changed callbacks.
	 */
	public static void addAppChangedListener(AppChangedListener appChangedListener) {
		// Duplicates are not checked, so a listener added twice is called twice for each event.
		APP_CHANGED_LISTENERs.add(appChangedListener);
	}

	public static void clearAppChangedListener() {
		APP_CHANGED_LISTENERs.clear();
	}

	/**
	 * Offers to clean up leftover files of a removed package; it only acts when the
	 * "settings_uninstall_vestigital" preference is on (default true) and the package is truly
	 * gone.
	 */
	private void onPkgRemove(Context context, String pkgName) {
		if (SharedPrefreUtils.getBoolean(context, "settings_uninstall_vestigital", true)
				&& !AppUtils.isPkgInstalled(context, pkgName)) {
			DbUtils du = DbHelper.getDbUtils(context);
			try {
				PkgInfo pkgInfo = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", pkgName));
				String rootPath = FileUtils.getSdRootPath(context);
				if (pkgInfo != null && rootPath != null) {
					// Leftover files are found through the pkgName of the PkgInfo row, so a
					// package with no PkgInfo row gets no dialog.
					List<TrashFile> trashFiles = du.findAll(Selector.from(TrashFile.class).where("pkgName", "=", pkgInfo.getPkgName()));
					long size = 0;
					ArrayList<String> path = new ArrayList<String>();
					ArrayList<String> media = new ArrayList<>();
					if (trashFiles != null) {
						for (TrashFile file : trashFiles) {
							// Stored paths are relative and are prefixed with the SD root before
							// their size is measured.
							String filePath = rootPath + file.getPath();
							FileUtils.PathInfo pathInfo = FileUtils.getPathInfo(filePath);
							// Only files with a positive size count; MEDIA files go to the "media"
							// list and every other type to "path".
							if (pathInfo.size > 0) {
								size = size + pathInfo.size;
								if (file.getType() == TrashFile.TrashType.MEDIA)
									media.add(filePath);
								else
									path.add(filePath);

							}
						}
					}
					// The dialog opens only when the total size is positive, e.g. two files of 100
					// and 0 bytes give size 100 and one listed path.
					if (size > 0) {
						Intent intentPopup = new Intent(context, DialogSearchAdviseActivity.class);
						intentPopup.putExtra("label", pkgInfo.getLabel());
						intentPopup.putExtra("size", size);
						intentPopup.putStringArrayListExtra("path", path);
						intentPopup.putStringArrayListExtra("media", media);
						// NEW_TASK is needed because the activity is started from a receiver
						// context rather than from an activity.
						intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentPopup);
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
