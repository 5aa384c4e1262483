/*
 * Runs main-screen jobs against the HTTP server that Mo8DownloadManagerTest starts once for the
 * whole class. One test clicks the link in the self-uninstall warning, then waits until the
 * download is done and an install intent is started. The other test stores a user id and a token,
 * checks that the feedback badge shows the reply count, and checks that the feedback entry opens
 * FeedBackActivity.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.Mo8DownloadManagerTest;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.download.DownloadManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
/** Main-screen jobs that reach the stand-in HTTP server (the store host and the feedback host). */
public class MainScreenWithServerTest extends MainScreenTestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		Mo8DownloadManagerTest.startServer();
	}

	@AfterClass
	public static void stopServer() {
		Mo8DownloadManagerTest.stopServer();
	}

	@Test
	public void uninstallSelfDialogTextDownloadsAndashi() throws Exception {
		// Both download singletons are reset, so createInstance builds a fresh manager for this
		// test's application.
		FreshProcess.reset(Mo8DownloadManager.class, "sInstance");
		FreshProcess.reset(DownloadManager.class, "instance");
		// As App does at the start.
		final Mo8DownloadManager manager = Mo8DownloadManager.createInstance(app);

		TextView text = (TextView) new DialogViewHelper(app).getUninstallSelfWarningContentView()
				.findViewById(R.id.dialog_uninstall_text_description);
		assertEquals("想要更多功能？试试Andashi >>", text.getText().toString());
		text.performClick();

		final String url = "http://market.example/apk/com.mo8.andashi.apk";
		// The install activity starts only after the download ends, so polling for it also waits
		// for the transfer to finish.
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(8, manager.queryDownloadTask(url).getStatus());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void newFeedbackRepliesMarkTheFeedbackEntry() throws Exception {
		// User 1 of the stand-in's replies file, with a token.
		app.getSharedPreferences("userinfo", 0).edit().putLong("User_ID", 1).commit();
		SharedPrefreUtils.putLong(app, "token", 7L);
		MainActivity activity = startMain();
		final TextView tips = (TextView) activity.findViewById(R.id.feed_tips);
		// The badge becomes visible only after the background reply check posts back to the main
		// looper.
		until(() -> tips.getVisibility() == View.VISIBLE);
		assertEquals("2", tips.getText().toString());

		activity.findViewById(R.id.layout_feedback).performClick();
		Intent feedback = shadowOf(activity).getNextStartedActivity();
		assertEquals(FeedBackActivity.class.getName(), feedback.getComponent().getClassName());
	}
}
