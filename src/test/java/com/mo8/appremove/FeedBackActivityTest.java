/*
 * Tests the feedback screen against two local StandInServer processes. HTTP requests reach the
 * first through JVM proxy properties; the statistics client is pointed at the second through
 * stat.server. Before each test, FreshProcess clears the database, preference and StasticManager
 * singletons so the app starts as if new. The tests cover the list of stored feedback, submitting
 * with a user id and token from the statistics server, refusals for empty text, no network or no
 * token, a draft kept across restart, and reply sync through DataSyncSvc.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.rest.entites.FeedBack;
import com.mo8.andashi.rest.svc.DataSyncSvc;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.stat.StasticManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	/**
	 * The servers are started once per class: index 0 handles HTTP, index 1 statistics.
	 */
	private static final List<StandInServer> servers = new ArrayList<StandInServer>();
	private Context context;

	@BeforeClass
	public static void startServers() throws Exception {
		servers.add(new StandInServer("HttpServer.java", "stubs/server"));
		servers.add(new StandInServer("StatServer.java"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		// http.proxyHost and http.proxyPort route the JDK's HTTP connections to server 0, whatever
		// host the URL names.
		System.setProperty("http.proxyPort", String.valueOf(servers.get(0).port));
	}

	@AfterClass
	public static void stopServers() {
		// Clearing these properties keeps later test classes off the proxy and the statistics
		// server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("stat.server");
		for (StandInServer server : servers) {
			server.stop();
		}
	}

	@Before
	public void freshApp() throws Exception {
		DbHelperTest.resetDbStatics();
		FreshProcess.reset(SharedPrefreUtils.class, "sp");
		FreshProcess.reset(StasticManager.class, "stasticManager");
		context = RuntimeEnvironment.getApplication();
		// This is set per test because withoutTokenNothingIsSent points it elsewhere.
		System.setProperty("stat.server", "127.0.0.1:" + servers.get(1).port);
	}

	private static void until(Callable<Boolean> done) throws Exception {
		// Polls every 50 ms for up to 20 s, idling the main looper each round so results posted
		// from background work reach the views.
		for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void listsFiveNewestAndSubmitsWithIdsFromTheServer() throws Exception {
		DbUtils db = DbHelper.getDbUtils(context);
		// Six records get timestamps 1000 to 6000 ms, so their order is known.
		for (int i = 1; i <= 6; i++) {
			FeedBack feedBack = new FeedBack();
			feedBack.setContent("反馈" + i);
			feedBack.setUpdateTimeStamp(i * 1000L);
			db.save(feedBack);
		}
		final FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_feedback);
		// Only the five newest are listed, newest first: item 0 is number 6, item 4 is number 2,
		// and number 1 is left out.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("反馈6", ((FeedBack) list.getAdapter().getItem(0)).getContent());
		assertEquals("反馈2", ((FeedBack) list.getAdapter().getItem(4)).getContent());

		// The user id and token come from the statistics server.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return SharedPrefreUtils.getLong(activity, "token") > 0
						&& !StasticManager.getStasticManager(activity).isNewUser();
			}
		});
		((EditText) activity.findViewById(R.id.editText1)).setText("卸载后图标还在");
		// The edit text is emptied when the submit completes, so that is the signal to wait for.
		activity.findViewById(R.id.btn_feedback_submit).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) activity.findViewById(R.id.editText1)).getText().length() == 0;
			}
		});
		assertEquals(" 提交成功，感谢您的反馈。", toastText());
		// The submitted text goes to the top of the list.
		assertEquals("卸载后图标还在", ((FeedBack) list.getAdapter().getItem(0)).getContent());
		FeedBack saved = db.findFirst(Selector.from(FeedBack.class).where("content", "=", "卸载后图标还在"));
		// The user's own feedback is stored as not a reply.
		assertEquals(false, saved.isReply());
		// The submit button is enabled again once the submit ends.
		assertTrue(activity.findViewById(R.id.btn_feedback_submit).isEnabled());
	}

	@Test
	public void withoutTokenNothingIsSent() throws Exception {
		// A user id is stored, but the statistics server is down, so no token comes.
		context.getSharedPreferences("userinfo", 0).edit().putLong("User_ID", 1).commit();
		// Port 1 is where the test expects nothing to listen, so no token is fetched.
		System.setProperty("stat.server", "127.0.0.1:1");
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editText1)).setText("没有令牌");
		activity.findViewById(R.id.btn_feedback_submit).performClick();
		assertEquals(" 提交失败, 请稍后!", toastText());
		// A failed submit stores nothing.
		assertEquals(0, DbHelper.getDbUtils(context).findAll(FeedBack.class).size());
	}

	@Test
	public void emptyTextOrOfflineIsNotSent() throws Exception {
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		activity.findViewById(R.id.btn_feedback_submit).performClick();
		// The empty-text check runs before anything is sent.
		assertEquals("您还没填写反馈的问题哦。", toastText());

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is treated as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		((EditText) activity.findViewById(R.id.editText1)).setText("离线时写的");
		activity.findViewById(R.id.btn_feedback_submit).performClick();
		assertEquals("  请连接到网络再提交反馈。", toastText());
		// Neither refused submit stores a record.
		assertEquals(0, DbHelper.getDbUtils(context).findAll(FeedBack.class).size());
	}

	@Test
	public void draftComesBackAfterRestart() {
		ActivityController<FeedBackActivity> first = Robolectric.buildActivity(FeedBackActivity.class).setup();
		((EditText) first.get().findViewById(R.id.editText1)).setText("草稿");
		((EditText) first.get().findViewById(R.id.editText2)).setText("12345");
		// The draft is saved during teardown and must be filled in again when the second activity
		// is created.
		first.pause().stop().destroy();

		FeedBackActivity second = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		assertEquals("草稿", ((EditText) second.findViewById(R.id.editText1)).getText().toString());
		assertEquals("12345", ((EditText) second.findViewById(R.id.editText2)).getText().toString());
	}

	@Test
	public void syncFeedBackStoresReplies() throws Exception {
		// User 1 has two replies in the stand-in's replies file.
		context.getSharedPreferences("userinfo", 0).edit().putLong("User_ID", 1).commit();
		// A one-element array lets the anonymous listener add to the count.
		final int[] count = { 0 };
		DataSyncSvc.FeedBackSyncFinished counter = new DataSyncSvc.FeedBackSyncFinished() {
			public void onGetNewReply(int n) {
				count[0] += n;
			}
		};
		// Without a token nothing is asked; with it the replies come once.
		DataSyncSvc.syncFeedBack(context, counter);
		// The token is stored only after the first sync call, so that first call covers the
		// no-token case.
		SharedPrefreUtils.putLong(context, "token", 42L);
		DataSyncSvc.syncFeedBack(context, counter);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return count[0] > 0;
			}
		});
		// After the first callback, the test waits a little longer and idles again to catch any
		// second delivery; the total must still be 2.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, count[0]);
		List<FeedBack> replies = DbHelper.getDbUtils(context).findAll(
				Selector.from(FeedBack.class).orderBy("date", false));
		assertEquals(2, replies.size());
		assertTrue(replies.get(0).isReply() && replies.get(1).isReply());
		assertEquals("感谢您的反馈，我们会在下个版本改进。", replies.get(0).getContent());
		assertEquals("问题已修复，请更新到最新版本。", replies.get(1).getContent());
	}

	private static String toastText() {
		// The toast uses a custom view, so its text is read from view_tv_content.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.view_tv_content)).getText().toString();
	}
}
