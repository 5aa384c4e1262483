/*
 * Collects per-app network byte counters for installed packages that request INTERNET and stores
 * them by package name and month. getNetworkAppList builds unsaved Traffic records from
 * TrafficStats, and saveTrafficToDB then inserts each one or overwrites the matching row.
 */
package com.mo8.appremove.traffic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.rest.entites.Traffic;
import com.mo8.appremove.DbHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.mo8.stat.AnLog;

public class TrafficManager {

	public static void saveTrafficToDB(Context context, List<Traffic> trafficList) {
		DbUtils dbUtils = DbHelper.getDbUtils(context);
		for (Traffic traffic : trafficList) {
			try {
				AnLog.e(TrafficManager.class, traffic.toString());
				// Finds an existing row for this package in the same month, so saving again
				// replaces that row's counters instead of adding a row.
				Traffic stored = dbUtils.findFirst(Selector.from(Traffic.class)
						.where("pkgName", "=", traffic.getPkgName())
						.and("monthOfYear", "=", traffic.getMonthOfYear()));
				if (stored != null) {
					// Copying the stored id makes update target that row; only the listed columns
					// are written.
					traffic.setId(stored.getId());
					dbUtils.update(traffic, "uid", "rxTotal", "txTotal", "monthOfYear");
				} else {
					dbUtils.save(traffic);
				}
			} catch (DbException e) {
				// A record that fails is skipped, and the loop goes on with the rest.
				e.printStackTrace();
			}
		}
	}

	public static List<Traffic> getNetworkAppList(Context context) {
		List<PackageInfo> pinfos = context.getPackageManager().getInstalledPackages(
				PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_PERMISSIONS);

		// Calendar.MONTH is zero-based: January is 0, December 11.
		int monthOfYear = Calendar.getInstance().get(Calendar.MONTH);
		List<Traffic> trafficList = new ArrayList<Traffic>();
		for (PackageInfo pinfo : pinfos) {
			String[] permissions = pinfo.requestedPermissions;
			if (permissions != null && permissions.length > 0) {
				for (String permission : permissions) {
					if (Manifest.permission.INTERNET.equals(permission)) {
						int uid = pinfo.applicationInfo.uid;
						String pkgName = pinfo.packageName;
						// TrafficStats returns -1 (UNSUPPORTED) when counters are unavailable, and
						// the check below drops those apps.
						long rx = TrafficStats.getUidRxBytes(uid);
						long tx = TrafficStats.getUidTxBytes(uid);
						// 只保留有流量统计的应用
						if (rx >= 0 && tx >= 0) {
							Traffic traffic = new Traffic();
							traffic.setPkgName(pkgName);
							traffic.setUid(uid);
							traffic.setRxTotal(rx);
							traffic.setTxTotal(tx);
							traffic.setMonthOfYear(monthOfYear);
							trafficList.add(traffic);
						}
					}
				}
			}
		}
		return trafficList;
	}
}
