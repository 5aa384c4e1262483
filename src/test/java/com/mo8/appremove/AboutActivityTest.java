/*
 * Checks that AboutActivity shows its version name prefixed with "V", read from the
 * PackageManager, and that the bt_weibo button starts an http VIEW intent. With
 * checkActivities(true), Robolectric's startActivity throws when no activity matches the intent.
 * This is how the second test reaches the toast path, since it registers no http handler.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsVersionAndOpensWeibo() throws Exception {
		// A browser that handles http links.
		ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
		// A component is registered with a VIEW, DEFAULT and http filter, so the button's intent
		// resolves to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The expected version is read from the same PackageManager, so the test does not depend
		// on a fixed version.
		String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		assertEquals("V" + versionName, ((TextView) activity.findViewById(R.id.tv_vcode)).getText().toString());

		activity.findViewById(R.id.bt_weibo).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://url.vendor.example/weibo", intent.getDataString());
		// On success no toast is shown.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void weiboWithoutBrowserShowsToast() {
		// No activity handles http here, so starting the intent fails.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		activity.findViewById(R.id.bt_weibo).performClick();
		// No activity is recorded as started when the intent does not resolve.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("请检查手机是否装有浏览器", ShadowToast.getTextOfLatestToast());
	}
}
