/*
 * Feeds a two-group expandable list of system apps: group 0 shows the removable apps in
 * appInfoList and group 1 the core apps in coreAppList, and childMap points at those same lists,
 * so changing a list changes what the list view shows. addItem and removeItem update the header
 * counts and report totals to FindCounter, while checking, sorting and the suggested-uninstall
 * recount work on the group 0 list only. Each row is bound by a ViewHolder that picks tip text,
 * size, battery level and buttons from the item, its PkgInfo and whether the device is rooted. Its
 * handlers open confirmation dialogs, log Flurry events, and either start an uninstall through
 * UninstallSystemAppAction or, without root on API 14 and up, open the system app details screen.
 * At most one row's detail panel is shown, the one at the base class's last open flat position.
 */
package com.mo8.appremove;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.mo8.andashi.model.SystemType;
import com.mo8.andashi.model.sort.DefaultSystemComparator;
import com.mo8.andashi.model.sort.NameComparator;
import com.mo8.andashi.model.sort.SizeComparator;
import com.mo8.andashi.model.sort.TimeComparator;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.ObtainListUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.utils.ViewTools;
import com.mo8.andashi.view.DialogUtils;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.appremove.actions.FindCounter;
import com.mo8.appremove.actions.OnItemStateChange;
import com.mo8.appremove.actions.UninstallActionBase;
import com.mo8.appremove.actions.UninstallSystemAppAction;
import com.mo8.appremove.adapter.Mo8AbsSlideExpandListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Flat child positions used with the base class run through group 0 first and then group 1.
 */
public class AppSystemListAdapter extends Mo8AbsSlideExpandListAdapter {

	/**
	 * Holds exactly the two headers put in the constructor; later puts only replace the same keys.
	 */
	private final SparseArray<SystemType> groupMap = new SparseArray<SystemType>();
	/**
	 * The values are the list fields themselves, so there is no second copy to keep in sync.
	 */
	private final SparseArray<List<AppInfo>> childMap = new SparseArray<List<AppInfo>>();

	/**
	 * The only list that sorting, checking and removeItem work on.
	 */
	private final List<AppInfo> appInfoList = new LinkedList<AppInfo>();// 系统应用集合
	private final List<AppInfo> coreAppList = new ArrayList<AppInfo>();// 核心系统应用集合

	/**
	 * Told the checked count after each checkbox change; may stay null.
	 */
	private OnItemStateChange onItemStateChange;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private DialogViewHelper dialogViewHelper;
	/**
	 * Running count of added items with isSuggestUninstall() == 1, raised in addItem, lowered in
	 * removeItem and reset in clearAllItem; getSuggestUninstallCount recounts from the list
	 * instead.
	 */
	private int mSuggestUninstallSize = 0;
	/**
	 * Passed to each UninstallSystemAppAction a row creates.
	 */
	private final Handler mHandler;
	private FindCounter findCounter;
	/**
	 * Made visible by removeItem once group 0 is empty; may be null.
	 */
	private LinearLayout tvMsg;
	private BitmapUtils iconHelper;

	public AppSystemListAdapter(Context context, Handler mainWorkerHandler,
			FindCounter findcounter, LinearLayout noRecommendView) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mHandler = mainWorkerHandler;
		findCounter = findcounter;
		tvMsg = noRecommendView;
		iconHelper = IconHelper.getInstance(mContext);
		dialogViewHelper = new DialogViewHelper(mContext);

		// Both headers start at count 0; getChildrenCount and getGroup rely on keys 0 and 1
		// existing from here on.
		SystemType systemType0 = new SystemType();
		systemType0.setCount(0);
		systemType0.setSystemType("预装与系统软件");
		groupMap.put(0, systemType0);
		childMap.put(0, appInfoList);

		SystemType systemType1 = new SystemType();
		systemType1.setCount(0);
		systemType1.setSystemType("系统核心软件");
		groupMap.put(1, systemType1);
		childMap.put(1, coreAppList);
	}

	/**
	 * Ignores null items and items without a package name. Core apps go to group 1 and all others
	 * to group 0, that header's count is set to its list's new size, and findCounter gets the
	 * total of both lists. Setting the open position to -1 closes any open detail panel, since
	 * flat positions may shift. This method does not call notifyDataSetChanged.
	 */
	public void addItem(AppInfo appInfo) {
		if (appInfo != null && appInfo.getPkgName() != null) {
			setLastOpenPosition(-1);
			if (appInfo.isCoreApp()) {
				coreAppList.add(appInfo);
				SystemType systemType = groupMap.get(1);
				systemType.setCount(coreAppList.size());
				groupMap.put(1, systemType);
			} else {
				appInfoList.add(appInfo);
				SystemType systemType = groupMap.get(0);
				systemType.setCount(appInfoList.size());
				groupMap.put(0, systemType);
			}
			findCounter.onFindSystemApp(appInfoList.size() + coreAppList.size());

			// Only code 1 counts: adding three items with code 1 and one with code 2 leaves the
			// count at 3.
			if (appInfo.getPkgInfo() != null
					&& appInfo.getPkgInfo().isSuggestUninstall() == 1) {
				mSuggestUninstallSize += 1;
				findCounter
						.onFindSuggestUninstallSystemApp(mSuggestUninstallSize);
			}
		}
	}

	/**
	 * Searches group 0 only, so a core app stays in group 1. The total is reported to findCounter
	 * even when nothing was removed.
	 */
	public void removeItem(AppInfo appInfo) {
		boolean removed = appInfoList.remove(appInfo);
		if (appInfoList.size() < 1 && tvMsg != null) {
			tvMsg.setVisibility(View.VISIBLE);
		}
		findCounter.onFindSystemApp(appInfoList.size() + coreAppList.size());
		if (removed) {
			setLastOpenPosition(-1);
		}
		// The suggested count drops only when the item was actually in the list, so an absent item
		// leaves it unchanged.
		if (removed && appInfo.getPkgInfo() != null) {
			if (appInfo.getPkgInfo().isSuggestUninstall() == 1) {
				mSuggestUninstallSize -= 1;
				findCounter
						.onFindSuggestUninstallSystemApp(mSuggestUninstallSize);
			}
		}
		SystemType systemType = groupMap.get(0);
		systemType.setCount(appInfoList.size());
		groupMap.put(0, systemType);
	}

	/**
	 * Returns a new list, group 0 items first, so callers can change it without touching the
	 * adapter's lists.
	 */
	public List<AppInfo> getAllItems() {
		List<AppInfo> list = new ArrayList<AppInfo>();
		list.addAll(appInfoList);
		list.addAll(coreAppList);
		return list;
	}

	/**
	 * Takes package names from group 0 only; duplicates collapse in the set.
	 */
	public HashSet<String> getAllItemsPackage() {
		HashSet<String> pkgList = new HashSet<String>();
		for (AppInfo appInfo : appInfoList) {
			pkgList.add(appInfo.getPkgName());
		}
		return pkgList;
	}

	/**
	 * Empties both lists and reports zero to both counters.
	 */
	public void clearAllItem() {
		mSuggestUninstallSize = 0;
		appInfoList.clear();
		coreAppList.clear();
		setLastOpenPosition(-1);
		findCounter.onFindSuggestUninstallSystemApp(mSuggestUninstallSize);
		findCounter.onFindSystemApp(0);
	}

	/**
	 * Scans group 0 only, matching onCheckedChanged, which never stores a check on a core app.
	 */
	public List<AppInfo> getAllCheckedItems() {
		List<AppInfo> list = new ArrayList<AppInfo>();
		for (AppInfo apk : appInfoList) {
			if (apk.isChecked()) {
				list.add(apk);
			}
		}
		return list;
	}

	public int getCheckedItemsCount() {
		int checkedItemCount = 0;
		for (AppInfo apk : appInfoList) {
			if (apk.isChecked()) {
				checkedItemCount++;
			}
		}
		return checkedItemCount;
	}

	/**
	 * Recounts from the items instead of reading mSuggestUninstallSize, and covers group 0 only.
	 */
	public int getSuggestUninstallCount() {
		int suggestUninstallCount = 0;
		for (AppInfo apk : appInfoList) {
			if (apk.getPkgInfo() != null && apk.getPkgInfo().isSuggestUninstall() == 1) {
				suggestUninstallCount++;
			}
		}
		return suggestUninstallCount;
	}

	/**
	 * Each sort reorders only group 0 and then refreshes; group 1 keeps its insertion order.
	 */
	public void sortDefault() {
		Collections.sort(appInfoList, new DefaultSystemComparator());
		notifyDataSetChanged();
	}

	public void sortSize() {
		Collections.sort(appInfoList, new SizeComparator());
		notifyDataSetChanged();
	}

	public void sortTime() {
		Collections.sort(appInfoList, new TimeComparator());
		notifyDataSetChanged();
	}

	public void sortName() {
		Collections.sort(appInfoList, new NameComparator());
		notifyDataSetChanged();
	}

	/**
	 * Always 2, the headers put in the constructor.
	 */
	@Override
	public int getGroupCount() {
		return groupMap.size();
	}

	/**
	 * Only positions 0 and 1 have lists; any other position gets null from childMap and throws.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return childMap.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupMap.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childMap.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids repeat across groups; hasStableIds returns false, so the list does not rely on them.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Stores the list's current expanded state on the SystemType, swaps the arrow image and shows
	 * the name with its count, e.g. 12 apps in group 0 give the name followed by (12个).
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;
		if (convertView == null) {
			holder = new GroupHolder();
			convertView = mLayoutInflater.inflate(R.layout.group, null);
			holder.tv_Group = (TextView) convertView
					.findViewById(R.id.tv_group);
			holder.iv_Arrow = (ImageView) convertView
					.findViewById(R.id.iv_arrow);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		SystemType systemType = groupMap.get(groupPosition);
		systemType.setExpanded(isExpanded);
		groupMap.put(groupPosition, systemType);

		if (isExpanded) {
			holder.iv_Arrow.setImageResource(R.drawable.arrow_2);
		} else {
			holder.iv_Arrow.setImageResource(R.drawable.arrow_1);
		}
		holder.tv_Group.setText(systemType.getSystemType() + "(" + systemType.getCount() + "个)");

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Read straight from childMap, so the row shows the live list.
		AppInfo appInfo = (AppInfo) getChild(groupPosition, childPosition);

		// Any exception while binding is printed and the row is still returned, possibly still
		// showing values from its previous item.
		try {
			holder.init(appInfo);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Group 0 is counted first: with 5 apps in group 0, child 2 of group 1 is flat position 7.
		// enableFor and getLastOpenPosition both use this numbering.
		int flatPosition = 0;
		if (groupPosition == 0) {
			flatPosition = childPosition;
		} else {
			flatPosition = getChildrenCount(0) + childPosition;
		}
		enableFor(convertView, flatPosition);

		// The panel is set either way because convertView is recycled, so an open panel does not
		// carry over to another item.
		if (getLastOpenPosition() == flatPosition) {
			holder.ll_detail.setVisibility(View.VISIBLE);
		} else {
			holder.ll_detail.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Rows are not selectable; actions come from their own buttons and checkbox.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Caches one row's views, injected by ViewUtils, and holds the handlers for the item last
	 * bound by init.
	 */
	private class ViewHolder {
		/**
		 * Time of the last accepted uninstall click; it starts at 0, so the first click always
		 * passes the 800 ms check.
		 */
		long lastClickTime;
		/**
		 * Replaced on each accepted uninstall click and handed to the progress dialog.
		 */
		UninstallActionBase uninstallAction = null;

		@ViewInject(R.id.iv_icon)
		private ImageView iv_icon;

		@ViewInject(R.id.tv_label)
		private TextView tv_label;

		@ViewInject(R.id.tv_description)
		private TextView tv_description;

		@ViewInject(R.id.tv_tips)
		private TextView tv_tips;

		@ViewInject(R.id.tv_size)
		private TextView tv_size;

		@ViewInject(R.id.tv_install_time)
		private TextView tv_install_time;

		@ViewInject(R.id.tv_version)
		private TextView tv_version;

		@ViewInject(R.id.tv_mobile_traffic)
		private TextView tv_mobile_traffic;

		@ViewInject(R.id.tv_battery_total)
		private TextView tv_battery_total;

		@ViewInject(R.id.btn_turn_off)
		private Button btn_turnOff;

		@ViewInject(R.id.cb_check)
		private CheckBox cb_check;

		@ViewInject(R.id.ll_detail)
		private LinearLayout ll_detail;// 卸载详细界面

		@ViewInject(R.id.iv_danger)
		private ImageView iv_danger;

		@ViewInject(R.id.iv_ad)
		private ImageView ivAd;

		private AppInfo appInfo;

		/**
		 * this.appInfo is set first because the setChecked calls below fire onCheckedChanged,
		 * which reads it. The defaults 0, -1 and 0 mean an item without PkgInfo gets the default
		 * description, an empty tip and no risk icon.
		 */
		public void init(AppInfo appInfo) {
			this.appInfo = appInfo;
			iconHelper.display(iv_icon, appInfo.getPkgName());

			tv_label.setText(appInfo.getLabel());
			int suggestUninstall = 0;
			int systemApp = -1;
			int riskLabel = 0;

			PkgInfo pkgInfo = appInfo.getPkgInfo();

			if (pkgInfo != null) {
				suggestUninstall = pkgInfo.isSuggestUninstall();
				riskLabel = pkgInfo.getRiskLabel();
				systemApp = pkgInfo.getSystemApp();
				String deleteDescribe = pkgInfo.getDeleteDescription();
				if (!TextUtils.isEmpty(deleteDescribe)) {
					tv_description.setText(deleteDescribe);
				} else {
					tv_description.setText(R.string.app_default_description);
				}
			} else {
				tv_description.setText(R.string.app_default_description);
			}
			if (tv_install_time != null) {
				tv_install_time.setText(FormatUtils.formatDate(
						appInfo.getFirstInstallTime(), "yyyy-MM-dd"));
			}

			// suggestUninstall is tested before systemApp, so code 1 or 2 wins even when systemApp
			// is 0. Unrooted devices on API 14 or later get the enable wording, matching the
			// turn-off button shown for them.
			if (suggestUninstall == 1) {
				tv_tips.setTextColor(mContext.getResources().getColor(
						R.color.view_bg_blue));
				if (!ShellUtils.hasRooted() && Build.VERSION.SDK_INT >= 14) {
					tv_tips.setText(mContext.getString(R.string.suggest_enable));
				} else {
					tv_tips.setText(mContext
							.getString(R.string.suggest_uninstall));
				}
			} else if (suggestUninstall == 2) {
				tv_tips.setTextColor(mContext.getResources().getColor(
						R.color.view_light_red));
				if (!ShellUtils.hasRooted() && Build.VERSION.SDK_INT >= 14) {
					tv_tips.setText(mContext
							.getString(R.string.carefull_enable));
				} else {
					tv_tips.setText(mContext
							.getString(R.string.carefull_uninstall));
				}
			} else if (systemApp == 0) {
				tv_tips.setTextColor(mContext.getResources().getColor(
						R.color.view_bg_blue));
				if (!ShellUtils.hasRooted() && Build.VERSION.SDK_INT >= 14) {
					tv_tips.setText(mContext.getString(R.string.allow_enable));
				} else {
					tv_tips.setText(mContext.getString(R.string.allow_uninstall));
				}
			} else {
				tv_tips.setText("");
			}

			// A non-empty size string is parsed as a long; a non-numeric one makes Long.valueOf
			// throw, which skips the rest of init and is caught in getChildView. Otherwise the APK
			// size is shown.
			if (!TextUtils.isEmpty(appInfo.getAppSize())) {
				tv_size.setText(FormatUtils.formatFileSize(Long
						.valueOf(appInfo.getAppSize())));
			} else {
				tv_size.setText(FormatUtils.formatFileSize(appInfo.getApkSize()));
			}
			tv_version.setText(appInfo.getVersionName());
			// Core apps show the checkbox with the stop background, never the turn-off button, and
			// their checked state is not set. Other apps show the turn-off button in place of the
			// checkbox only when unrooted on API 14 or later.
			if (appInfo.isCoreApp()) {
				cb_check.setVisibility(View.VISIBLE);
				btn_turnOff.setVisibility(View.GONE);
				cb_check.setBackgroundResource(R.drawable.item_stop);
			} else {
				cb_check.setChecked(appInfo.isChecked());
				cb_check.setBackgroundResource(R.drawable.check_button);
				if (!ShellUtils.hasRooted() && Build.VERSION.SDK_INT >= 14) {
					btn_turnOff.setVisibility(View.VISIBLE);
					cb_check.setVisibility(View.GONE);
				} else {
					btn_turnOff.setVisibility(View.GONE);
					cb_check.setVisibility(View.VISIBLE);
				}
				cb_check.setChecked(appInfo.isChecked());
			}

			tv_mobile_traffic.setText(FormatUtils.formatFileSize(appInfo
					.getTotalMobileBytes()));
			updateBatterystate();
			// 增大选择区域
			ViewTools.increaseClickRegion(cb_check, 40, 40, 40, 40);

			if (appInfo.isHaveAd()) {
				ivAd.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.icon_advertising));
			} else {
				ivAd.setImageDrawable(null);
			}

			// Values other than 1 and 2 clear the image so a recycled row shows no icon.
			if (riskLabel == 1) {
				iv_danger.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.icon_risk));
			} else if (riskLabel == 2) {
				iv_danger.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.icon_danger));
			} else {
				iv_danger.setImageDrawable(null);
			}
		}

		/**
		 * getBatteryTotal() works as a cache: above 0 is a known value, exactly 0 means not looked
		 * up yet, below 0 means the lookup found nothing. A package missing from batteryMap is
		 * stored as -1.0, so later binds skip the lookup and show the low label.
		 */
		private void updateBatterystate() {
			// 先判读前一次有没有获取到过，没获取到则显示获取耗电状态，已经获取则显示具体耗电状态
			if (appInfo.getBatteryTotal() > 0.0) {
				setBatteryTotal(appInfo.getBatteryTotal());
			} else if (appInfo.getBatteryTotal() == 0.0) {
				// If the map is still null, the value stays 0 so a later bind retries the lookup,
				// and the text is left empty.
				if (ObtainListUtils.batteryMap != null) {
					Double value = ObtainListUtils.batteryMap.get(appInfo
							.getPkgName());
					if (value == null) {
						appInfo.setBatteryTotal(-1.0);
						setBatteryTotal(appInfo.getBatteryTotal());
					} else {
						appInfo.setBatteryTotal(value);
						setBatteryTotal(appInfo.getBatteryTotal());
					}
				} else {
					tv_battery_total.setText("");
				}
			} else {
				setBatteryTotal(-1.0);
			}
		}

		/**
		 * Up to 0.001 gives the fixed low text, below 15.0 the middle label and 15.0 or more the
		 * high label; e.g. 3.2 gives the middle label with the formatted value. The number printed
		 * is read from appInfo, not the argument; for -1.0 the low branch prints no number.
		 */
		private void setBatteryTotal(double batteryTotal) {
			if (batteryTotal <= 0.001) {
				tv_battery_total.setText("低(<0.1%)");
			} else if (batteryTotal > 0.001 && batteryTotal < 15.0) {
				tv_battery_total.setText("中("
						+ FormatUtils.formatDouble(appInfo.getBatteryTotal())
						+ ")");
			} else {
				tv_battery_total.setText("高("
						+ FormatUtils.formatDouble(appInfo.getBatteryTotal())
						+ ")");
			}
		}

		/**
		 * Logs the event with the item's name, package and versions, then opens the system app
		 * details screen for the package. The toast is posted 400 ms later on a Handler for the
		 * current thread's Looper, so it follows the settings screen opening.
		 */
		@OnClick(R.id.btn_turn_off)
		public void turnOffApp(View view) {
			HashMap<String, String> parm = new HashMap<String, String>();
			parm.put("channel_id",
					"3003");
			parm.put("current_time", System.currentTimeMillis()
					+ "");
			parm.put("app_name", appInfo.getLabel());
			parm.put("package_name", appInfo.getPkgName());
			parm.put("version_code", appInfo.getVersionCode()
					+ "");
			parm.put("version_name", appInfo.getVersionName());
			parm.put("current_date", FormatUtils
					.formatDateSecond(System.currentTimeMillis()));
			FlurryAgent.logEvent("preinstalledsoftware_disable", parm);
			
			Uri packageURI = Uri.parse("package:" + appInfo.getPkgName());
			Intent uninstallIntent = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
			mContext.startActivity(uninstallIntent);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					ToastUtils.showToastClean(
							mContext,
							mContext.getString(R.string.disable_tips),
							mContext.getResources().getDisplayMetrics().density);
				}
			}, 400);
		}

		/**
		 * Core apps are ignored, so their checked flag never changes here. A new check passes
		 * gates in order: without root the box is unchecked again; a package in
		 * AppUtils.selfAppSet gets a dialog whose confirm button, labelled cancel, unchecks it; a
		 * risky item gets the warning dialog unless the user has opted out.
		 */
		@OnCompoundButtonCheckedChange(R.id.cb_check)
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (!appInfo.isCoreApp()) {
				// init's setChecked on a recycled row also lands here; an item that is already
				// checked opens no dialog.
				if (isChecked && !appInfo.isChecked()) {
					//判断root权限
					if (!ShellUtils.hasRooted()) {
						// This setChecked fires the handler again with false, which clears the
						// flag; the local is set to false too so the outer call stores the same
						// value.
						cb_check.setChecked(false);
						isChecked = false;
						ToastUtils.showAnToast(mContext,mContext.getString(R.string.no_root_uninstall_tips));
					} else {
						boolean selfApp = AppUtils.selfAppSet.contains(appInfo
								.getPkgName());
						if (selfApp) {
							DialogUtils dialog = new DialogUtils(mContext);
							dialog.init(
									R.drawable.icon_actionbar,
									mContext
											.getString(R.string.uninstall_tips),
									appInfo.getPkgName().equals(
											"com.mo8.appremove") ? dialogViewHelper
											.getUninstallSelfWarningContentView()
											: dialogViewHelper
													.getUninstallAndashiWarningContentView(),
									new DialogUtils.DialogCallBack() {

										@Override
										public void confirm(
												DialogUtils dialogUtils) {
											cb_check.setChecked(false);
											dialogUtils.close();
										}

										@Override
										public void cancel(
												DialogUtils dialogUtils) {
											dialogUtils.close();
										}
									});
							dialog.setConfirmLabel(mContext
									.getString(R.string.cancel));
							dialog.setCancelTextStyle(false);
							dialog.setCancelLabel(mContext
									.getString(R.string.select));
							// Not cancelable, so the box stays checked unless the confirm callback,
							// labelled cancel, runs.
							dialog.setCancelable(false);
							dialog.show();

						} else {
							// Risky means no PkgInfo, or neither code 1 nor systemApp 0: code 2
							// with systemApp 1 is risky, code 1 is not.
							PkgInfo pkgInfo = appInfo.getPkgInfo();
							//判断卸载类型
							boolean riskyUninstall = (pkgInfo == null || (pkgInfo
									.isSuggestUninstall() != 1 && pkgInfo
									.getSystemApp() != 0));
							// The prompt is skipped once the uninstall_warning preference is true.
							if (riskyUninstall
									&& !SharedPrefreUtils.getBoolean(mContext,
											"uninstall_warning")) {
								// FlurryAgent Log: 风险卸载弹出提示框
								HashMap<String, String> parm = new HashMap<String, String>();
								parm.put("channel_id",
										"3003");
								parm.put("current_time",
										System.currentTimeMillis() + "");
								parm.put("current_date",
										FormatUtils
												.formatDateSecond(System
														.currentTimeMillis()));
								FlurryAgent
										.logEvent(
												"preinstalledsoftware_riskpopup",
												parm);
								DialogUtils dialog = new DialogUtils(mContext);
								dialog.init(
										R.drawable.icon_actionbar,
										mContext.getString(R.string.uninstall_warning),
										dialogViewHelper
												.getUninstallWarningContentView(),
										new DialogUtils.DialogCallBack() {

											@Override
											public void confirm(
													DialogUtils dialogUtils) {
												// FlurryAgent Log:
												// 风险卸载提示框点击确认
												HashMap<String, String> parm = new HashMap<String, String>();
												parm.put(
														"channel_id",
														"3003");
												parm.put(
														"current_time",
														System.currentTimeMillis()
																+ "");
												parm.put(
														"current_date",
														FormatUtils
																.formatDateSecond(System
																		.currentTimeMillis()));
												FlurryAgent
														.logEvent(
																"preinstalledsoftware_riskpopupconfirmbutton",
																parm);

												// Ticking the dialog's own checkbox before
												// confirming stores the opt-out, so later risky
												// checks skip this dialog.
												CheckBox cb = (CheckBox) dialogUtils
														.getContentView()
														.findViewById(
																R.id.cb_warning_check);
												if (cb.isChecked()) {
													SharedPrefreUtils
															.putBoolean(
																	mContext,
																	"uninstall_warning",
																	true);
												}
												dialogUtils.close();
											}

											@Override
											public void cancel(
													DialogUtils dialogUtils) {
												// Unchecking here runs the handler again with false,
												// clearing the item's flag.
												cb_check.setChecked(false);
												dialogUtils.close();
											}
										});
								dialog.setCancelable(false);
								dialog.show();
							}
						}
					}
				}
				// The dialogs do not block this method, so a new check is stored at once and is
				// cleared only if a dialog callback later unchecks the box.
				appInfo.setChecked(isChecked);
				if (onItemStateChange != null) {
					onItemStateChange
							.onCheckedCollectionChanged(getCheckedItemsCount());
				}
			}
		}

		// 卸载
		@OnClick(R.id.uninstall)
		public void uninstall_OnClick(View view) {
			// Clicks less than 800 ms after the last accepted one are dropped; a second tap 500 ms
			// later does nothing.
			long now = System.currentTimeMillis();
			if (now - lastClickTime >= 800) {
				lastClickTime = System.currentTimeMillis();

				if (!ShellUtils.hasRooted()) {
					ToastUtils.showAnToast(mContext, mContext.getString(R.string.no_root_uninstall_tips));
				} else {
					// FlurryAgent Log: 系统应用内卸载点击
					HashMap<String, String> parm = new HashMap<String, String>();
					parm.put("channel_id", "3003");
					parm.put("current_time", System.currentTimeMillis() + "");
					parm.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
					FlurryAgent.logEvent("preinstalledsoftware_uninstallbutton", parm);

					DialogUtils dialog = new DialogUtils(mContext);
					// Created before any dialog, so whichever progress dialog opens gets this
					// instance.
					uninstallAction = new UninstallSystemAppAction(mContext, mHandler, appInfo,AppSystemListAdapter.this);
					String title = mContext.getString(R.string.uninstall_tips);
					View contentView = null;
					// The package equal to this class's own package gets a different layout and a
					// colored dialog.
					if (appInfo.getPkgName().equals("com.mo8.appremove")) {
						contentView = mLayoutInflater.inflate(R.layout.dialog_appremove_uninstall, null);
						TextView tv_sys_label = (TextView) contentView.findViewById(R.id.dialog_uninstall_text_count);
						// The label is HTML-escaped before it goes inside the font tag, so markup
						// characters in an app name show as text.
						tv_sys_label.setText(Html.fromHtml("是否删除"+ "<font color=#61A0CE>"+ TextUtils.htmlEncode(String.valueOf(appInfo.getLabel())) + "</font>" + " ？"));
						dialog.setColor(mContext);
					} else {
						contentView = mLayoutInflater.inflate(R.layout.dialog_sys_uninstall, null);
						TextView tv_sys_label = (TextView) contentView.findViewById(R.id.dialog_uninstall_text_count);
						tv_sys_label.setText(Html.fromHtml("是否将" + "<font color=#61A0CE>"+ TextUtils.htmlEncode(String.valueOf(appInfo.getLabel())) + "</font>"+ " 放入回收站？"));
					}
					// For packages in AppUtils.selfAppSet dialog2 is shown with swapped labels:
					// its confirm button reads cancel and unchecks the row, its cancel button
					// reads uninstall and opens the progress dialog with ActionType.Uninstall.
					if (AppUtils.selfAppSet.contains(appInfo.getPkgName())) {
						DialogUtils dialog2 = new DialogUtils(mContext);
						dialog2.init(
								R.drawable.icon_actionbar,
								mContext.getString(R.string.uninstall_tips),
								appInfo.getPkgName().equals("com.mo8.appremove") ? dialogViewHelper
										.getUninstallSelfWarningContentView()
										: dialogViewHelper
												.getUninstallAndashiWarningContentView(),
								new DialogUtils.DialogCallBack() {

									@Override
									public void confirm(DialogUtils dialogUtils) {
										cb_check.setChecked(false);
										dialogUtils.close();
									}

									@Override
									public void cancel(DialogUtils dialogUtils) {
										DialogUtils dialog = new DialogUtils(
												mContext);
										dialog.init(
												R.drawable.icon_actionbar,
												mContext.getString(R.string.uninstall_progress),
												dialogViewHelper
														.getUninstallProgressContentView(
																dialog,
																ActionType.Uninstall,
																uninstallAction),
												new DialogUtils.DialogCallBack() {

													@Override
													public void confirm(
															DialogUtils dialogUtils) {

													}

													@Override
													public void cancel(
															DialogUtils dialogUtils) {
														DialogViewHelper.ProgressHandler.stop();
														dialogUtils.close();
													}
												});
										// Confirm is disabled and its callback empty; cancel stops
										// ProgressHandler before closing.
										dialog.setConfirmEnabled(false);
										dialog.show();
										dialogUtils.close();
									}
								});
						dialog2.setConfirmLabel(mContext
								.getString(R.string.cancel));
						dialog2.setCancelTextStyle(false);
						dialog2.setCancelLabel(mContext
								.getString(R.string.uninstall));
						dialog2.show();
					} else {
						// For other packages confirm logs two events and opens the progress dialog
						// with ActionType.SysUninstall; cancel only closes.
						dialog.init(R.drawable.icon_actionbar, title, contentView,
								new DialogUtils.DialogCallBack() {

									@Override
									public void confirm(DialogUtils dialogUtils) {
										HashMap<String, String> parm = new HashMap<String, String>();
										parm.put("channel_id",
												"3003");
										parm.put("current_time",
												System.currentTimeMillis() + "");
										parm.put("current_date",FormatUtils.formatDateSecond(System.currentTimeMillis()));
										FlurryAgent.logEvent("preinstalledsoftware_uninstallpopupconfirmbutton",parm);

										// FlurryAgent Log: 系统应用内卸载量
										HashMap<String, String> parm2 = new HashMap<String, String>();
										parm2.put("channel_id","3003");
										parm2.put("current_time", System.currentTimeMillis()+"");
										parm2.put("app_name",appInfo.getLabel());
										parm2.put("package_name",appInfo.getPkgName());
										parm2.put("version_code",appInfo.getVersionCode() + "");
										parm2.put("version_name",appInfo.getVersionName());
										parm2.put("current_date",FormatUtils.formatDateSecond(System.currentTimeMillis()));
										FlurryAgent.logEvent("preinstalledsoftware_uninstall",parm2);

										DialogUtils dialog = new DialogUtils(mContext);
										dialog.init(
												R.drawable.icon_actionbar,
												mContext.getString(R.string.uninstall_progress),
												dialogViewHelper.getUninstallProgressContentView(dialog,ActionType.SysUninstall,uninstallAction),
												new DialogUtils.DialogCallBack() {

													@Override
													public void confirm(
															DialogUtils dialogUtils) {

													}

													@Override
													public void cancel(
															DialogUtils dialogUtils) {
														DialogViewHelper.ProgressHandler.stop();
														dialogUtils.close();
													}
												});
										dialog.setConfirmEnabled(false);
										dialog.show();
										dialogUtils.close();
									}

									@Override
									public void cancel(DialogUtils dialogUtils) {
										dialogUtils.close();
									}
								});
						dialog.show();
					}
				}
			}
		}
	}

	/**
	 * Cached header views, stored as the convertView tag.
	 */
	class GroupHolder {
		TextView tv_Group;

		ImageView iv_Arrow;
	}

	public void setOnItemStateChange(OnItemStateChange onItemStateChange) {
		this.onItemStateChange = onItemStateChange;
	}

	/**
	 * ll_content is returned as the expand toggle and ll_detail as the expandable view; ll_detail
	 * is also the panel getChildView shows or hides.
	 */
	@Override
	public View getExpandToggleButton(View parentView) {
		return parentView.findViewById(R.id.ll_content);
	}

	@Override
	public View getExpandableView(View parentView) {
		return parentView.findViewById(R.id.ll_detail);
	}

	/**
	 * Empty: expanding a row adds no work in this adapter.
	 */
	@Override
	public void expand_OnClick(View view) {
	}
}
