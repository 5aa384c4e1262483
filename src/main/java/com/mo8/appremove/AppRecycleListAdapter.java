/*
 * Adapts a list of AppInfo entries into rows where each row shows an app's icon, label,
 * description, size and version, and has buttons to delete it for good, restore it, or open its
 * system settings page. Callers fill the list through the add, remove and clear methods, each of
 * which reports the new size to the FindRecycleCounter. Each row's ViewHolder is bound to one
 * AppInfo by init, and its click handlers read that bound item. The checkbox writes the checked
 * flag back into the AppInfo and reports the new checked total to the OnItemStateChange listener.
 * The delete and restore handlers chain a confirmation dialog into a progress dialog driven by
 * DialogViewHelper.
 */
package com.mo8.appremove;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.utils.ViewTools;
import com.mo8.andashi.view.DialogUtils;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.appremove.actions.FindRecycleCounter;
import com.mo8.appremove.actions.OnItemStateChange;
import com.mo8.appremove.actions.RecycleSystemAppAction;
import com.mo8.appremove.actions.RemoveSystemAppAction;
import com.mo8.appremove.actions.UninstallActionBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AppRecycleListAdapter extends BaseAdapter {

	/**
	 * Backing store for every row; positions passed to getItem and getView index straight into it.
	 */
	private List<AppInfo> appInfoList = new LinkedList<AppInfo>();

	private LayoutInflater mLayoutInflater;
	private BitmapUtils iconHelper;
	private Context mContext;

	/**
	 * Optional listener; it stays null until setOnItemStateChange is called, so every use is
	 * null-checked.
	 */
	private OnItemStateChange onItemStateChange;

	/**
	 * Told the item count after each change to the list; the constructor takes it and never
	 * null-checks it.
	 */
	private FindRecycleCounter findCounter;

	private DialogViewHelper dialogViewHelper;

	public AppRecycleListAdapter(Context context,
			FindRecycleCounter findCounter) {
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.iconHelper = IconHelper.getInstance(mContext);
		this.dialogViewHelper = new DialogViewHelper(mContext);
		this.findCounter = findCounter;
	}

	/**
	 * Replaces the whole contents rather than appending; only the counter is told, and the
	 * adapter's own observers are not notified here.
	 */
	public void addAllItem(List<AppInfo> appInfos) {
		this.appInfoList.clear();
		this.appInfoList.addAll(appInfos);
		findCounter.onFindRecycleApp(this.appInfoList.size());
	}

	public void addItem(AppInfo appInfo) {
		// Entries without a package name are dropped, because init and the click handlers build
		// icon lookups and intents from it.
		if (appInfo != null && appInfo.getPkgName() != null) {
			this.appInfoList.add(appInfo);
			findCounter.onFindRecycleApp(this.appInfoList.size());
		}
	}

	public void removeItem(AppInfo appInfo) {
		// Matching uses AppInfo.equals, and removing an absent item still reports the size. The
		// checked total is sent again because the removed entry may have been checked.
		this.appInfoList.remove(appInfo);
		findCounter.onFindRecycleApp(this.appInfoList.size());
		if (onItemStateChange != null) {
			onItemStateChange.onCheckedCollectionChanged(getCheckedItemsCount());
		}
	}

	public List<AppInfo> getAllItems() {
		// Hands out the live backing list, so a caller's changes bypass the counter.
		return this.appInfoList;
	}

	public void clearAllItem() {
		this.appInfoList.clear();
		findCounter.onFindRecycleApp(0);
	}

	public List<AppInfo> getAllCheckedItems() {
		List<AppInfo> retList = new ArrayList<AppInfo>();
		for (AppInfo info : this.appInfoList) {
			if (info.isChecked()) {
				retList.add(info);
			}
		}
		return retList;
	}

	/**
	 * Counts with a full scan each time; it is called on every checkbox change and every removal.
	 */
	public int getCheckedItemsCount() {
		int count = 0;
		for (AppInfo info : this.appInfoList) {
			if (info.isChecked()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int getCount() {
		return this.appInfoList == null ? 0 : this.appInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.appInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Recycles row views: a new row is inflated and its annotated ViewHolder fields and click
		// handlers are injected once, then the holder travels in the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_recycle,
					null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AppInfo appInfo = this.appInfoList.get(position);
		try {
			holder.init(appInfo);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public void setOnItemStateChange(OnItemStateChange onItemStateChange) {
		this.onItemStateChange = onItemStateChange;
	}

	private class ViewHolder {

		@ViewInject(R.id.iv_icon)
		private ImageView iv_icon;

		@ViewInject(R.id.tv_label)
		private TextView tv_label;

		@ViewInject(R.id.tv_description)
		private TextView tv_description;

		@ViewInject(R.id.tv_size)
		private TextView tv_size;

		@ViewInject(R.id.tv_version)
		private TextView tv_version;

		@ViewInject(R.id.cb_check)
		private CheckBox cb_check;

		@ViewInject(R.id.ll_detail)
		private LinearLayout ll_detail;

		@ViewInject(R.id.ll_button)
		private LinearLayout ll_button;

		@ViewInject(R.id.btn_turn_on)
		private Button turn_on;

		private AppInfo appInfo;

		public void init(AppInfo appInfo) {
			// Stored first so that the handlers below, including the checkbox callback fired by
			// setChecked, act on the item now shown.
			this.appInfo = appInfo;

			iconHelper.display(iv_icon, appInfo.getPkgName());
			tv_label.setText(appInfo.getLabel());

			PkgInfo pkgInfo = appInfo.getPkgInfo();
			if (pkgInfo != null) {
				String descr = pkgInfo.getDeleteDescription();
				if (!TextUtils.isEmpty(descr)) {
					tv_description.setText(descr);
				} else {
					tv_description.setText(R.string.app_default_description);
				}
			} else {
				tv_description.setText(R.string.app_default_description);
			}

			// A recorded size string wins over the APK size; for example "2048" is parsed to 2048L
			// and formatted. A string that is not a number throws here and lands in getView's
			// catch.
			if (!TextUtils.isEmpty(appInfo.getAppSize())) {
				tv_size.setText(FormatUtils.formatFileSize(Long
						.valueOf(appInfo.getAppSize())));
			} else {
				tv_size.setText(FormatUtils.formatFileSize(appInfo.getApkSize()));
			}

			tv_version.setText(appInfo.getVersionName());

		
			// With root or below API 14 the row offers a checkbox for batch actions; otherwise it
			// shows only the button that opens the system settings page.
			if (ShellUtils.hasRooted() || Build.VERSION.SDK_INT < 14){
				turn_on.setVisibility(View.GONE);
				cb_check.setVisibility(View.VISIBLE);
			}else{
				turn_on.setVisibility(View.VISIBLE);
				cb_check.setVisibility(View.GONE);
				
			}

			// If this changes the state, the change callback runs and writes the same value back
			// to the new item, then resends the checked total.
			cb_check.setChecked(appInfo.isChecked());
			ViewTools.increaseClickRegion(cb_check, 40, 40, 40, 40);
		}

		@OnClick(R.id.btn_turn_on)
		public void turnOnApp(View view) {
			// Logs an analytics event with the app's details, then opens the system app-details
			// screen for this package so the user can act on it there.
			if(mContext!=null){
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("channel_id", "3003");
				map.put("current_time", System.currentTimeMillis() + "");
				map.put("app_name", appInfo.getLabel());
				map.put("package_name", appInfo.getPkgName());
				map.put("version_code", appInfo.getVersionCode() + "");
				map.put("version_name", appInfo.getVersionName());
				map.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
				FlurryAgent.logEvent("recyclebin_enable", map);
				
				Uri packageUri = Uri.parse("package:" + appInfo.getPkgName());

				Intent intent = new Intent(
						android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						packageUri);
				
				mContext.startActivity(intent);
				
				// popup tip
				// The tip is posted 400 ms after the settings activity starts. The handler runs it
				// on the thread that handled the click.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						ToastUtils.showToastClean(mContext,mContext.getString(R.string.enable_tips),mContext.getResources().getDisplayMetrics().density);
					}
				}, 400);
			}
			
		}

		@OnCompoundButtonCheckedChange(R.id.cb_check)
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Keeps the model as the source of truth, since recycled rows restore their checkbox
			// from it in init.
			appInfo.setChecked(isChecked);
			if (onItemStateChange != null) {
				onItemStateChange
						.onCheckedCollectionChanged(getCheckedItemsCount());
			}
		}

		/**
		 * Per-holder debounce state for the delete button; it is shared by whichever item the row
		 * currently shows.
		 */
		long lastClickTime = 0;

		UninstallActionBase uninstallAction = null;

		@OnClick(R.id.btn_uninstall)
		public void uninstall_OnClick(View view) {

			long now = System.currentTimeMillis();
			// Ignores presses within 800 ms of the last accepted one; presses at 1000 and 1500 ms
			// keep only the first, since 500 is below 800.
			if (now - lastClickTime < 800) {
				return;
			}
			lastClickTime = System.currentTimeMillis();

			DialogUtils dialog = new DialogUtils(mContext);
			// Built from the item bound at click time and kept in a field for the confirm callback
			// to hand to the progress view.
			uninstallAction = new RemoveSystemAppAction(mContext, appInfo,
					AppRecycleListAdapter.this);
			String dialogTitle = mContext.getString(R.string.remove_tips);
			View dialogView = mLayoutInflater.inflate(R.layout.dialog_remove,
					null);
			TextView tv_re_label = (TextView) dialogView
					.findViewById(R.id.dialog_uninstall_text_count);
			// The label is placed inside a colored font tag between fixed prompt text and rendered
			// as HTML.
			tv_re_label.setText(Html.fromHtml("是否彻底删除"
					+ "<font color=#61A0CE>"
					+ appInfo.getLabel()
					+ "</font> ？"));

			// Confirming swaps the question dialog for a progress dialog; cancelling just closes
			// it.
			dialog.init(R.drawable.icon_actionbar, dialogTitle, dialogView,
					new DialogUtils.DialogCallBack() {

						@Override
						public void confirm(DialogUtils dialogUtils) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("channel_id", "3003");
							map.put("current_time", System.currentTimeMillis() + "");
							map.put("app_name", appInfo.getLabel());
							map.put("package_name", appInfo.getPkgName());
							map.put("version_code", appInfo.getVersionCode() + "");
							map.put("version_name", appInfo.getVersionName());
							map.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
							FlurryAgent.logEvent("recyclebin_delete", map);
							
							DialogUtils dialog = new DialogUtils(mContext);

							// The progress content view comes from DialogViewHelper, which is
							// given the dialog and the remove action.
							dialog.init(R.drawable.icon_actionbar,
									mContext.getString(R.string.remove_progress),
									dialogViewHelper.getUninstallProgressContentView(
											dialog, ActionType.Remove, uninstallAction),
									new DialogUtils.DialogCallBack() {

										@Override
										public void confirm(DialogUtils dialog) {
											// do nothing
										}

										@Override
										public void cancel(DialogUtils dialog) {
											DialogViewHelper.ProgressHandler.stop();
											dialog.close();
										}
									});
							// Confirm is disabled, so the progress dialog can only be left through
							// cancel, which stops the shared ProgressHandler before closing.
							dialog.setConfirmEnabled(false);
							dialog.show();
							// The question dialog closes only after the progress dialog is shown.
							dialogUtils.close();
						}

						@Override
						public void cancel(DialogUtils dialog) {
							dialog.close();
						}
					});
			dialog.show();
		}

		@OnClick(R.id.btn_recycle)
		public void recycle_OnClick(View view) {
			// The row may be bound to another item before the dialog is answered.
			final AppInfo appInfo = this.appInfo;

			// Restoring needs root; without it the user gets a toast and no dialog appears.
			if (!ShellUtils.hasRooted()) {
				ToastUtils.showAnToast(mContext, mContext.getString(R.string.no_root_recycle_tips));
				return;
			}

			DialogUtils dialog = new DialogUtils(mContext);

			String dialogTitle = mContext.getString(R.string.recycle_tips);
			View dialogView = mLayoutInflater.inflate(R.layout.dialog_recycle,
					null);
			TextView tv_label = (TextView) dialogView
					.findViewById(R.id.dialog_uninstall_text_count);
			tv_label.setText(Html.fromHtml("是否恢复"
					+ "<font color=#61A0CE>"
					+ appInfo.getLabel()
					+ "</font> ？"));
			dialog.init(R.drawable.icon_actionbar, dialogTitle, dialogView,
					new DialogUtils.DialogCallBack() {

						@Override
						public void confirm(DialogUtils dialogUtils) {

							HashMap<String, String> map = new HashMap<String, String>();
							map.put("channel_id", "3003");
							map.put("current_time", System.currentTimeMillis() + "");
							map.put("app_name", appInfo.getLabel());
							map.put("package_name", appInfo.getPkgName());
							map.put("version_code", appInfo.getVersionCode() + "");
							map.put("version_name", appInfo.getVersionName());
							map.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
							FlurryAgent.logEvent("recyclebin_recovery", map);
							
							// Unlike delete, the restore action is created only once the user
							// confirms, from the item captured above.
							RecycleSystemAppAction action = new RecycleSystemAppAction(
									mContext, appInfo, AppRecycleListAdapter.this);

							DialogUtils dialog = new DialogUtils(mContext);

							// Same progress-dialog chain as delete, with the Recycle action type.
							dialog.init(R.drawable.icon_actionbar,
									mContext.getString(R.string.recycle_progress),
									dialogViewHelper.getUninstallProgressContentView(
											dialog, ActionType.Recycle, action),
									new DialogUtils.DialogCallBack() {

										@Override
										public void confirm(DialogUtils dialog) {
											// do nothing
										}

										@Override
										public void cancel(DialogUtils dialog) {
											DialogViewHelper.ProgressHandler.stop();
											dialog.close();
										}
									});
							// Leaving the progress dialog is again only possible by cancelling,
							// which stops ProgressHandler.
							dialog.setConfirmEnabled(false);
							dialog.show();
							dialogUtils.close();
						}

						@Override
						public void cancel(DialogUtils dialog) {
							dialog.close();
						}
					});

			dialog.show();
		}
	}
}
