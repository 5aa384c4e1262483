/*
 * Splash screen that stays for two seconds and then opens MainActivity. onCreate starts a
 * background battery read and shows a cached front-page image as the background when one can be
 * decoded. It then schedules GO_HOME on mHandler, updates the total and daily launch counters in
 * shared preferences, and starts LogService if it is not running. On first start it also
 * broadcasts a request for a home-screen shortcut. onDestroy cancels the pending GO_HOME.
 */
package com.mo8.appremove;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.RelativeLayout;

import com.mo8.andashi.service.LogService;
import com.mo8.andashi.utils.NetworkUtils;
import com.mo8.andashi.utils.ObtainListUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.stat.DeviceInfo;

import java.io.File;
import java.util.Calendar;

public class LoadingActivity extends Activity {
	private Context context;

	/** splash界面停留2秒 */
	private static final long SPLASH_DELAY_MILLIS = 2000;

	/** 跳转主界面标识 */
	private static final int GO_HOME = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getBatteryState();
		View view = View.inflate(this, R.layout.activity_loading, null);
		RelativeLayout welcome = (RelativeLayout) view
				.findViewById(R.id.app_start_view);
		// check also posts the delayed GO_HOME, so the two-second timer starts here.
		check(welcome);
		setContentView(view);
		launcheTimesOfDay(this);

		if (!LogService.isRunning()) {
			Intent intent = new Intent(this, LogService.class);
			startService(intent);
		}
		createShortCut(this, R.drawable.icon, R.string.app_name);
	}

	@Override
	protected void onDestroy() {
		// A splash left before its 2 s are up opens no main screen.
		mHandler.removeMessages(GO_HOME);
		super.onDestroy();
	}
	
	private void check(RelativeLayout view){
		String cache = getCacheDir().getAbsolutePath();
		// Reads "frontPage" from the cache directory. If the file is missing or cannot be decoded,
		// the layout's own background is kept.
		File frontPage = new File(cache + "/frontPage");
		if(frontPage.exists()){
			Drawable drawable = Drawable.createFromPath(frontPage.getAbsolutePath());
			if(drawable != null){
				view.setBackgroundDrawable(drawable);
			}
		}
		// Posted whether or not an image was found.
		mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 延迟2秒，跳转主界面
			case GO_HOME:
				goHome();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 
	 * @Title: launcheTimesOfDay
	 * @Description: 获取当天打开程序次数
	 */
	@SuppressLint("NewApi")
	private int launcheTimesOfDay(Context context) {
		// The total launch counter is bumped before the daily count is worked out.
		launcheTimesOfApp(context);
		Calendar c = Calendar.getInstance();
		int dayOfYear = c.get(Calendar.DAY_OF_YEAR);

		if (NetworkUtils.isConnected(context)) { 
			// Records today's day of year only when online with SIM state 1 and the stored value
			// is -1, so the first such day is kept afterwards.
			if (DeviceInfo.getSIM_STATE(context) == 1
					&& SharedPrefreUtils.getInt(context,
							"dayOfYear_Useful") == -1) {
				SharedPrefreUtils.putInt(context,
						"dayOfYear_Useful", dayOfYear);
			}
		}

		int launcheTimesOfDay = 0;
		int dayOfYear_cache = SharedPrefreUtils.getInt(context,
				"dayOfYear");

		// A new day resets the count to 1. For example, a stored day 40 and today 41 stores 41 and
		// returns 1.
		if (dayOfYear != dayOfYear_cache) {
			SharedPrefreUtils.putInt(context, "dayOfYear",
					dayOfYear);
			SharedPrefreUtils.putInt(context, "launcheTimesOfDay",
					1);
			launcheTimesOfDay = 1;
		} else {
			// 在同一天
			launcheTimesOfDay = SharedPrefreUtils.getInt(context,
					"launcheTimesOfDay");
			// The incremented count is stored before the cap, so only the returned value stops at
			// 255. A stored 299 becomes 300 in preferences, but 255 is returned.
			if (launcheTimesOfDay >= 1) {
				launcheTimesOfDay++;
				SharedPrefreUtils.putInt(context,
						"launcheTimesOfDay", launcheTimesOfDay);
				if (launcheTimesOfDay >= 255) {
					launcheTimesOfDay = 255;
				}
			} else {
				// On the same day, a stored count below 1 is treated as the first launch.
				SharedPrefreUtils.putInt(context,
						"launcheTimesOfDay", 1);
				launcheTimesOfDay = 1;
			}
		}
		return launcheTimesOfDay;
	}

	/** App 打开次数累加 */
	private void launcheTimesOfApp(Context context) {
		int launcheTimesOfApp = SharedPrefreUtils.getInt(context,
				"launcheTimesOfApp");

		// A missing or non-positive count starts at 1. Otherwise it is incremented.
		if (launcheTimesOfApp <= 0) {
			SharedPrefreUtils.putInt(context, "launcheTimesOfApp",
					1);
		} else {
			launcheTimesOfApp++;
			SharedPrefreUtils.putInt(context, "launcheTimesOfApp",
					launcheTimesOfApp);
		}
	}

	/**
	 * 
	 * @Title: goHome
	 * @Description: 跳转到主界面
	 */
	private void goHome() {
		Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tips_left_in, R.anim.tips_left_out);
		// Finishing the splash means pressing back in MainActivity does not return here.
		finish();
	}

	public void createShortCut(Activity context, int iconResId, int appnameResId) {
		// Runs only on first start. The flag is cleared after the broadcast, so later launches
		// skip it.
		boolean firstStart = SharedPrefreUtils.isFirstStart(context);
		if (firstStart) {
			Intent shortcutintent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			// The false value asks the launcher not to add a second copy of the shortcut.
			shortcutintent.putExtra("duplicate", false);
			/** 设置Activity名字 */
			ComponentName comp = new ComponentName(this.getPackageName(),
					this.getPackageName() + "." + this.getLocalClassName());
			Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			/** 设置快捷方式的名称 */
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					context.getString(appnameResId));
			Parcelable icon = Intent.ShortcutIconResource.fromContext(context
					.getApplicationContext(), iconResId);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			context.sendBroadcast(shortcutintent);
			SharedPrefreUtils.saveFirstStart(context, false);
		}
	}

	private void getBatteryState() {
		new Thread() {
			public void run() {
				// Runs on a worker thread. The returned map is not kept.
				ObtainListUtils.getBatteryMap(LoadingActivity.this.context);
			}
		}.start();

	}
}
