/*
 * Drives MainActivity's store page under Robolectric against a local server that
 * Mo8DownloadManagerTest starts once for the class. The tests cover paged loading by scrolling, a
 * failed first load and its retry, keyword search with and without a network, and one row's
 * download button through its states. Each test calls openStore first, which fills the page and
 * list fields that every helper reads. Waiting is done with until from the base class and by
 * advancing the main looper's clock.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.Mo8DownloadManagerTest;
import com.mo8.andashi.view.PushListView;
import com.mo8.download.DownloadManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
/** The app store page (page 2) against the stand-in store: pages, search, retry, a row's download. */
public class StorePageTest extends MainScreenTestBase {
	/**
	 * Set by openStore; the helpers below dereference these fields, so calling one before
	 * openStore throws a NullPointerException.
	 */
	private View page;
	private PushListView list;

	@BeforeClass
	public static void startServer() throws Exception {
		Mo8DownloadManagerTest.startServer();
	}

	@AfterClass
	public static void stopServer() {
		Mo8DownloadManagerTest.stopServer();
	}

	/** A fresh process: no installed apps loaded yet, no download manager of an earlier test's app. */
	@Before
	public void freshStore() throws Exception {
		((Map<?, ?>) field(AppUtils.class, "cache").get(null)).clear();
		FreshProcess.reset(Mo8DownloadManager.class, "sInstance");
		FreshProcess.reset(DownloadManager.class, "instance");
	}

	@Test
	public void scrollingLoadsTheNextPagesUntilNoMore() throws Exception {
		openStore(startMain());
		// The list loads in the background, so the test waits; 10 rows means a list count of 11,
		// because the count includes the footer.
		until(() -> rows() == 10);
		// Joining the labels at positions 0 and 9 checks both ends of the first page in one
		// assertion.
		assertEquals("记事本 日历", label(0) + " " + label(9));
		assertEquals("下载", button("记事本").getText().toString());

		scrollToEnd();
		// The second page adds 15 rows (10 + 15 = 25). The next scroll finds nothing more, and
		// only the footer hint changes.
		until(() -> rows() == 25);
		scrollToEnd();
		final TextView hint = (TextView) list.findViewById(R.id.xlistview_footer_hint_textview);
		until(() -> "已经到底了".equals(hint.getText().toString()));
		// Positions 10 and 24 are the first and last rows of the second page.
		assertEquals("时钟 健身计步", label(10) + " " + label(24));
	}

	@Test
	public void failedFirstPageRetriesAndSearchAsksTheStore() throws Exception {
		// Kept so it can be restored once the failure is seen; setProperty throws on a null value,
		// so the test needs http.proxyPort to be set beforehand.
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 takes a free port, and the try block closes it again, leaving a port that
		// nothing listens on for the first page load.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		openStore(startMain());
		final View failed = page.findViewById(R.id.rl_null_msg);
		until(() -> failed.getVisibility() == View.VISIBLE);
		// Restored before the retry so that the retried load reaches the server again.
		System.setProperty("http.proxyPort", port);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Only the network info is swapped, and it is put back right after the search, so the
		// retry sees a network again.
		shadowOf(cm).setActiveNetworkInfo(null);
		search("记");
		assertEquals("当前网络不可用，请检查网络设置。", toast());
		shadowOf(cm).setActiveNetworkInfo(network);
		page.findViewById(R.id.iv_search_cancel).performClick();

		page.findViewById(R.id.reTry).performClick();
		// Checked straight after the click, without waiting: the progress view shows and the
		// failure view hides at once.
		assertEquals(View.VISIBLE, page.findViewById(R.id.rl_progress).getVisibility());
		assertEquals(View.GONE, failed.getVisibility());
		until(() -> rows() == 20);

		// 记账本 (23rd) is not loaded: only the store's answer to the encoded keyword adds it.
		search("记");
		until(() -> rows() == 2);
		assertEquals("记事本 记账本", label(0) + " " + label(1));
		// A keyword the store has no match for ends in a toast, which comes only after the answer,
		// so it is awaited.
		search("不存在");
		until(() -> "未找到相关内容！".equals(toast()));
	}

	@Test
	public void rowDownloadsPausesResumesAndKnowsInstalledApps() throws Exception {
		rooted(true);
		// install returns the app's record, and its versionCode is set after the call: 14 for the
		// weather app and 2 for notes.
		install("com.example.weather", "天气预报", 1000, 1000L, false).versionCode = 14;
		install("com.example.notes", "记事本", 1000, 2000L, false).versionCode = 2;
		MainActivity activity = startMain();
		final TextView count = (TextView) activity.findViewById(R.id.tv_user_count);
		// Waiting for the user page's count of 2 makes sure both installed apps are loaded before
		// the store page opens, since the store's buttons depend on them.
		until(() -> "共2个".equals(count.getText().toString()));
		openStore(activity);
		// The store lists 记事本 at the installed version: left out of the list.
		until(() -> rows() == 9);
		// An installed app that the store still lists gets 升级 instead of 下载.
		assertEquals("升级", button("天气预报").getText().toString());

		assertEquals("下载", button("计算器").getText().toString());
		// Each click moves the button one state on: 下载 to 暂停 while the download runs, 继续 when
		// paused, and 安装 when the resumed download ends. Each state arrives later, so each is
		// awaited.
		button("计算器").performClick();
		until(() -> "暂停".equals(button("计算器").getText().toString()) && progress("计算器") > 0);
		button("计算器").performClick();
		until(() -> "继续".equals(button("计算器").getText().toString()));
		button("计算器").performClick();
		until(() -> "安装".equals(button("计算器").getText().toString()));

		// Searching brings the installed 记事本 back into the list, and its button offers to open it.
		search("记事本");
		until(() -> rows() == 1);
		assertEquals("打开", button("记事本").getText().toString());
		// The installed 记事本 has no launcher screen: open starts nothing.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		// The loop above drained earlier starts, so a null below means this click started nothing.
		button("记事本").performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private void openStore(MainActivity activity) {
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
		// The pager's item 2 is the store; idle lets the page build before its views are looked
		// up.
		idle();
		// The page root is taken as the grandparent of et_search, so this relies on that nesting
		// in the layout.
		page = (View) activity.findViewById(R.id.et_search).getParent().getParent();
		list = (PushListView) page.findViewById(R.id.ll_app_list);
	}

	private void search(String keyword) {
		((EditText) page.findViewById(R.id.et_search)).setText(keyword);
		page.findViewById(R.id.btn_search).performClick();
	}

	/** The store's rows (the list counts its footer too). */
	private int rows() {
		// With only the footer present, this gives 0.
		return list.getCount() - 1;
	}

	private String label(int position) {
		return ((AppInfo) list.getItemAtPosition(position)).getLabel();
	}

	/** A fling to the end; when it stops the list reports the scroll idle. */
	private void scrollToEnd() {
		// After the fling, up to 200 frames of 16 ms (3.2 s of looper time) run until the last
		// visible position is the footer. The extra second lets the fling finish so the list
		// reports the idle state.
		list.fling(20000);
		for (int i = 0; i < 200 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The row's button, after a frame so that a changed list is laid out. */
	private Button button(String label) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// Only rows laid out as children are searched, so a label scrolled out of view fails with
		// the labels that are shown.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_label);
			if (text != null && label.equals(text.getText().toString())) {
				return (Button) list.getChildAt(i).findViewById(R.id.btn_download);
			}
		}
		throw new AssertionError(label + " not shown in " + labels(list));
	}

	/** The row's download progress, -1 while its bar is hidden. */
	private int progress(String label) {
		// The bar is looked up in the button's parent, so both must sit in the same row layout.
		ProgressBar bar = (ProgressBar) ((View) button(label).getParent()).findViewById(R.id.progressDownload);
		return bar.getVisibility() == View.VISIBLE ? bar.getProgress() : -1;
	}

	private static String toast() {
		// The app's toasts use their own view, read through view_tv_content; this gives null when
		// no toast has been shown yet.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.view_tv_content)).getText().toString();
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// setAccessible lets the test read a private field; get(null) in freshStore needs it to be
		// static.
		field.setAccessible(true);
		return field;
	}
}
