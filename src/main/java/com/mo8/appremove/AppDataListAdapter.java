/*
 * Backs a list of installed apps: it holds the full app list plus a filtered copy for label
 * search, binds each row through a view holder, and drives the uninstall and self-app warning
 * dialogs. Items enter through addItem and leave through removeItem, and each change is reported
 * to FindCounter and, for checked state, to OnItemStateChange. While a search label is set, every
 * query reads searchResult, which getCount rebuilds lazily from appInfoList. So getCount must run
 * after search before getItem, getView or the checked queries see matches. getView shows the
 * detail panel only for the base class's last open position, which structural changes reset to -1.
 */
package com.mo8.appremove;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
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
import com.mo8.andashi.model.sort.DefaultComparator;
import com.mo8.andashi.model.sort.NameComparator;
import com.mo8.andashi.model.sort.SizeComparator;
import com.mo8.andashi.model.sort.TimeComparator;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.ObtainListUtils;
import com.mo8.andashi.utils.ViewTools;
import com.mo8.andashi.view.DialogUtils;
import com.mo8.appremove.actions.FindCounter;
import com.mo8.appremove.actions.OnItemStateChange;
import com.mo8.appremove.actions.UninstallActionBase;
import com.mo8.appremove.actions.UninstallAppAction;
import com.mo8.appremove.adapter.Mo8AbsSlideListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppDataListAdapter extends Mo8AbsSlideListAdapter {

    private final Handler mHandler;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private final List<AppInfo> appInfoList = new LinkedList<AppInfo>();

    private final List<AppInfo> searchResult = new LinkedList<AppInfo>();

    private String searchLabel = null;

    /**
     * True when searchResult no longer matches searchLabel and appInfoList. getCount refills
     * searchResult only while this is set, then clears it.
     */
    private boolean searchResultDirty = true;

    private OnItemStateChange onItemStateChange;

    private final BitmapUtils iconHelper;

    private DialogViewHelper dialogViewHelper;

    /**
     * Running count of added items whose PkgInfo flags suggest-uninstall as 1, minus those
     * removed. It is reset only by clearAllItem.
     */
    private int mSuggestUninstallSize = 0;

    /**
     * Made visible by removeItem once the list becomes empty. Nothing in this adapter hides it
     * again.
     */
    private LinearLayout tvMsg;

    private FindCounter findCounter;

    public AppDataListAdapter(Context context, Handler mHandler, FindCounter findCounter, LinearLayout tvMsg) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mHandler = mHandler;
        this.findCounter = findCounter;
        this.tvMsg = tvMsg;

        this.iconHelper = IconHelper.getInstance(mContext);
        this.dialogViewHelper = new DialogViewHelper(mContext);
    }

    public void search(String searchLabel) {
        // Stored uppercase because getCount uppercases each label before its substring test. A
        // null argument throws here. An empty string matches every label, since indexOf("") is 0.
        this.searchLabel = searchLabel.toUpperCase();
        // Emptied rather than refilled here; the next getCount fills it because the dirty flag is
        // set.
        this.searchResult.clear();

        searchResultDirty = true;
        // Positions change with the filter, so any open detail row is closed rather than left on a
        // different app.
        setLastOpenPosition(-1);
        notifyDataSetChanged();
    }

    public void clearSearch() {
        this.searchLabel = null;
        this.searchResult.clear();

        searchResultDirty = true;
        setLastOpenPosition(-1);
        notifyDataSetChanged();
    }

    public void addItem(AppInfo appInfo) {

        // Entries with no package name are dropped silently and are not counted.
        if (null != appInfo && null != appInfo.getPkgName()) {
            this.appInfoList.add(appInfo);
            setLastOpenPosition(-1);
            findCounter.onFindApp(appInfoList.size());
        } else {

            return;
        }

        // Only a suggest value of exactly 1 counts; value 2, which init shows as a caution tip,
        // does not.
        if (null != appInfo.getPkgInfo()
                && 1 == appInfo.getPkgInfo().isSuggestUninstall()) {
            mSuggestUninstallSize++;
            findCounter.onFindSuggestUninstallDataApp(mSuggestUninstallSize);
        }

    }

    public void addSearchItem(AppInfo appInfo) {
        // Appends directly without touching the dirty flag. If getCount later finds the flag set,
        // it appends its own matches after these, and may add the same item twice.
        searchResult.add(appInfo);
    }

    /**
     * The list and checked counts are always reported, even when the item was not present. The
     * suggest count only drops when the item was actually removed and has a PkgInfo.
     */
    public void removeItem(AppInfo appInfo) {
        boolean remove = this.appInfoList.remove(appInfo);
        this.searchResult.remove(appInfo);
        // Checked after the removal, so the message appears when the last item goes.
        if (appInfoList.size() < 1) {
            if (null != tvMsg) {
                tvMsg.setVisibility(View.VISIBLE);
            }
        }
        findCounter.onFindApp(appInfoList.size());
        if (onItemStateChange != null) {
            onItemStateChange.onCheckedCollectionChanged(getCheckedItemsCount());
        }
        if (remove) {
            setLastOpenPosition(-1);
        }

        if (null == appInfo || null == appInfo.getPkgInfo() || !remove) {
            return;
        }

        if (1 == appInfo.getPkgInfo().isSuggestUninstall()) {
            mSuggestUninstallSize--;
            findCounter.onFindSuggestUninstallDataApp(mSuggestUninstallSize);
        }
    }

    public List<AppInfo> getAllItems() {
        // Returns the internal list itself, so callers that change it bypass the counters and the
        // search flag.
        return appInfoList;
    }

    public HashSet<String> getAllItemsPackage() {
        HashSet<String> set = new HashSet<String>();

        // Duplicate package names collapse into one entry.
        for (AppInfo app : appInfoList) {
            set.add(app.getPkgName());
        }
        return set;
    }

    public void clearAllItem() {

        // Set because searchLabel is kept. The next getCount rebuilds matches from whatever is
        // added after the clear.
        this.searchResultDirty = true;

        mSuggestUninstallSize = 0;

        this.appInfoList.clear();
        this.searchResult.clear();

        setLastOpenPosition(-1);
        // Both counters are told zero, but no notifyDataSetChanged is issued here.
        findCounter.onFindSuggestUninstallDataApp(mSuggestUninstallSize);
        findCounter.onFindApp(0);

    }

    public List<AppInfo> getAllCheckedItems() {
        List<AppInfo> result = new ArrayList<AppInfo>();
        // Follows the same source as the list on screen, so while searching only matching rows are
        // returned. searchResult is empty until getCount has run after search.
        List<AppInfo> lst = searchLabel != null ? searchResult : appInfoList;

        for (AppInfo appInfo : lst) {
            if (appInfo.isChecked()) {
                result.add(appInfo);
            }
        }
        return result;
    }

    public int getCheckedItemsCount() {
        int result = 0;
        List<AppInfo> lst = searchLabel != null ? searchResult : appInfoList;

        for (AppInfo appInfo : lst) {
            if (appInfo.isChecked()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Counts checked entries across the whole appInfoList regardless of any search, unlike
     * getCheckedItemsCount. It does not read the suggest flag.
     */
    public int getSuggestUninstallCount() {
        int result = 0;

        for (AppInfo appInfo : appInfoList) {
            if (appInfo.isChecked()) {
                result++;
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (searchLabel != null) {
            if (searchResultDirty == true) {
                for (AppInfo appInfo : appInfoList) {
                    // Case-insensitive substring match. For example, the search "map" is stored as
                    // "MAP" and matches the label "Google Maps" because "GOOGLE MAPS" contains it.
                    if(appInfo.getLabel().toUpperCase().indexOf(searchLabel) != -1) {
                        searchResult.add(appInfo);
                    }
                }
                searchResultDirty = false;
            }
            count = searchResult.size();
        } else {
            count = appInfoList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Relies on getCount having filled searchResult for the current search. Otherwise a search
        // position throws IndexOutOfBoundsException.
        return searchLabel != null ? searchResult.get(position) : appInfoList
                .get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across sorting or filtering.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with no parent. ViewUtils.inject then binds the holder's annotated fields
            // and its click and checked-change handlers to this row view.
            convertView = mLayoutInflater.inflate(R.layout.list_item, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Chosen from the same list as getCount so that positions line up.
        final AppInfo appInfo = searchLabel != null ? searchResult.get(position)
                : appInfoList.get(position);

        // A row that fails to bind still gets shown and wired by enableFor.
        try {
            holder.init(appInfo);
        } catch (Throwable e) {

            e.printStackTrace();
        }
        enableFor(convertView, position);

        // Every bind sets the visibility explicitly, so a recycled row never keeps the expanded
        // state of the app it showed before.
        if (getLastOpenPosition() == position) {
            holder.ll_detail.setVisibility(View.VISIBLE);
        } else {
            holder.ll_detail.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void sortDefault() {
        // Each sort reorders only appInfoList. During a search, searchResult keeps its order until
        // it is rebuilt.
        Collections.sort(appInfoList, new DefaultComparator());
        this.notifyDataSetChanged();
    }

    public void sortSize() {
        Collections.sort(appInfoList, new SizeComparator());
        this.notifyDataSetChanged();
    }

    public void sortTime() {
        Collections.sort(appInfoList, new TimeComparator());
        this.notifyDataSetChanged();
    }

    public void sortName() {

        Collections.sort(appInfoList, new NameComparator());
        this.notifyDataSetChanged();
    }

    public void setOnItemStateChange(OnItemStateChange changeHandler) {
        this.onItemStateChange = changeHandler;
    }

    private class ViewHolder {

        @ViewInject(R.id.iv_danger)
        private ImageView iv_danger;

        @ViewInject(R.id.iv_ad)
        private ImageView ivAd;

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
        private TextView tvMobileTraffic;

        @ViewInject(R.id.tv_battery_total)
        private TextView tv_battery_total;

        @ViewInject(R.id.cb_check)
        private CheckBox cb_check;

        @ViewInject(R.id.ll_detail)
        private LinearLayout ll_detail;

        @ViewInject(R.id.btn_turn_off)
        private Button btn_turn_off;

        /**
         * The app currently bound to this recycled row. The checkbox and uninstall handlers act on
         * whatever this holds at the moment they fire.
         */
        private AppInfo appInfo;

        public void init(AppInfo appInfo) {
            this.appInfo = appInfo;

            iconHelper.display(iv_icon, appInfo.getPkgName());

            // Always hidden for this list.
            btn_turn_off.setVisibility(View.GONE);

            tv_label.setText(appInfo.getLabel());
            // Defaults of 0 select the blank tip and no risk icon when there is no PkgInfo.
            int suggestUninstall = 0;
            int riskLabel = 0;
            PkgInfo pkgInfo = appInfo.getPkgInfo();
            if (null != pkgInfo) {
                suggestUninstall = pkgInfo.isSuggestUninstall();
                riskLabel = pkgInfo.getRiskLabel();

                String dp = pkgInfo.getDeleteDescription();
                if (!TextUtils.isEmpty(dp)) {
                    tv_description.setText(dp);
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

            // Every branch writes the tip text, including the blank case, so a recycled row does
            // not keep the previous app's tip. The color is set only for values 1 and 2.
            if (suggestUninstall == 1) {
                tv_tips.setTextColor(mContext.getResources().getColor(
                        R.color.view_bg_blue));
                tv_tips.setText(mContext.getString(R.string.suggest_uninstall));
            } else if (suggestUninstall == 2) {
                tv_tips.setTextColor(mContext.getResources().getColor(
                        R.color.view_light_red));
                tv_tips.setText(mContext
                        .getString(R.string.carefull_uninstall));
            } else {
                tv_tips.setText("");
            }

            // getAppSize is a numeric string of bytes. When it is empty or not a number, the APK
            // size is shown instead.
            if (!TextUtils.isEmpty(appInfo.getAppSize()) && TextUtils.isDigitsOnly(appInfo.getAppSize())) {
                tv_size.setText(FormatUtils.formatFileSize(Long.valueOf(appInfo
                        .getAppSize())));
            } else {
                tv_size.setText(FormatUtils.formatFileSize(appInfo.getApkSize()));
            }

            tv_version.setText(appInfo.getVersionName());
            // Fires onCheckedChanged when the recycled box differs from this app's state. At that
            // point appInfo already points at the new app, so the app's own stored state is simply
            // written back.
            cb_check.setChecked(appInfo.isChecked());

            tvMobileTraffic.setText(FormatUtils.formatFileSize(appInfo
                    .getTotalMobileBytes()));


            updateBatterystate();

            // Widens the checkbox's touch area on every bind.
            ViewTools.increaseClickRegion(cb_check, 40, 40, 40, 40);

            // Setting a null drawable in the else branches clears icons left over from a recycled
            // row.
            if (appInfo.isHaveAd()) {
                ivAd.setImageDrawable(mContext.getResources().getDrawable(
                        R.drawable.icon_advertising));
            } else {
                ivAd.setImageDrawable(null);
            }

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
         * A battery total of 0 means not looked up yet. When the package is missing from
         * batteryMap, -1 is stored so the lookup is not repeated. While batteryMap is null the
         * total stays 0, the label is left empty, and the lookup is retried on the next bind.
         */
        private void updateBatterystate() {
            // A positive total is cached, 0 triggers a lookup, and a negative total is the stored
            // not-found marker.
            if (appInfo.getBatteryTotal() > 0) {
                setBatteryTotal(appInfo.getBatteryTotal());
            } else if (appInfo.getBatteryTotal() == 0) {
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
                setBatteryTotal(-1);
            }
        }

        private void setBatteryTotal(double total) {
            // The bands are: at most 0.001 gives the first label, above 0.001 and below 15 gives
            // the second, and 15 or more gives the third, the last two with the value. For
            // example, 7.5 falls in the second band and 20 in the third. The printed value is read
            // from appInfo rather than from the total argument, which only matters for the -1
            // call, and that call lands in the first band without printing a value.
            if (total <= 0.001) {

                tv_battery_total.setText("低(<0.1%)");
            } else if (total > 0.001 && total < 15) {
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
         * This also fires when init calls setChecked on a recycled row whose state differs; an
         * item that is already checked then opens no dialog.
         */
        @OnCompoundButtonCheckedChange(R.id.cb_check)
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

            // The warning appears only when the box turns on for an app that is not yet checked
            // and whose package is in AppUtils.selfAppSet. The choice of warning view depends on
            // whether the package is this app itself.
            if (isChecked && !appInfo.isChecked()) {
                String pkg = appInfo.getPkgName();
                boolean isSelfApp = AppUtils.selfAppSet.contains(pkg);
                if (isSelfApp) {
                    DialogUtils dialog = new DialogUtils(mContext);
                    dialog.init(R.drawable.icon_actionbar, mContext
                                    .getString(R.string.uninstall_tips),

                            appInfo.getPkgName().equals("com.mo8.appremove") ? dialogViewHelper
                                    .getUninstallSelfWarningContentView()

                                    : dialogViewHelper
                                    .getUninstallAndashiWarningContentView(),

                            new DialogUtils.DialogCallBack() {

                                // The confirm button is relabelled as cancel below. Pressing it
                                // unchecks the box, which re-enters this handler with false and
                                // records the item as unchecked.
                                @Override
                                public void confirm(DialogUtils dialog) {
                                    cb_check.setChecked(false);
                                    dialog.close();
                                }

                                @Override
                                public void cancel(DialogUtils dialog) {

                                    dialog.close();

                                }
                            });

                    // The labels are swapped: confirm backs out, and the cancel button, labelled
                    // select, keeps the selection.
                    dialog.setConfirmLabel(mContext.getString(R.string.cancel));
                    dialog.setCancelTextStyle(false);
                    dialog.setCancelLabel(mContext.getString(R.string.select));
                    dialog.show();

                }
            }

            // Stored immediately, before the user answers any warning dialog, so the item already
            // counts as checked while the dialog is open.
            appInfo.setChecked(isChecked);
            if (onItemStateChange != null) {
                onItemStateChange.onCheckedCollectionChanged(getCheckedItemsCount());
            }
        }

        /**
         * Recreated on every accepted tap and read by the progress dialog built in the callbacks
         * below.
         */
        UninstallActionBase uninstallAction = null;
        @OnClick(R.id.iv_uninstall)
        public void uninstall_OnClick(View view) {

            // ignore repeated taps within 800 ms
            long currentTime = System.currentTimeMillis();
            // lastClickTime belongs to the holder, so the guard is per row view and starts at 0,
            // which lets the first tap through.
            if (currentTime - lastClickTime < 800) {

                return;
            }
            lastClickTime = System.currentTimeMillis();

            final DialogUtils dialog = new DialogUtils(mContext);

            // The adapter is handed to the action together with the app being removed.
            uninstallAction = new UninstallAppAction(mContext, mHandler,appInfo, AppDataListAdapter.this);

            String title = mContext.getString(R.string.uninstall_tips);
            View contentView = null;

            // This app's own package gets a delete-style content layout and a recoloured dialog.
            // Every other package gets a layout that also shows the APK size.
            if (appInfo.getPkgName().equals("com.mo8.appremove")) {

                contentView = mLayoutInflater.inflate(
                        R.layout.dialog_appremove_uninstall, null);
                TextView tv_sys_label = (TextView) contentView
                        .findViewById(R.id.dialog_uninstall_text_count);
                tv_sys_label
                        .setText(Html.fromHtml("是否删除<font color=#61A0CE>"
                                + appInfo.getLabel() + "</font> ？"));

                dialog.setColor(mContext);

            } else {

                contentView = mLayoutInflater.inflate(R.layout.dialog_uninstall, null);
                TextView tv_label = (TextView) contentView
                        .findViewById(R.id.dialog_uninstall_text_count);
                tv_label.setText(Html.fromHtml("是否卸载<font color=#61A0CE>"
                        + appInfo.getLabel() + "</font> ？"));
                TextView tv_size = (TextView) contentView
                        .findViewById(R.id.dialog_uninstall_text_size);
                tv_size.setText(FormatUtils.formatFileSize(appInfo.getApkSize()));

            }

            String pkg = appInfo.getPkgName();
            boolean isSelfApp = AppUtils.selfAppSet.contains(pkg);
            // Self apps get the warning dialog instead. The dialog and content built above are
            // then not shown.
            if (isSelfApp) {
                DialogUtils dialogs = new DialogUtils(mContext);
                dialogs.init(R.drawable.icon_actionbar, mContext
                                .getString(R.string.uninstall_tips),

                        appInfo.getPkgName().equals("com.mo8.appremove") ? dialogViewHelper
                                .getUninstallSelfWarningContentView()

                                : dialogViewHelper
                                .getUninstallAndashiWarningContentView(),

                        new DialogUtils.DialogCallBack() {

                            @Override
                            public void confirm(DialogUtils dialog) {
                                cb_check.setChecked(false);
                                dialog.close();
                            }

                            // The cancel button is relabelled uninstall below. Choosing it opens
                            // the progress dialog, which runs uninstallAction, and then closes
                            // this warning.
                            @Override
                            public void cancel(DialogUtils dialog) {
                                final DialogUtils dialogUp = new DialogUtils(mContext);

                                dialogUp.init(R.drawable.icon_actionbar, mContext
                                                .getString(R.string.uninstall_progress),

                                        dialogViewHelper
                                                .getUninstallProgressContentView(
                                                        dialogUp, ActionType.Uninstall,uninstallAction),

                                        new DialogUtils.DialogCallBack() {

                                            @Override
                                            public void confirm(DialogUtils dialog) {
                                            }

                                            @Override
                                            public void cancel(DialogUtils dialog) {
                                                // Cancelling the progress dialog stops
                                                // DialogViewHelper.ProgressHandler before closing
                                                // the dialog.
                                                DialogViewHelper.ProgressHandler.stop();
                                                dialog.close();

                                            }
                                        });

                                // The progress dialog can only be cancelled, because its confirm
                                // button is disabled.
                                dialogUp.setConfirmEnabled(false);
                                dialogUp.show();
                                dialog.close();

                            }
                        });

                dialogs.setConfirmLabel(mContext.getString(R.string.cancel));
                dialogs.setCancelTextStyle(false);
                dialogs.setCancelLabel(mContext.getString(R.string.uninstall));
                dialogs.show();
            } else {
                dialog.init(R.drawable.icon_actionbar, title, contentView,
                        new DialogUtils.DialogCallBack() {
                            @Override
                            public void confirm(DialogUtils dialogUtils) {

                                // Logs the uninstall choice with the app's label, package, version
                                // and current time before the progress dialog opens.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("channel_id", "3003");
                                params.put("current_time", System.currentTimeMillis() + "");
                                params.put("app_name", appInfo.getLabel());
                                params.put("package_name", appInfo.getPkgName());
                                params.put("version_code", appInfo.getVersionCode() + "");
                                params.put("version_name", appInfo.getVersionName());
                                params.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));

                                FlurryAgent.logEvent("usersoftware_uninstall", params);

                                // dialog 卸载进度

                                final DialogUtils dialog = new DialogUtils(mContext);

                                dialog.init(R.drawable.icon_actionbar, mContext
                                                .getString(R.string.uninstall_progress),

                                        dialogViewHelper
                                                .getUninstallProgressContentView(
                                                        dialog, ActionType.Uninstall, uninstallAction),

                                        new DialogUtils.DialogCallBack() {

                                            @Override
                                            public void confirm(DialogUtils dialog) {
                                            }

                                            @Override
                                            public void cancel(DialogUtils dialog) {
                                                DialogViewHelper.ProgressHandler.stop();
                                                dialog.close();

                                            }
                                        });

                                dialog.setConfirmEnabled(false);
                                dialog.show();
                                // The confirmation dialog closes only after the progress dialog is
                                // shown.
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

        /**
         * The time of the last accepted uninstall tap on this row view, in milliseconds.
         */
        long lastClickTime;
    }

    @Override
    public View getExpandToggleButton(View button) {
        // The row's ll_content view is returned as the control that toggles expansion. Both of
        // these ids must exist in the list_item layout.
        return button.findViewById(R.id.ll_content);
    }

    @Override
    public View getExpandableView(View button) {
        // The row's ll_detail view is returned as the part that expands and collapses. getView
        // sets its visibility from the last open position.
        return button.findViewById(R.id.ll_detail);
    }

    @Override
    public void expand_OnClick(View view) {

        // Logs an analytics event with a channel id and the current time. This method changes no
        // adapter state.
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel_id", "3003");
        params.put("current_time", System.currentTimeMillis() + "");
        params.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
        FlurryAgent.logEvent("publicarea_clickitem", params);
    }
}
