/*
 * Checks battery shares computed from a rooted device's dumpsys output. device() writes the data
 * lines to a file and writes a su script that runs a stub with DUMPSYS_DATA pointing at that file.
 * It then points the su.path property at the script, and tearDown clears the property. setUp maps
 * two uids to packages so uid lines can be turned into package names.
 */
package com.mo8.andashi.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.mo8.appremove.battery.BatteryInfo;
import com.mo8.appremove.battery.BatterySipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryMapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setPackagesForUid(10001, "com.example.video");
		shadowOf(app.getPackageManager()).setPackagesForUid(10002, "com.example.reader");
	}

	@After
	public void tearDown() {
		System.clearProperty("su.path");
	}

	/** Rooted device whose dumpsys stand-in reads these "<uid or label> <mAh>" lines. */
	public static void device(TemporaryFolder tmp, String data) throws Exception {
		File file = tmp.newFile("dumpsys.data");
		write(file, data);
		File su = tmp.newFile("su");
		// The script execs the stub with all its own arguments ("$@"), and the stub path is
		// resolved against the working directory.
		write(su, "#!/bin/sh\nDUMPSYS_DATA=" + file + " exec " + new File("stubs/bin/su").getAbsolutePath() + " \"$@\"\n");
		// Without the executable bit the script could not be run as su.
		su.setExecutable(true);
		System.setProperty("su.path", su.getPath());
	}

	private static void write(File file, String text) throws Exception {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	@Test
	public void batteryMapHoldsEachPackagesPercent() throws Exception {
		device(tmp, "10001 30\n10002 90\n");
		ObtainListUtils.getBatteryMap(app);
		assertEquals(2, ObtainListUtils.batteryMap.size());
		// The total is 30 + 90 = 120, so the video app holds 25 percent and the reader 75.
		assertEquals(30 * 100.0 / 120, ObtainListUtils.batteryMap.get("com.example.video"), 1e-9);
		assertEquals(90 * 100.0 / 120, ObtainListUtils.batteryMap.get("com.example.reader"), 1e-9);
	}

	@Test
	public void percentIsOfAllPowerItemsAndUidsWithoutPackageAreLeftOut() throws Exception {
		device(tmp, "10001 32\nscrn 40\n10009 8\n");
		List<BatterySipper> list = new BatteryInfo(app).getBatteryStats();
		assertEquals(1, list.size());
		// The total of 80 counts the scrn line and the unmapped uid 10009, so 32 is 40 percent;
		// only 10001 has a package and is listed.
		assertEquals(32 * 100.0 / (32 + 40 + 8), list.get(0).getPercentOfTotal(), 1e-9);
	}
}
