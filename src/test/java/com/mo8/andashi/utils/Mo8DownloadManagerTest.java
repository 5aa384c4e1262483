package com.mo8.andashi.utils;

import com.mo8.appremove.FreshProcess;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mo8.appremove.DbHelper;
import com.mo8.appremove.StandInServer;
import com.mo8.download.DownloadManager;
import com.mo8.download.DownloadTask;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Mo8DownloadManagerTest {
	private static final String NOTES = "http://market.example/apk/com.example.notes.apk";
	private static final String WEATHER = "http://market.example/apk/com.example.weather.apk";

	private static StandInServer server;
	private Application app;
	private Mo8DownloadManager manager;
	/** Status and progress of each task message at the time the handler got it. */
	private final List<int[]> updates = new ArrayList<int[]>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInServer("HttpServer.java", "stubs/server");
		int port = server.port;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@AfterClass
	public static void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		// One instance per app: drop those of the previous test's app.
		FreshProcess.reset(Mo8DownloadManager.class, "sInstance");
		FreshProcess.reset(DownloadManager.class, "instance");
		FreshProcess.reset(DbHelper.class, "instance");
		app = RuntimeEnvironment.getApplication();
		manager = Mo8DownloadManager.createInstance(app);
		// The handler runs only when the main looper is drained, which until() and idle() do.
		manager.setH(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj instanceof DownloadTask) {
					DownloadTask task = (DownloadTask) msg.obj;
					// Copies the values, since the same task object keeps changing after the
					// message is sent.
					updates.add(new int[] { task.getStatus(), task.getProgress() });
				}
			}
		});
	}

	@Test
	public void downloadFinishesAndOpensInstaller() throws Exception {
		manager.setNotificationVisable(true);
		manager.download(NOTES, "记事本", false, null, "1.1", "com.example.notes");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean[] notified = new boolean[1];
		// The notification is gone once the task finishes, so the flag remembers it was shown at
		// some poll.
		until(() -> {
			notified[0] |= shadowOf(notifications).size() == 1;
			return manager.queryDownloadTask(NOTES).getStatus() == 8;
		});
		// One more drain so that work posted when the task finished is handled before the checks.
		idle();

		assertTrue(notified[0]);
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(sawProgress(1));
		File file = new File(manager.queryDownloadTask(NOTES).getSavepath());
		// The expected bytes come from a second fetch of the same URL through the proxy.
		assertArrayEquals(served(NOTES), Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + file.getPath(), install.getDataString());

		// A restart finds the task in the database.
		FreshProcess.reset(Mo8DownloadManager.class, "sInstance");
		FreshProcess.reset(DownloadManager.class, "instance");
		// Only the manager singletons were cleared and DbHelper was kept, so status 8 here must
		// come from the stored task.
		assertEquals(8, Mo8DownloadManager.createInstance(app).queryDownloadTask(NOTES).getStatus());
	}

	@Test
	public void pausedDownloadResumesSameFileAndDeletes() throws Exception {
		manager.download(WEATHER, "天气预报", false, null, "2.3", "com.example.weather");
		until(() -> sawProgress(30));
		manager.pauseDownload(WEATHER);
		final DownloadTask task = manager.queryDownloadTask(WEATHER);
		File file = new File(task.getSavepath());
		long pausedAt = file.length();
		// Gives the download thread time to write more; an unchanged length shows it really
		// stopped.
		Thread.sleep(300);
		idle();
		assertEquals(2, task.getStatus());
		assertEquals(pausedAt, file.length());
		byte[] apk = served(WEATHER);
		assertTrue(pausedAt > 0 && pausedAt < apk.length);

		int pausedProgress = task.getProgress();
		updates.clear();
		manager.resumeDownload(WEATHER);
		until(() -> task.getStatus() == 8);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// It went on from where it stopped, not from the start.
		for (int[] update : updates) {
			// No progress below the paused value means the resume appended to the partial file.
			assertTrue(update[1] >= pausedProgress);
		}

		manager.deleteDownload(WEATHER);
		assertNull(manager.queryDownloadTask(WEATHER));
		// deleteDownload drops the task but leaves the downloaded file in place.
		assertTrue(file.exists());
		updates.clear();
		manager.download(WEATHER, "天气预报", false, null, "2.3", "com.example.weather");
		DownloadTask again = manager.queryDownloadTask(WEATHER);
		until(() -> sawProgress(1));
		// Passing true also removes the partly written file.
		manager.deleteDownloadFile(again, true);
		assertNull(manager.queryDownloadTask(WEATHER));
		assertFalse(new File(again.getSavepath()).exists());
	}

	@Test
	public void missingApkFails() throws Exception {
		String url = "http://market.example/apk/com.example.missing.apk";
		manager.download(url, "不存在", false, null, "1.0", "com.example.missing");
		DownloadTask task = manager.queryDownloadTask(url);
		until(() -> task.getStatus() == 5);
		idle();
		// The last message the handler got carried the failed status.
		assertEquals(5, updates.get(updates.size() - 1)[0]);
		assertEquals(Mo8DownloadManager.DownloadEventType.NODOWNLOAD, manager.queryDownloadEvent(url).mEventType);
		// A URL never downloaded has no task and reports no download too.
		assertEquals(Mo8DownloadManager.DownloadEventType.NODOWNLOAD, manager.queryDownloadEvent(WEATHER).mEventType);
	}

	/** Whether the handler got a running task at a progress of at least min (and below 100). */
	private boolean sawProgress(int min) {
		for (int[] update : updates) {
			// Status 1 below 100 counts, so a finished task never satisfies this.
			if (update[0] == 1 && update[1] >= min && update[1] < 100) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails the test after the 20-second deadline instead of spinning forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	private static void idle() throws InterruptedException {
		// The short sleep lets the download thread progress and post before the looper is drained.
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

}
