/*
 * Sets up a repeatable device for the main-screen tests and gives them shared steps. Before each
 * test, the database and preference statics are reset, AppUtils' package list is marked dirty and
 * the pm log file is deleted. After each test, shown dialogs are dismissed and the su path is
 * cleared. Root is chosen through the su.path property, apps are installed with real APK files of
 * a given size, and until, idle and the dialog helpers let tests wait on background work that
 * posts to the main looper.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.receiver.PackageChangedReceiver;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Shared steps of the main-screen tests: the device's apps and root, waiting, dialogs. */
@Config(qualifiers = "h640dp")
public abstract class MainScreenTestBase {
	/**
	 * The file that stubs/bin/pm writes to; pmCalls reads it, and freshDevice deletes it so each
	 * test sees only its own calls.
	 */
	static final File PM_STATE = new File("target/pm-state");

	Application app;

	@Before
	public void freshDevice() throws Exception {
		DbHelperTest.resetDbStatics();
		FreshProcess.reset(SharedPrefreUtils.class, "sp");
		// Makes the next scan reread the packages instead of reusing a list built in an earlier
		// test.
		AppUtils.PackageInfoListDirty = true;
		PM_STATE.delete();
		app = RuntimeEnvironment.getApplication();
	}

	/** Dialogs left open would hold back the next test's list scans (DelayActionHandler waits). */
	@After
	public void closeDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		idle();
		System.clearProperty("su.path");
	}

	/** stubs/bin/su makes a rooted device, a missing su an unrooted one. */
	static void rooted(boolean rooted) {
		// A path under target that nothing here creates leaves su missing, which gives the
		// unrooted device.
		System.setProperty("su.path", rooted ? new File("stubs/bin/su").getAbsolutePath() : "target/no-su");
	}

	/** Installs an app whose APK file has the given size; system apps get FLAG_SYSTEM. */
	PackageInfo install(String pkg, String label, int size, long installTime, boolean system) throws Exception {
		// The APK's byte count sets the app's size: install(..., 5000, ...) writes 5000 zero bytes
		// into the cache directory, which is why Cc sorts first by size.
		File apk = new File(app.getCacheDir(), pkg + ".apk");
		Files.write(apk.toPath(), new byte[size]);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		// The install time is the key for the time sort: 3000, 2000 and 1000 put Bb, Cc, Aa in
		// that order.
		info.firstInstallTime = installTime;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app.getPackageManager()).installPackage(info);
		return info;
	}

	/** A self app; the scans leave the self apps out, so tests add its row as the adapter's own input. */
	static AppInfo selfApp(String label) {
		AppInfo self = new AppInfo();
		self.setPkgName("com.mo8.andashi");
		self.setLabel(label);
		return self;
	}

	/** The device removes the package and broadcasts it, as after an uninstall. */
	void removeAndBroadcast(String pkg) {
		shadowOf(app.getPackageManager()).removePackage(pkg);
		// The receiver is called directly rather than through a broadcast; idle then runs any UI
		// updates it posted.
		new PackageChangedReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background actions post to it). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 20 seconds through a failing assert; each round idles the main looper
		// first so that posted results can make the condition true, then sleeps 20 ms to let
		// worker threads run.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static MainActivity startMain() throws InterruptedException {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait lasts until ll_app_list can be found, so the callers can look it up directly.
		until(() -> activity.findViewById(R.id.ll_app_list) != null);
		return activity;
	}

	static Dialog dialog() {
		// Returns the most recently shown dialog, so the helpers below act on whichever dialog
		// opened last.
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	static void confirm() {
		dialog().findViewById(R.id.view_dialog_btn_confirm).performClick();
		idle();
	}

	/** The lines stubs/bin/pm recorded. */
	static List<String> pmCalls() throws Exception {
		// A missing file means no pm calls were made, giving an empty list rather than an error.
		return PM_STATE.exists() ? Files.readAllLines(PM_STATE.toPath()) : new ArrayList<String>();
	}

	/** Picks size, time and name in order's popup: the rows of Cc, Aa, Bb (as installed by the sort tests) and the label follow. */
	void sortsFollow(TextView order, Supplier<String> rows) {
		int[] sorts = { R.id.size_sort, R.id.time_sort, R.id.name_sort };
		// By size, 5000, 3000 and 1000 bytes give Cc, Bb, Aa; by install time, 3000, 2000 and 1000
		// give Bb, Cc, Aa; by name the order is Aa, Bb, Cc.
		String[] expected = { "[Cc, Bb, Aa]", "[Bb, Cc, Aa]", "[Aa, Bb, Cc]" };
		String[] titles = { "按大小", "按时间", "按名称" };
		for (int i = 0; i < sorts.length; i++) {
			order.performClick();
			shadowOf(app).getLatestPopupWindow().getContentView().findViewById(sorts[i]).performClick();
			idle();
			assertEquals(expected[i], rows.get());
			assertEquals(titles[i], order.getText().toString());
		}
	}

	/** The visible texts of the rows a list shows. */
	static List<String> labels(ViewGroup list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children without a tv_label view are skipped.
			View label = list.getChildAt(i).findViewById(R.id.tv_label);
			if (label != null) {
				labels.add(((TextView) label).getText().toString());
			}
		}
		return labels;
	}
}
