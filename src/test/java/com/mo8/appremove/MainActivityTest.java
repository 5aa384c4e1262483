/*
 * Checks the main-screen flow end to end. Two non-system apps are installed on a rooted device,
 * and two LoadingActivity starts are compared for the launch counter, shortcut broadcasts and the
 * LogService start. The MainActivity the splash hands over to must then list both apps under three
 * tabs. A second test sorts three apps through the order popup and expands a row to show its
 * details. Both tests lean on MainScreenTestBase's install, until and idle helpers, which spin the
 * main looper while background scans post their results.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.service.LogService;
import com.mo8.andashi.utils.SharedPrefreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainScreenTestBase {

	@Test
	public void startOpensMainScreenListingUserApps() throws Exception {
		rooted(true);
		install("com.example.start.one", "一号", 3000, 1000L, false);
		install("com.example.start.two", "二号", 2000, 2000L, false);

		// A fresh process: no LogService yet (another test may have left its static flag set).
		FreshProcess.reset(LogService.class, "running");
		// setup runs create, start and resume, which is where the launch count, the shortcut
		// broadcast and the service start happen, so they are checked right after it.
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		assertEquals(1, (int) SharedPrefreUtils.getInt(app, "launcheTimesOfApp"));
		assertEquals(1, shortcutRequests());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(LogService.class.getName(), service.getComponent().getClassName());

		// Before the looper advances, the splash has started nothing, because the hand-over is
		// posted with a delay.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(loading.get().isFinishing());

		// The second start counts on and asks for no second shortcut.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		assertEquals(2, (int) SharedPrefreUtils.getInt(app, "launcheTimesOfApp"));
		assertEquals(1, shortcutRequests());

		// The intent captured from the splash is reused, so MainActivity starts just as it would
		// after the hand-over.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// The top panel is the only header: the app's theme has no title bar.
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		final TextView count = (TextView) activity.findViewById(R.id.tv_user_count);
		// The count text is set only after the background scan posts back, so the test polls for
		// it rather than asserting at once.
		until(() -> "共2个".equals(count.getText().toString()));
		ListView list = (ListView) activity.findViewById(R.id.ll_app_list);
		assertEquals(2, list.getAdapter().getCount());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals("用户软件", pager.getAdapter().getPageTitle(0));
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.sliding_tabs);
		assertEquals(3, tabs.getChildCount());
		assertEquals("安全装机", ((TextView) tabs.getChildAt(2)).getText().toString());
	}

	@Test
	public void sortPopupReordersUserAppsAndRowOpensDetails() throws Exception {
		rooted(true);
		install("com.example.sort.c", "Cc", 5000, 2000L, false);
		install("com.example.sort.a", "Aa", 1000, 1000L, false);
		install("com.example.sort.b", "Bb", 3000, 3000L, false);
		MainActivity activity = startMain();
		final ListView list = (ListView) activity.findViewById(R.id.ll_app_list);
		until(() -> list.getAdapter().getCount() == 3);
		TextView order = (TextView) activity.findViewById(R.id.tv_order);

		// sortsFollow covers size, time and name; picking the default sort afterwards checks only
		// that the order label switches back.
		sortsFollow(order, () -> labelsOf(list));
		order.performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.default_sort).performClick();
		assertEquals("默认排序", order.getText().toString());

		// The second visible row is clicked; after idling, its detail area must be visible and
		// show the versionName 1.0 that install sets.
		View row = list.getChildAt(1);
		row.findViewById(R.id.ll_content).performClick();
		idle();
		View detail = list.getChildAt(1).findViewById(R.id.ll_detail);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals("1.0", ((TextView) detail.findViewById(R.id.tv_version)).getText().toString());
	}

	/**
	 * Counts every broadcast sent so far with the launcher's install-shortcut action, so a second
	 * start shows whether a second request was made.
	 */
	private int shortcutRequests() {
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Reads labels from the adapter's items rather than from visible rows, so it reflects the
	 * sorted data; the list's toString gives the "[Cc, Bb, Aa]" form that sortsFollow compares.
	 */
	private static String labelsOf(ListView list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(((AppInfo) list.getAdapter().getItem(i)).getLabel());
		}
		return labels.toString();
	}
}
