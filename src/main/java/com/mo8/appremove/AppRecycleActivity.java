/*
 * Shows the apps held in a recycle bin, lets the user tick some of them, and then restores or
 * permanently deletes the ticked apps. FindRecycleAppAction is queued on a DelayActionHandler and
 * posts its result list to mHandler, which fills AppRecycleListAdapter on the main thread. The
 * adapter reports the recycle count and checked-item changes back through callbacks, and these
 * drive the count text, the empty message and the bottom buttons. Both buttons ask for
 * confirmation, build one action per checked app, log a Flurry event per app, and pass the actions
 * to a progress dialog that DialogViewHelper builds.
 */
package com.mo8.appremove;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.utils.action.DelayActionHandler;
import com.mo8.andashi.view.DialogUtils;
import com.mo8.appremove.actions.FindRecycleAppAction;
import com.mo8.appremove.actions.FindRecycleCounter;
import com.mo8.appremove.actions.OnItemStateChange;
import com.mo8.appremove.actions.RecycleSystemAppAction;
import com.mo8.appremove.actions.RemoveSystemAppAction;
import com.mo8.appremove.actions.UninstallActionBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@ContentView(R.layout.pager_item_recycle)
public class AppRecycleActivity extends Activity {
/**
 * Used as the Message.what code for a finished scan; mHandler acts only on this value.
 */
public static final int PAGE_RECYCLE_INDEX = 0;
	/** 回收站数据 */
	@ViewInject(R.id.ll_app_list)
	private ListView ll_app_list;
	@ViewInject(R.id.rl_progress)
	private RelativeLayout rl_progress;
	@ViewInject(R.id.ll_null_msg)
	private LinearLayout ll_null_msg;
	@ViewInject(R.id.tv_recycle_count_text)
	private TextView tv_recycle_count_text;
	@ViewInject(R.id.ll_bottom)
	/** 底部按钮部分 */
	private LinearLayout ll_bottom;
	@ViewInject(R.id.btn_recycle)
	private Button btn_recycle;
	@ViewInject(R.id.btn_uninstall)
	private Button btn_uninstall;
	private Context mContext;
	private AppRecycleListAdapter appRecycleListAdapter;
	private DialogViewHelper dialogViewHelper;
	/**
	 * Runs the scan actions; each FindRecycleAppAction gets mHandler and the adapter so its
	 * results come back to the main thread.
	 */
	private final DelayActionHandler recycleActionHandler = new DelayActionHandler();
	/**
	 * Created on the main thread, so handleMessage can touch the views and the adapter directly.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAGE_RECYCLE_INDEX: {
				// With root the list is rebuilt from scratch on each result, while without root
				// the result is appended to what the adapter already holds.
				if (hasRoot) {
					// 已root：先清空列表再逐个添加
					appRecycleListAdapter.clearAllItem();
					@SuppressWarnings("unchecked")
					List<AppInfo> tempList = (List<AppInfo>) msg.obj;
					for (AppInfo appInfo : tempList) {
						appRecycleListAdapter.addItem(appInfo);
					}
				} else {
					// 未root：直接追加全部结果
					appRecycleListAdapter.addAllItem((List<AppInfo>) msg.obj);
				}
				appRecycleListAdapter.notifyDataSetChanged();
				// Showing or hiding the empty message here also hides the rl_progress spinner, so
				// the first result ends the loading state.
				setNullMsgShow(appRecycleListAdapter.getCount() <= 0);
				break;
			}
			}
		}
	};
	/**
	 * Read once in onCreate; it decides whether the scan runs once in onCreate or on every
	 * onResume.
	 */
	private boolean hasRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mContext = this;
		hasRoot = ShellUtils.hasRooted();
		dialogViewHelper = new DialogViewHelper(mContext);
		// Shows a count of 0 until the adapter's FindRecycleCounter reports a real value.
		tv_recycle_count_text.setText(getString(R.string.recycle_count_text, 0));
		// 加载数据
		if (appRecycleListAdapter == null) {
			// The counter stores the last reported count so getRecycleCount can hand it back to
			// the adapter later.
			appRecycleListAdapter = new AppRecycleListAdapter(mContext, new FindRecycleCounter() {
				private int recycleCount = 0;

				@Override
				public void onFindRecycleApp(int count) {
					recycleCount = count;
					tv_recycle_count_text.setText(getString(R.string.recycle_count_text, count));
					// A count of 0 shows the empty message; a positive count leaves that view as
					// it is.
					if (count == 0)
						setNullMsgShow(true);
				}

				@Override
				public int getRecycleCount() {
					return recycleCount;
				}

			});
		}

		ll_app_list.setAdapter(appRecycleListAdapter);

		// 设置选择状态改变事件
		appRecycleListAdapter.setOnItemStateChange(new OnItemStateChange() {

			// Remembers the previous checked count so the bar is only made visible when the
			// selection grows; for example, 0 to 2 shows it, while 3 to 2 only relabels the
			// buttons.
			private int lastCount = 0;

			@Override
			public void onCheckedCollectionChanged(int count) {

				if (count > 0) {
					if (count > lastCount)
						ll_bottom.setVisibility(View.VISIBLE);
					btn_uninstall.setText(mContext.getResources().getString(R.string.delete_with_count, count));
					btn_recycle.setText(mContext.getResources().getString(R.string.recycle_with_count, count));
				} else if (count == 0) {
					ll_bottom.setVisibility(View.GONE);
				}

				lastCount = count;
			}
		});

		// Rooted devices scan once at creation, and returning to the screen does not rescan.
		if (hasRoot) {
			recycleActionHandler.addDelayAction(new FindRecycleAppAction(mContext, mHandler, appRecycleListAdapter));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without root a scan is queued on every resume, including the first resume after
		// onCreate.
		if (!hasRoot) {
			recycleActionHandler.addDelayAction(new FindRecycleAppAction(mContext, mHandler, appRecycleListAdapter));
		}

	}

	@OnClick(R.id.btn_uninstall)
	public void uninstall_onClick(View view) {

		// 拿到选择的app列表
		final List<AppInfo> appList = appRecycleListAdapter.getAllCheckedItems();
		// Total APK size of the checked apps, shown in the confirmation view; it is a long so
		// large sums do not overflow an int.
		long rmAppSize = 0L;

		for (AppInfo appInfo : appList) {
			rmAppSize += appInfo.getApkSize();
		}

		// 确认删除对话框
		DialogUtils rmAppDialog = new DialogUtils(mContext);
		rmAppDialog.init(R.drawable.icon_actionbar, mContext.getString(R.string.remove_tips), dialogViewHelper
				.getRemoveSysAppContentView(appList.size(), rmAppSize), new DialogUtils.DialogCallBack() {

			@Override
			public void confirm(DialogUtils dialogUtils) {

				// 隐藏底部操作
				ll_bottom.setVisibility(View.GONE);

				// 创建删除action
				List<UninstallActionBase> actions = new ArrayList<UninstallActionBase>();
				// Builds one RemoveSystemAppAction per app and sends one Flurry event per app,
				// each carrying that app's label, package and version plus the current time.
				for (AppInfo appInfo : appList) {
					actions.add(new RemoveSystemAppAction(mContext, appInfo, appRecycleListAdapter));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("channel_id", "3003");
					map.put("current_time", System.currentTimeMillis() + "");
					map.put("app_name", appInfo.getLabel());
					map.put("package_name", appInfo.getPkgName());
					map.put("version_code", appInfo.getVersionCode() + "");
					map.put("version_name", appInfo.getVersionName());
					map.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
					// 回收站删除
					FlurryAgent.logEvent("recyclebin_delete", map);
				}

				// The bottom bar is already hidden, so a second tap cannot start another batch
				// while this one runs.
				showProgress(R.string.remove_progress, ActionType.Remove, actions);

				dialogUtils.close();
			}

			@Override
			public void cancel(DialogUtils dialogUtils) {
				dialogUtils.close();
			}

		});
		rmAppDialog.show();

	}

	@OnClick(R.id.btn_recycle)
	public void recycle_onClick(View view) {

		// 拿到选择的app列表
		final List<AppInfo> appList = appRecycleListAdapter.getAllCheckedItems();
		long appSize = 0L;

		for (AppInfo appInfo : appList) {
			appSize += appInfo.getApkSize();
		}

		// 确认回收对话框
		DialogUtils dialog = new DialogUtils(mContext);
		dialog.init(R.drawable.icon_actionbar, mContext.getString(R.string.recycle_tips), dialogViewHelper
				.getRecycleAppContentView(appList.size(), appSize), new DialogUtils.DialogCallBack() {

			@Override
			public void confirm(DialogUtils dialogUtils) {

				// 隐藏底部操作
				ll_bottom.setVisibility(View.GONE);

				// 创建一个回收action
				List<UninstallActionBase> actions = new ArrayList<UninstallActionBase>();
				for (AppInfo appInfo : appList) {
					// Same flow as delete, but with RecycleSystemAppAction and a different event
					// name.
					actions.add(new RecycleSystemAppAction(mContext, appInfo, appRecycleListAdapter));

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("channel_id", "3003");
					map.put("current_time", System.currentTimeMillis() + "");
					map.put("app_name", appInfo.getLabel());
					map.put("package_name", appInfo.getPkgName());
					map.put("version_code", appInfo.getVersionCode() + "");
					map.put("version_name", appInfo.getVersionName());
					map.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
					// 还原
					FlurryAgent.logEvent("recyclebin_recovery", map);
				}

				showProgress(R.string.recycle_progress, ActionType.Recycle, actions);
				dialogUtils.close();
			}

			@Override
			public void cancel(DialogUtils dialogUtils) {
				dialogUtils.close();
			}

		});
		dialog.show();

	}

	/**
	 * Shows a dialog whose content view runs the given actions; DialogViewHelper receives the
	 * dialog itself so the progress view can work with it.
	 */
	private void showProgress(int titleRes, ActionType actionType, List<UninstallActionBase> actions) {

		final DialogUtils dialog = new DialogUtils(mContext);
		dialog.init(R.drawable.icon_actionbar, mContext.getString(titleRes), dialogViewHelper
				.getUninstallProgressContentView(dialog, actionType, actions), new DialogUtils.DialogCallBack() {

			@Override
			public void confirm(DialogUtils dialogUtils) {

			}

			@Override
			public void cancel(DialogUtils dialogUtils) {
				// Cancelling stops the static ProgressHandler before closing, so work that is
				// still queued is halted and not just hidden.
				DialogViewHelper.ProgressHandler.stop();
				dialogUtils.close();
			}

		});
		// The confirm button is disabled because its callback is empty; the user can only cancel.
		dialog.setConfirmEnabled(false);
		dialog.show();
	}

	/**
	 * 设置空提示信息是否显示
	 * @param show
	 */
	public void setNullMsgShow(boolean show) {
		// The guards let this be called before injection or after the views are gone without
		// throwing.
		if(ll_null_msg != null) {
			if (show){
				ll_null_msg.setVisibility(View.VISIBLE);
				tv_recycle_count_text.setVisibility(View.GONE);
			}else{
				ll_null_msg.setVisibility(View.GONE);
				tv_recycle_count_text.setVisibility(View.VISIBLE);
			}
		}
		if(rl_progress != null && rl_progress.getVisibility() == View.VISIBLE) {
			rl_progress.setVisibility(View.GONE);
		}
	}
	
	@OnClick(R.id.iv_back)
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

	@Override
	public void onBackPressed() {
		// The system back key behaves exactly like the on-screen back icon and uses the same exit
		// animation.
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

}
