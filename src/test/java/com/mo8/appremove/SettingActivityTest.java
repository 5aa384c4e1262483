/*
 * Checks SettingActivity's switches and its plan link. Preferences are reset before each test. One
 * test first stores the improvement-plan setting as off, then checks that each switch shows its
 * stored or default value and that a click stores the opposite value. The other test follows the
 * link to UserPlanActivity and checks that its WebView loads a bundled asset page with content in
 * it.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.view.SwitchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Before
	public void freshPrefs() throws Exception {
		FreshProcess.reset(SharedPrefreUtils.class, "sp");
	}

	@Test
	public void switchesShowAndStoreTheSettings() {
		SharedPrefreUtils.putBoolean(org.robolectric.RuntimeEnvironment.getApplication(),
				SettingActivity.SETTINGS_USER_IMPROVE_PLAN, false);
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		int[] ids = { R.id.settings_update_on_wifi, R.id.settings_update_on_mobile,
				R.id.settings_user_improve_plan, R.id.settings_uninstall_vestigital };
		String[] keys = { SettingActivity.SETTINGS_UPDATE_ON_WIFI, SettingActivity.SETTINGS_UPDATE_ON_MOBILE,
				SettingActivity.SETTINGS_USER_IMPROVE_PLAN, SettingActivity.SETTINGS_UNINSTALL_VESTIGITAL };
		// Defaults on, off, on, on; the plan switch shows its stored off.
		boolean[] shown = { true, false, false, true };
		for (int i = 0; i < ids.length; i++) {
			SwitchView view = (SwitchView) activity.findViewById(ids[i]);
			// The key doubles as the failure message, naming the switch that is wrong.
			assertEquals(keys[i], shown[i], view.isChecked());
			view.performClick();
			// The default passed is the value shown before the click, so this check passes only if
			// the click actually stored the flipped value.
			assertEquals(keys[i], !shown[i], SharedPrefreUtils.getBoolean(activity, keys[i], shown[i]));
		}
	}

	@Test
	public void userPlanLinkOpensThePlanPage() throws Exception {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		activity.findViewById(R.id.tv_user_plan).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserPlanActivity.class.getName(), intent.getComponent().getClassName());

		UserPlanActivity plan = Robolectric.buildActivity(UserPlanActivity.class, intent).setup().get();
		String url = shadowOf((WebView) plan.findViewById(R.id.web_plans)).getLastLoadedUrl();
		assertEquals("file:///android_asset/plan/plan.html", url);
		// The asset path is cut out of the loaded URL, so the test opens the very file the WebView
		// loaded; reading one byte proves the file isn't empty.
		InputStream page = plan.getAssets().open(url.substring("file:///android_asset/".length()));
		assertEquals(true, page.read() != -1);
		page.close();
	}
}
