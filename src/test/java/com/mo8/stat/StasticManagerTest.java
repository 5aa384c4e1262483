/*
 * Tests StasticManager against a StandInServer run from StatServer.java, which is handed a
 * temporary file. Every message the manager sends shows up there as a line of tab-separated
 * name=value fields. The address reaches the manager through the stat.server system property,
 * which setUp sets and some tests change on the fly to make sends fail. setUp also resets static
 * fields, so each test builds a new manager. The report file lives for the whole class, which is
 * why the plan test uses appId 301 to tell its lines apart. The framing test checks the static
 * write and read without a server.
 */
package com.mo8.stat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.ProtocolInputStream;
import com.mo8.andashi.utils.ProtocolOutputStream;
import com.mo8.andashi.utils.SharedPrefreUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import com.mo8.appremove.FreshProcess;
import com.mo8.appremove.R;
import com.mo8.appremove.SettingActivity;
import com.mo8.appremove.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StasticManagerTest {

	/**
	 * Shared by all tests; it is started once and stopped with the class.
	 */
	private static StandInServer server;
	private static File reports;
	private static String address;
	private Context context;
	private StasticManager manager;

	@BeforeClass
	public static void startServer() throws Exception {
		// Lines accumulate here across tests, and the file is deleted in stopServer.
		reports = File.createTempFile("stat", ".txt");
		server = new StandInServer("StatServer.java", reports.getPath());
		address = "127.0.0.1:" + server.port;
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		reports.delete();
	}

	@Before
	public void setUp() throws Exception {
		// Set before the manager is built; the collectOtherApp test changes it between calls and
		// gets a different outcome.
		System.setProperty("stat.server", address);
		FreshProcess.reset(StasticManager.class, "stasticManager");
		FreshProcess.reset(SharedPrefreUtils.class, "sp");
		context = RuntimeEnvironment.getApplication();
		manager = StasticManager.getStasticManager(context);
	}

	/** The first report line holding all the given fields, waiting for it up to 10 s. */
	private static String report(String... fields) throws Exception {
		// Polls every 50 ms, rereading the whole file each time. A field matches only as a whole
		// tab-separated piece, so appId=201 does not match appId=2011, and the fields may come in
		// any order.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (String line : Files.readAllLines(reports.toPath())) {
				if (Arrays.asList(line.split("\t")).containsAll(Arrays.asList(fields))) {
					return line;
				}
			}
		}
		throw new AssertionError("no report with " + Arrays.toString(fields));
	}

	@Test
	public void newUserGetsIdFromServerAndKeepsIt() throws Exception {
		// getUserID answers in the background, so isNewUser is polled for up to 10 s.
		assertTrue(manager.isNewUser());
		manager.getUserID();
		for (long end = System.currentTimeMillis() + 10000; manager.isNewUser(); Thread.sleep(50)) {
			assertTrue("no user id", System.currentTimeMillis() < end);
		}
		// The stored id must equal the static userID.
		long id = manager.stasticStore.getLong("User_ID", 0);
		assertEquals(id, StasticManager.userID);
		// The first request goes out with User_ID=0, the value before any id is known.
		report("Command=1", "User_ID=0");
		manager.getUserID();
		// Neither the second getUserID nor this token request may ask for a new id, and the token
		// request carries the stored one. The count below expects a single line starting with the
		// id command.
		manager.refreshToken(201, 8, null);
		report("Command=6", "User_ID=" + id);
		int asked = 0;
		for (String line : Files.readAllLines(reports.toPath())) {
			asked += line.startsWith("Command=1\t") ? 1 : 0;
		}
		assertEquals(1, asked);
		assertEquals(id, manager.stasticStore.getLong("User_ID", 0));
	}

	@Test
	public void tokenRequestReachesCallback() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final Map<String, Object> answer = new LinkedHashMap<String, Object>();
		manager.refreshToken(201, 8, new SocketCallback() {
			public void socketReceive(Map<String, Object> map) {
				answer.putAll(map);
			}

			public void socketConnected() {
			}

			// Disconnect comes after the answer, so counting down here lets the test read a
			// complete map.
			public void socketDisconnect() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The Command value is read through String.valueOf, so any numeric type passes.
		assertEquals(6, Integer.parseInt(String.valueOf(answer.get("Command"))));
		// The token comes back as a Long.
		assertNotEquals(0L, (long) (Long) answer.get("token"));
	}

	@Test
	public void collectOtherAppReportsPackagesThenStoresToday() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.notes";
		// Another installed package, which the report must name.
		shadowOf(context.getPackageManager()).installPackage(other);
		// unreachable server: nothing stored, so the callers try again
		System.setProperty("stat.server", "127.0.0.1:1");
		manager.collectOtherApp(context, 201, 8);
		// -1 means no day is stored under abcd.
		assertEquals(-1, (int) SharedPrefreUtils.getInt(context, "abcd"));

		System.setProperty("stat.server", address);
		manager.collectOtherApp(context, 201, 8);
		String line = report("Command=2", "appId=201", "verId=8");
		assertTrue(line, line.contains("com.example.notes"));
		// The app's own package is left out of the report.
		assertFalse(line, line.contains(context.getPackageName()));
		// A successful report stores today's day of the year under the same key.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), (int) SharedPrefreUtils.getInt(context, "abcd"));
	}

	@Test
	public void userActionReportArrivesWithItsFields() throws Exception {
		AppInfo appInfo = new AppInfo();
		appInfo.setPkgName("com.android.browser");
		appInfo.setVersionName("4.4");
		appInfo.setVersionCode(19);
		// 1400000000000 ms is reported as 1400000000, in seconds.
		appInfo.setFirstInstallTime(1400000000000L);
		// as UninstallSystemAppAction reports a system app moved to the recycle bin
		manager.collectUserAction(201, 8, 1, 1, appInfo);
		report("Command=3", "appId=201", "verId=8", "action=1", "type=1", "pkgName=com.android.browser",
				"versionName=4.4", "versionCode=19", "firstInstallTime=1400000000");
	}

	@Test
	public void planSwitchOffSendsOnlyIdAndTokenRequests() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The click turns the improvement plan setting off, and the sends below are made with it
		// off.
		settings.findViewById(R.id.settings_user_improve_plan).performClick();
		AppInfo appInfo = new AppInfo();
		appInfo.setPkgName("com.android.browser");
		manager.collectOtherApp(context, 301, 8);
		manager.collectUserAction(301, 8, 1, 1, appInfo);
		manager.collectThirdApp("301", 3);
		manager.uninstallSelf(301, 8, 3003);
		// queued behind collectThirdApp on the same thread, so its line comes after any report
		manager.refreshToken(301, 8, null);
		// Waiting for the token line, which is queued last, means every earlier send has had its
		// turn.
		report("Command=6", "appId=301");
		for (String line : Files.readAllLines(reports.toPath())) {
			List<String> fields = Arrays.asList(line.split("\t"));
			// Any line with appId 301 or thirdAppId 301 must be the token request.
			assertFalse(line, (fields.contains("appId=301") || fields.contains("thirdAppId=301"))
					&& !fields.contains("Command=6"));
		}
	}

	@Test
	public void messageFraming() throws Exception {
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("Command", 6);
		// 4000000000 is above Integer.MAX_VALUE, so it must travel, and come back, as a Long.
		message.put("token", 4000000000L);
		message.put("label", "Browser");
		ProtocolOutputStream out = new ProtocolOutputStream();
		StasticManager.write(out, message);
		// Widths in the expected prefix: the count takes 2 bytes, the name length 4, the name 7,
		// the type 2 and the int value 4, so 2 + 4 + 7 + 2 + 4 = 19.
		byte[] bytes = out.toByteArray();
		// count, then "Command": name length, name, type int, value; all little-endian
		assertArrayEquals(new byte[] { 3, 0, 7, 0, 0, 0, 'C', 'o', 'm', 'm', 'a', 'n', 'd', 1, 0, 6, 0, 0, 0 },
				Arrays.copyOf(bytes, 19));
		Map<String, Object> back = StasticManager.read(new ProtocolInputStream(new ByteArrayInputStream(bytes)));
		// Map.equals compares entries only, so the read map need not be a LinkedHashMap.
		assertEquals(message, back);
		assertEquals(Long.class, back.get("token").getClass());
	}
}
