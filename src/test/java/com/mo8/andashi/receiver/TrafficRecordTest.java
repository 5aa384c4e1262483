/*
 * Exercises per-app traffic bookkeeping driven by per-uid byte counts. The UidTraffic shadow
 * answers TrafficStats queries from a static map. setUp clears that map and installs two packages
 * with fixed uids. network() sets the wifi and mobile states, and stored() reads a package's row
 * for the current month. BootReceiver on boot stores each app's totals. On unlock with mobile
 * connected, it adds the growth since those totals to the mobile counters. A created LogService
 * handles screen-off broadcasts.
 */
package com.mo8.andashi.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.rest.entites.Traffic;
import com.mo8.andashi.service.LogService;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.DbHelperTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficRecordTest.UidTraffic.class)
public class TrafficRecordTest {

	/** Robolectric's TrafficStats knows no uid; this one answers from {@link #bytes} (uid -> rx, tx). */
	@Implements(TrafficStats.class)
	public static class UidTraffic {
		/**
		 * Keyed by uid, each value is {rx, tx}; static, so setUp must clear it or one test's
		 * counts leak into the next.
		 */
		static final Map<Integer, long[]> bytes = new HashMap<Integer, long[]>();

		@Implementation
		protected static long getUidRxBytes(int uid) {
			// A uid without an entry answers -1, the value TrafficStats uses for unsupported
			// counts.
			return bytes.containsKey(uid) ? bytes.get(uid)[0] : -1;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return bytes.containsKey(uid) ? bytes.get(uid)[1] : -1;
		}
	}

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		DbHelperTest.resetDbStatics();
		UidTraffic.bytes.clear();
		install("com.example.web", 10001);
		install("com.example.chat", 10002);
	}

	private void install(String pkg, int uid) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		// Both packages request INTERNET and carry the uids that UidTraffic is keyed by.
		pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.uid = uid;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	private void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Arguments are detailed state (null), type, subtype 0, available true, then connected or
		// disconnected as asked.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private Traffic stored(String pkg) throws Exception {
		// Calendar.MONTH is zero-based, so this matches rows written for the current month in the
		// same numbering.
		return DbHelper.getDbUtils(app).findFirst(Selector.from(Traffic.class).where("pkgName", "=", pkg)
				.and("monthOfYear", "=", Calendar.getInstance().get(Calendar.MONTH)));
	}

	@Test
	public void bootStoresTotalsAndUnlockOnMobileAddsGrowth() throws Exception {
		UidTraffic.bytes.put(10001, new long[] {1000, 100});
		UidTraffic.bytes.put(10002, new long[] {50, 5});
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1000, stored("com.example.web").getRxTotal());
		assertEquals(5, stored("com.example.chat").getTxTotal());

		UidTraffic.bytes.put(10001, new long[] {1500, 160});
		network(false, true);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		Traffic web = stored("com.example.web");
		// Growth since boot: 1500 - 1000 = 500 rx and 160 - 100 = 60 tx.
		assertEquals(500, web.getRxMobileBytes());
		assertEquals(60, web.getTxMobileBytes());

		// A second unlock after the same boot adds only the growth since the first.
		UidTraffic.bytes.put(10001, new long[] {1700, 200});
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		web = stored("com.example.web");
		// 500 + (1700 - 1500) = 700 rx and 60 + (200 - 160) = 100 tx.
		assertEquals(700, web.getRxMobileBytes());
		assertEquals(100, web.getTxMobileBytes());
	}

	@Test
	public void noMobileRadioLeavesUnlockAndScreenOffQuiet() throws Exception {
		// The service is created first so that anything it registers is live when the screen-off
		// broadcast goes out.
		ServiceController<LogService> service = Robolectric.buildService(LogService.class).create();
		network(true, false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the mobile entry entirely models a device without a mobile radio, unlike a
		// merely disconnected one.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		UidTraffic.bytes.put(10002, new long[] {700, 70});
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// No row at all for the chat app: neither the unlock nor the screen-off wrote anything.
		assertEquals(null, stored("com.example.chat"));
		// Destroying the service ends what it registered before the next test's application.
		service.destroy();
	}

	@Test
	public void unlockCountsOnlyWhenBothTotalsGrew() throws Exception {
		UidTraffic.bytes.put(10001, new long[] {1000, 100});
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		UidTraffic.bytes.put(10001, new long[] {1500, 100});
		network(false, true);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		// Rx grew by 500 but tx stayed at 100, so nothing was added.
		assertEquals(0, stored("com.example.web").getRxMobileBytes());
	}

	@Test
	public void screenOffOnMobileOnlyStoresSnapshot() throws Exception {
		ServiceController<LogService> service = Robolectric.buildService(LogService.class).create();
		UidTraffic.bytes.put(10002, new long[] {700, 70});
		network(false, true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// The 700 rx is kept as a total, the snapshot later growth is measured from.
		assertEquals(700, stored("com.example.chat").getRxTotal());
		service.destroy();
	}
}
