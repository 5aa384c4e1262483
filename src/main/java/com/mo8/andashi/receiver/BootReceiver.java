/*
 * Reacts to boot completion and to screen unlock. After boot, a new user only has getUserID
 * called. Otherwise the app collection runs on a worker thread unless the stored day equals
 * today's day of year. Boot then starts LogService if needed and stores a per-app traffic
 * snapshot. On unlock with mobile data but no Wi-Fi, each app's traffic growth since the stored
 * snapshot is added to this month's mobile byte counts.
 */
package com.mo8.andashi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.mo8.andashi.rest.entites.Traffic;
import com.mo8.andashi.service.LogService;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.traffic.TrafficManager;
import com.mo8.stat.AnLog;
import com.mo8.stat.StasticManager;

import java.util.Calendar;
import java.util.List;

/**
 * 处理开机完成和解锁广播
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		DbUtils dbUtils = DbHelper.getDbUtils(context);
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so January is 0; traffic rows are matched on this value.
		int monthOfYear = calendar.get(Calendar.MONTH);
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			if (StasticManager.getStasticManager(context).isNewUser()) {
				StasticManager.getStasticManager(context).getUserID();
			} else {
				int lastCollectDay = SharedPrefreUtils.getInt(context, "abcd");
				if (lastCollectDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
					// onReceive runs on the main thread, so the collection is moved to a new
					// thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							StasticManager.getStasticManager(context)
							.collectOtherApp(context, 201, 8);
						}
					}).start();
				}
			}
			if (!LogService.isRunning()) {
				Intent service = new Intent(context, LogService.class);
				context.startService(service);
			}
			//获取联网应用流量并保存
			List<Traffic> list = TrafficManager.getNetworkAppList(context);
			TrafficManager.saveTrafficToDB(context, list);
		} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
             ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	         NetworkInfo.State wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	         NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	         // A device with no mobile radio has no mobile NetworkInfo.
	         NetworkInfo.State mobileState = mobile == null ? null : mobile.getState();
	         // Growth is counted only when Wi-Fi is not connected and mobile is, so it is charged
	         // to mobile data.
	         if (wifiState != NetworkInfo.State.CONNECTED && mobileState == NetworkInfo.State.CONNECTED) {
	        	 AnLog.e(getClass(), "我在解锁，我不告诉你，我只有移动网络，没有WIFI哦");
	        	 List<Traffic> list = TrafficManager.getNetworkAppList(context);
	        	 try {
        			List<Traffic> dbTrafficList = dbUtils.findAll(Traffic.class, WhereBuilder.b("monthOfYear", "=", monthOfYear));
		            for (Traffic traffic : list) {
						for (Traffic dbTraffic : dbTrafficList) {
							if (traffic.getPkgName().equals(dbTraffic.getPkgName())) {
								// Both totals must have grown; a row where either is the same or
								// lower is left unchanged. For example, a stored rxTotal of 1000
								// with rxMobileBytes of 200 and a current rxTotal of 1500 gives rx
								// 500 and stores rxMobileBytes 700.
								if (traffic.getRxTotal() > dbTraffic.getRxTotal() && traffic.getTxTotal() > dbTraffic.getTxTotal()) {
									long rx = traffic.getRxTotal() - dbTraffic.getRxTotal();
									long tx = traffic.getTxTotal() - dbTraffic.getTxTotal();
									long srx = dbTraffic.getRxMobileBytes() + rx;
									long stx = dbTraffic.getTxMobileBytes() + tx;
									Traffic tr = new Traffic();
									tr.setRxMobileBytes(srx);
									tr.setTxMobileBytes(stx);
									tr.setId(dbTraffic.getId());
									tr.setMonthOfYear(monthOfYear);
									// The current totals are stored too, so the next unlock counts only
									// the growth after this one.
									tr.setRxTotal(traffic.getRxTotal());
									tr.setTxTotal(traffic.getTxTotal());
									// Only these columns are written, on the stored row's id.
									dbUtils.update(tr, "rxMobileBytes","txMobileBytes","monthOfYear","rxTotal","txTotal");
								}
							}
						}
	                }
	        	 } catch (Exception e) {
	        		 // Any failure, including one on a single update, ends the loop for all
	        		 // remaining apps; the error is only printed.
	        		 e.printStackTrace();
	        	 }
	         }
		}
	}
}
