/*
 * Checks the battery and mobile traffic ranking screens against fixed data. setUp installs three
 * apps with known uids, maps a fourth uid to this app and saves com.example.core as a core app in
 * the database. Each test then supplies battery figures through BatteryMapTest or saves Traffic
 * rows, starts the activity and waits until its loading view is gone. The assertions show that
 * core apps and this app are left out, that the rest are ranked highest first, and that an empty
 * result shows the null-message view instead of the list.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.andashi.rest.entites.Traffic;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import com.mo8.andashi.utils.BatteryMapTest;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RankingActivitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private DbUtils db;

	@Before
	public void setUp() throws Exception {
		// Database statics are cleared first, so getDbUtils opens a fresh database for this test.
		DbHelperTest.resetDbStatics();
		app = RuntimeEnvironment.getApplication();
		db = DbHelper.getDbUtils(app);
		install("com.example.video", "视频", 10001);
		install("com.example.reader", "阅读", 10002);
		install("com.example.core", "系统核心", 10003);
		// Uid 10004 belongs to this app itself, so the tests can check that its usage is left out.
		shadowOf(app.getPackageManager()).setPackagesForUid(10004, app.getPackageName());
		CoreApp core = new CoreApp();
		core.setPkgName("com.example.core");
		db.save(core);
	}

	@After
	public void tearDown() {
		System.clearProperty("su.path");
	}

	/**
	 * Registers both the package and its uid mapping, so that uid lookups find the package.
	 */
	private void install(String pkg, String label, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.uid = uid;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
	}

	/**
	 * Polls for up to 20 seconds, idling the main looper every 50 ms, until the loading view is no
	 * longer VISIBLE.
	 */
	private static void loaded(Activity activity) throws Exception {
		for (long end = System.currentTimeMillis() + 20000;
				activity.findViewById(R.id.ll_loading).getVisibility() == View.VISIBLE; Thread.sleep(50)) {
			assertTrue("still loading", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Builds a fresh row from the adapter rather than reading the list's children, which may not
	 * be laid out yet.
	 */
	private static String label(ListAdapter adapter, int position, ListView list) {
		return ((TextView) adapter.getView(position, null, list).findViewById(R.id.tv_label)).getText().toString();
	}

	@Test
	public void batteryRankingByPercentWithoutCoreAppsAndThisApp() throws Exception {
		// Each line is a uid followed by a percent: 10003 is the core app and 10004 is this app,
		// so only reader at 90 and video at 30 remain, in that order.
		BatteryMapTest.device(tmp, "10001 30\n10002 90\n10003 50\n10004 20\n");
		Activity activity = Robolectric.buildActivity(BatteryRankingActivity.class).setup().get();
		loaded(activity);
		ListView list = (ListView) activity.findViewById(R.id.ll_battery_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("阅读", label(list.getAdapter(), 0, list));
		assertEquals("视频", label(list.getAdapter(), 1, list));
	}

	@Test
	public void batteryRankingWithoutDataShowsEmptyView() throws Exception {
		// Only the core app has data, so nothing is left once core apps are excluded.
		BatteryMapTest.device(tmp, "10003 50\n");
		Activity activity = Robolectric.buildActivity(BatteryRankingActivity.class).setup().get();
		loaded(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_null_msg).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_battery_list).getVisibility());
	}

	private void traffic(String pkg, int month, long rx, long tx) throws Exception {
		Traffic traffic = new Traffic();
		traffic.setPkgName(pkg);
		traffic.setMonthOfYear(month);
		traffic.setRxMobileBytes(rx);
		traffic.setTxMobileBytes(tx);
		db.save(traffic);
	}

	@Test
	public void mobileTrafficRanksThisMonthsAppsByMobileBytes() throws Exception {
		// Calendar.MONTH counts from zero; the rows are saved with the same value, so they count
		// as this month's.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		traffic("com.example.reader", month, 50, 50);
		traffic("com.example.video", month, 100, 200);
		traffic("com.example.core", month, 0, 0);
		traffic(app.getPackageName(), month, 900, 900);
		// (month + 11) % 12 is the previous month (0 gives 11), so this large figure must not be
		// counted.
		traffic("com.example.core", (month + 11) % 12, 5000, 0);
		Activity activity = Robolectric.buildActivity(MobileTrafficActivity.class).setup().get();
		loaded(activity);
		ListView list = (ListView) activity.findViewById(R.id.ll_mobile_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("视频", label(list.getAdapter(), 0, list));
		assertEquals("阅读", label(list.getAdapter(), 1, list));
		// The bar is sized against the largest: 100 of 300 bytes.
		View row = list.getAdapter().getView(1, null, list);
		// Each app's total is rx plus tx: reader has 50 + 50 = 100 bytes and video has 100 + 200 =
		// 300, and the percentage is cut to the whole number 33.
		assertEquals(33, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
	}

	@Test
	public void mobileTrafficWithNoneShowsEmptyView() throws Exception {
		// Only last month's data exists, so this month's list comes out empty.
		traffic("com.example.video", (Calendar.getInstance().get(Calendar.MONTH) + 11) % 12, 100, 0);
		Activity activity = Robolectric.buildActivity(MobileTrafficActivity.class).setup().get();
		loaded(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_null_msg).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_mobile_list).getVisibility());
	}
}
