/*
 * Builds the main screen in onCreate. xUtils injects the views, the storage panel starts its
 * animation, a tab label is added for each pager page, and a feedback sync starts. The pages
 * report the app, system and updatable counts through FindCounter callbacks, which store them in
 * fields that its getters return. The unread-reply mark is refreshed from preferences whenever the
 * sync reports a reply and on every resume.
 */
package com.mo8.appremove;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.rest.svc.DataSyncSvc;
import com.mo8.andashi.utils.FileUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.view.MemoryLinearLayout;
import com.mo8.appremove.actions.FindCounter;

/**
 * The main screen: the top panel (free storage and the entries to the other screens) over the
 * tabs of the user apps, system apps and app store pages.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends Activity {

	/** The Andashi app, served by the store host. */
	private static final String ANDASHI_URL = "http://market.example/apk/com.mo8.andashi.apk";

	@ViewInject(R.id.ll_memory)
	private MemoryLinearLayout ll_memory;
	@ViewInject(R.id.sliding_tabs)
	private LinearLayout sliding_tabs;
	@ViewInject(R.id.viewpager)
	private ViewPager viewpager;
	@ViewInject(R.id.feed_tips)
	private TextView feed_tips;

	/**
	 * Written by findCounter's onFind callbacks and returned by its getters; each starts at 0.
	 */
	private int appCount;
	private int sysCount;
	private int canUpdateCount;

	private final FindCounter findCounter = new FindCounter() {
		// The two suggest-uninstall counts are accepted and dropped.
		@Override
		public void onFindSuggestUninstallDataApp(int countData) {
		}

		@Override
		public void onFindSuggestUninstallSystemApp(int countSystem) {
		}

		@Override
		public void onFindApp(int countApp) {
			appCount = countApp;
		}

		@Override
		public int getCanUpdateCount() {
			return canUpdateCount;
		}

		@Override
		public int getSysCount() {
			return sysCount;
		}

		@Override
		public int getAppCount() {
			return appCount;
		}

		@Override
		public void onFindCanUpdateApp(int countCanUpdate) {
			canUpdateCount = countCanUpdate;
		}

		@Override
		public void onFindSystemApp(int countSysApp) {
			sysCount = countSysApp;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// inject must run before any @ViewInject field is used, and the next line already uses
		// ll_memory.
		ViewUtils.inject(this);
		// The app lists are held back until this animation ends (MemoryLinearLayout.isSetting).
		ll_memory.setTextAnimation(FileUtils.getRomAvailableSize());

		SamplePagerAdapter adapter = new SamplePagerAdapter(this, findCounter);
		viewpager.setAdapter(adapter);
		// Each page gets one tab with width 0 and weight 1, so the tabs share the row evenly; a
		// tap switches the pager to that page.
		for (int i = 0; i < adapter.getCount(); i++) {
			// Copied into a final local so that each listener keeps its own page index.
			final int position = i;
			TextView tab = new TextView(this);
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewpager.setCurrentItem(position);
				}
			});
			sliding_tabs.addView(tab, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}

		DataSyncSvc.syncFeedBack(this, new DataSyncSvc.FeedBackSyncFinished() {
			@Override
			public void onGetNewReply(int count) {
				// FeedBackActivity clears the flag and the count.
				SharedPrefreUtils.putBoolean(MainActivity.this, "tipshow", true);
				showFeedBackTips();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the mark disappears once the feedback screen has
		// cleared the flag.
		showFeedBackTips();
	}

	/** The mark on the feedback entry shows the count of unread replies. */
	private void showFeedBackTips() {
		if (SharedPrefreUtils.getBoolean(this, "tipshow")) {
			// The number comes from preferences and is 0 when none is stored.
			feed_tips.setText(String.valueOf(SharedPrefreUtils.getInt(this,
					FeedBackActivity.new_feed_back_count, 0)));
			feed_tips.setVisibility(View.VISIBLE);
		} else {
			feed_tips.setVisibility(View.GONE);
		}
	}

	@OnClick({ R.id.layout_setting, R.id.layout_about, R.id.layout_feedback, R.id.ll_recycle,
			R.id.layout_battery_total, R.id.layout_mobile_traffic })
	public void openScreen(View view) {
		Class<?> screen;
		switch (view.getId()) {
		case R.id.layout_setting:
			screen = SettingActivity.class;
			break;
		case R.id.layout_about:
			screen = AboutActivity.class;
			break;
		case R.id.layout_feedback:
			screen = FeedBackActivity.class;
			break;
		case R.id.ll_recycle:
			screen = AppRecycleActivity.class;
			break;
		case R.id.layout_battery_total:
			screen = BatteryRankingActivity.class;
			break;
		// Any other id lands here; among the bound ids, only layout_mobile_traffic reaches this
		// branch.
		default:
			screen = MobileTrafficActivity.class;
			break;
		}
		startActivity(new Intent(this, screen));
		// Must follow startActivity to set the animation for that transition.
		overridePendingTransition(R.anim.tips_left_in, R.anim.tips_left_out);
	}

	/**
	 * Downloads the Andashi app (com.mo8.andashi); the finished download opens the installer.
	 */
	public static void updateAndashi() {
		// Static, so it can be called without an activity instance.
		Mo8DownloadManager.getInstance().download(ANDASHI_URL, "Andashi", false);
	}
}
