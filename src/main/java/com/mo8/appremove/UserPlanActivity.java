/*
 * Shows a bundled HTML page from the app's assets in a WebView with JavaScript turned on. The
 * on-screen back button and the system back key both close it with the same right-slide animation.
 */
package com.mo8.appremove;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_user_plan)
public class UserPlanActivity extends Activity {
	private WebSettings settings;

	@ViewInject(R.id.web_plans)
	WebView web_plans;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		
		// Configured before loadUrl so the page's scripts can run on its first load.
		settings = web_plans.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		web_plans.loadUrl("file:///android_asset/plan/plan.html");
	}

	@OnClick(R.id.back)
	public void back(View view) {
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

}
