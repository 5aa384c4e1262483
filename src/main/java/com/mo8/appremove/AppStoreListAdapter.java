/*
 * Backs a ListView of downloadable apps. It keeps a full list and a filtered search list, and an
 * inner holder binds each row: icon, text, size, download count, and a button whose label follows
 * the app's install state and its download task. getView records each item's download URL and
 * package name against its position. updateUI uses those maps and the list's first visible
 * position to repaint a single visible row when the download manager's handler posts progress or a
 * finished install. Any change that can shift positions clears both maps, and the update counter
 * is given a freshly recounted total.
 */
package com.mo8.appremove;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.NetworkUtils;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.appremove.actions.FindCounter;
import com.mo8.download.DownloadTask;
import com.mo8.stat.StasticManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppStoreListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Full list; items flagged isNotShow are kept out of it and appear only in searchResult.
	 */
	private final List<AppInfo> appInfoList = new LinkedList<AppInfo>();
	/**
	 * Rows shown while searchLabel is non-null; getCount appends matches from appInfoList to it
	 * whenever searchResultDirty is set.
	 */
	private final List<AppInfo> searchResult = new LinkedList<AppInfo>();
	/**
	 * Upper-cased filter text; null means no search is active and positions index appInfoList.
	 */
	private String searchLabel = null;
	private boolean searchResultDirty = true;
	private BitmapUtils iconHelper;
	private FindCounter findCounter;
	/**
	 * Download URL and package name mapped to list position, written in getView and cleared
	 * whenever positions may shift; updateUI relies on them to find a row on screen.
	 */
	private Map<String,Integer> urlPositionMap;//下载中的view
	private Map<String, Integer> pkgNamePositionMap;
    private ListView listView;
    private RelativeLayout tvMsg;
    private PackageManager pm;
	
	public AppStoreListAdapter(Context context,FindCounter findCounter,RelativeLayout tvMsg,ListView listView) {
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.findCounter = findCounter;
		this.tvMsg=tvMsg;
		this.iconHelper = IconHelper.getInstance(mContext);
		Mo8DownloadManager.createInstance(context);
		// downloadHandler is a field initializer, so it already exists when the constructor body runs and the
		// download manager receives a non-null handler.
		Mo8DownloadManager.getInstance().setH(downloadHandler);
		Mo8DownloadManager.getInstance().setNotificationVisable(true);
		
		this.urlPositionMap = new HashMap<String,Integer>();
		this.pkgNamePositionMap = new HashMap<String, Integer>();
		
		pm=mContext.getPackageManager();
		
		this.listView=listView;
	}

	/**
	 * Requires a non-null label, since it is upper-cased here. The matching itself runs lazily in
	 * getCount on the next layout pass that notifyDataSetChanged triggers.
	 */
	public void search(String label) {
		this.searchLabel = label.toUpperCase();
		searchResult.clear();
		searchResultDirty = true;
		clearPositionMap();
		notifyDataSetChanged();
	}

	/**
	 * 清除搜索
	 */
    public void clearSearch() {
        // Search-only items (isNotShow) are looked up by package name in Cache.pkgIdMap, and the
        // resulting ids are removed from Cache.appIdSet before the list is cleared.
        for (AppInfo appInfo : searchResult) {
            if (appInfo.isNotShow()) {
                Cache.appIdSet.remove(Cache.pkgIdMap.get(appInfo.getPkgName()));
            }
        }
        this.searchLabel = null;
        this.searchResult.clear();
        searchResultDirty = true;
        clearPositionMap();
        notifyDataSetChanged();
    }

	/**
	 * 外部添加应用
	 */
	public void addItem(AppInfo appInfo) {
	    // Items with no package name are dropped. The counter gets a recounted total rather than
	    // an increment, so adding one updatable app when two are already listed reports 3.
	    if(appInfo != null && appInfo.getPkgName() != null){
	        appInfoList.add(appInfo);
	        if(appInfo.isCanUpdate()){
	            findCounter.onFindCanUpdateApp(getAllCanUpdateItems().size());
	        }
	    }
	}

	/**
	 * 内部添加应用，我们的需要被搜索的应用只在我们的搜索结果中显示
	 * @param appInfo
	 */
	public void addSearchItem(AppInfo appInfo) {
	    
		// The item always goes into the search results; only items not flagged isNotShow also join
		// the main list and its update count.
		searchResult.add(appInfo);
		if(!appInfo.isNotShow()){
		    addItem(appInfo);
		}
	}

	/**
	 * Removes the item from both lists and clears the positions, but does not call
	 * notifyDataSetChanged. When the main list becomes empty the message view is made visible, and
	 * the counter is recounted only if the removed item was updatable.
	 */
	public void removeItem(AppInfo appInfo) {
		appInfoList.remove(appInfo);
		searchResult.remove(appInfo);
		clearPositionMap();
		if(appInfoList.size()<1&&tvMsg!=null){
			   tvMsg.setVisibility(View.VISIBLE);
		}
		if(appInfo.isCanUpdate()){
			findCounter.onFindCanUpdateApp(getAllCanUpdateItems().size());
		}
	}

	/**
	 * Returns the live list, so changes made by the caller act on the adapter directly.
	 */
	public List<AppInfo> getAllItems() {
		return appInfoList;
	}
	
	/**
	 * Also resets the update counter to zero and clears the position maps. This does not call
	 * notifyDataSetChanged.
	 */
	public void clearAllItem(){
		searchResultDirty = true;
		clearPositionMap();
		appInfoList.clear();
		searchResult.clear();
		findCounter.onFindCanUpdateApp(0);//清空可更新列表
	}

	public List<AppInfo> getAllCanUpdateItems() {
		List<AppInfo> result = new ArrayList<AppInfo>();
		// Counts the whole list, whether or not a search is showing.
		for (AppInfo appInfo : appInfoList) {
			if(appInfo.isCanUpdate()){
				result.add(appInfo);
			}
		}
		return result;
	}
	

	/**
	 * Matching is a case-insensitive substring test: a search for "ot" is stored as "OT", and the
	 * label "Notes" becomes "NOTES" and matches. An empty search matches every label, since
	 * indexOf of an empty string is 0. The dirty flag stays false until search, clearSearch or
	 * clearAllItem sets it again.
	 */
	public int getCount() {
		if (searchLabel != null) {
			if (searchResultDirty) {
				// Search logic here, the List<AppInfo> "searchResult" already cleared by method "search"
				for (AppInfo appInfo : appInfoList) {
					if (appInfo.getLabel().toUpperCase().indexOf(searchLabel) != -1) {
						this.searchResult.add(appInfo);
					}
				}
				searchResultDirty = false;
			}
			return searchResult.size();
		} else {
			return appInfoList.size();
		}
	}

	public Object getItem(int position) {
		return searchLabel != null ? searchResult.get(position) : appInfoList.get(position);
	}

	/**
	 * Ids are positions, so they change whenever the list or the search changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated once and its holder is kept in the tag; ViewUtils.inject fills the
		// @ViewInject fields and wires the @OnClick handler onto the holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_app, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AppInfo appInfo;
		if (searchLabel != null) {
			appInfo = searchResult.get(position);
		} else {
			appInfo = appInfoList.get(position);
		}
		// A failure while binding text is swallowed so the row is still returned and its button
		// state still updated. A non-numeric app size shows the APK size instead.
		try {
            holder.init(appInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
		
        // Each bind stores this row's position under the item's URL and package name, so updateUI
        // can find the row later.
        urlPositionMap.put(appInfo.getDownloadURL(),position);
        pkgNamePositionMap.put(appInfo.getPkgName(), position);
        // update then sets the button from the download manager's current task for this URL.
        holder.update();
		return convertView;
	}
	
	/**
     * 初始化设置项
     */
    private class ViewHolder {
        /**
         * Filled by ViewUtils.inject from list_item_app; tv_downloadCount is null-checked in init,
         * and the other views are used without a check.
         */
        @ViewInject(R.id.iv_icon)
        private ImageView iv_icon;
        @ViewInject(R.id.tv_label)
        private TextView tv_label;
        @ViewInject(R.id.tv_description)
        private TextView tv_description;
        @ViewInject(R.id.tv_version)
        private TextView tv_version;
        @ViewInject(R.id.tv_size)
        private TextView tv_size;
        @ViewInject(R.id.btn_download)
        private Button download;
        @ViewInject(R.id.tv_downloadCount)
        private TextView tv_downloadCount;
        @ViewInject(R.id.tv_speed)
        private TextView tv_speed;
        @ViewInject(R.id.progressDownload)
        private ProgressBar progressDownload;
        @ViewInject(R.id.llDfaultText)
        private LinearLayout llDfaultText;

        /**
         * The item last bound by init; update, both refresh methods and the click handler all act
         * on it, so a recycled row acts on its newest item.
         */
        private AppInfo appInfo;

        /**
         * appInfo is assigned before anything that can throw, so even when getView swallows a
         * binding error, update still works on this item.
         */
        public void init(AppInfo appInfo) {
            this.appInfo = appInfo;

            // Prefers the icon URL; otherwise the package name is handed to the same icon loader.
            if (!TextUtils.isEmpty(appInfo.getIconURL())) {
                iconHelper.display(iv_icon, appInfo.getIconURL());
            } else {
                iconHelper.display(iv_icon, appInfo.getPkgName());
            }

            //我们的程序名称
            tv_label.setText(appInfo.getLabel());

           //根据pkgInfo设置不同的描述信息
            if (!TextUtils.isEmpty(appInfo.getBrief())) {
                tv_description.setText(appInfo.getBrief());
            } else {
                // Without a brief, the package info's delete description is used. The default
                // string covers both a missing PkgInfo and an empty description.
                PkgInfo pkgInfo = appInfo.getPkgInfo();
                if(pkgInfo!= null){
				   String descr = pkgInfo.getDeleteDescription();
                    if(!TextUtils.isEmpty(descr)){
                        tv_description.setText(descr);
                    } else {
                        tv_description.setText(R.string.app_default_description);
                    }
                } else {
                    tv_description.setText(R.string.app_default_description);
                }
                
            }

            //我们的APP大小
            if(!TextUtils.isEmpty(appInfo.getAppSize()) && TextUtils.isDigitsOnly(appInfo.getAppSize())) {
                // Only an all-digit size string is parsed as a number. An empty or non-numeric
                // value falls back to the APK size.
                tv_size.setText(FormatUtils.formatFileSize(Long.valueOf(appInfo.getAppSize())));
            } else {
                tv_size.setText(FormatUtils.formatFileSize(appInfo.getApkSize()));
            }
            //下载计数
            if (tv_downloadCount != null) {
                // Counts above 10000 are shown in units of 万: 254321 gives 254321/10000 = 25, so
                // "25万". 12345 gives 1 plus (2345/1000) = 2, so "1.2万". Exactly 100000 takes the
                // middle branch as "10.0万", and exactly 10000 prints "10000".
                long downloadCount = appInfo.getDownloadCount();
                if (downloadCount > 100000) {
                    tv_downloadCount.setText(downloadCount / 10000 + "万");
                } else if (downloadCount > 10000) {
                    tv_downloadCount.setText((downloadCount / 10000) + "." + ((downloadCount - ((downloadCount / 10000)) * 10000) / 1000) + "万");
                } else {
                    tv_downloadCount.setText(downloadCount + "");
                }
            }
            //APK版本
            tv_version.setText(appInfo.getVersionName());
        }

        private void hideDownloadDetails() {
            llDfaultText.setVisibility(View.VISIBLE);
            tv_size.setVisibility(View.VISIBLE);
            progressDownload.setVisibility(View.GONE);
            tv_speed.setVisibility(View.GONE);
        }

        /**
         * Swaps the size and default text for the progress bar and a status text;
         * hideDownloadDetails reverses each of these four visibility changes.
         */
        private void showDownloadDetails(int progress, String str) {
            llDfaultText.setVisibility(View.GONE);
            tv_size.setVisibility(View.GONE);
            progressDownload.setVisibility(View.VISIBLE);
            tv_speed.setVisibility(View.VISIBLE);
            tv_speed.setText(str);
            progressDownload.setProgress(progress);
        }

        /**
         * init设置文本 对自定义View修复 更新UI
         */
        public void update() {
            // The background marks updatable apps whatever the download state.
            if (appInfo.isCanUpdate()) {
                download.setBackgroundResource(R.drawable.list_button_app_update);
            } else {
                download.setBackgroundResource(R.drawable.button_bg_selector);
            }
            DownloadTask task = Mo8DownloadManager.getInstance().queryDownloadTask(appInfo.getDownloadURL());
            // No task, or one with id -1, counts as no download. The label then comes from the
            // update flag first, then from whether the installed version code is at least the
            // offered one.
            if (task == null || task.getId() == -1) {
                hideDownloadDetails();
                if (appInfo.isCanUpdate()) {
                    download.setText("升级");
                } else if(AppUtils.isPkgInstalled(appInfo.getPkgName())&&
                        AppUtils.loadAppInfo(mContext,appInfo.getPkgName()).getVersionCode()>=appInfo.getVersionCode()){
                    download.setText("打开");
                }else{
                	download.setText("下载");
                }
            } else {
                // Status 1 shows progress and speed, with the speed multiplied by 1024 before
                // formatting, and 暂停. Statuses 2 and 0 show progress with fixed texts, and 5 and 6
                // share one retry state. Status 8 re-checks installation and whether the saved
                // file is a valid APK. Any other value resets to 下载.
                switch (task.getStatus()) {
                case 1:
                    showDownloadDetails(task.getProgress(), FormatUtils.formatFileSize(task.getSpeed() * 1024L) + "/s");
                    download.setText("暂停");
                    break;
                case 8:
                    hideDownloadDetails();
                    if(AppUtils.isPkgInstalled(appInfo.getPkgName())&&AppUtils.loadAppInfo(mContext,appInfo.getPkgName()).getVersionCode()>=appInfo.getVersionCode()){
                        download.setText("打开");
                    }else{
                        if (AppUtils.isValidApk(mContext, task.getSavepath())) {
                            download.setText("安装");
                        } else {
                            if (appInfo.isCanUpdate())
                                download.setText("升级");
                            else
                                download.setText("下载");
                        }
                    }
                    break;
                case 2:
                    showDownloadDetails(task.getProgress(), "已暂停");
                    download.setText("继续");
                    break;
                case 0:
                    showDownloadDetails(task.getProgress(), "等待中");
                    download.setText("等待");
                    break;
                case 5:
                    showDownloadDetails(task.getProgress(), "网络异常");
                    download.setText("重试");
                    break;
                case 6:
                    showDownloadDetails(task.getProgress(), "网络异常");
                    download.setText("重试");
                    break;
                default:
                    hideDownloadDetails();
                    download.setText("下载");
                    break;
                }
            }
        }

        /**
         * 根据下载状态变化
         */
        public void refresh(DownloadTask task) {
            // Same status mapping as update, but for a task pushed by the download handler rather
            // than one queried by URL. Both switches must stay in step so that a repainted row
            // matches a rebound one.
            switch (task.getStatus()) {
            case 1:
                showDownloadDetails(task.getProgress(), FormatUtils.formatFileSize(task.getSpeed() * 1024L) + "/s");
                download.setText("暂停");
                break;
            case 8:
                hideDownloadDetails();
                if(AppUtils.isPkgInstalled(appInfo.getPkgName())&&AppUtils.loadAppInfo(mContext,appInfo.getPkgName()).getVersionCode()>=appInfo.getVersionCode()){
                    download.setText("打开");
                }else{
                    if (AppUtils.isValidApk(mContext, task.getSavepath())) {
                        download.setText("安装");
                    } else {
                        if (appInfo.isCanUpdate())
                            download.setText("升级");
                        else
                            download.setText("下载");
                    }
                }
                break;
            case 2:
                showDownloadDetails(task.getProgress(), "已暂停");
                download.setText("继续");
                break;
            case 0:
                showDownloadDetails(task.getProgress(), "等待中");
                download.setText("等待");
                break;
            case 5:
                showDownloadDetails(task.getProgress(), "网络异常");
                download.setText("重试");
                break;
            case 6:
                showDownloadDetails(task.getProgress(), "网络异常");
                download.setText("重试");
                break;
            default:
                hideDownloadDetails();
                download.setText("下载");
                break;
            }
        }
        
        /**
         * 根据已安装列表的移除更新slide
         */
        public void refresh() {
               // Used when the handler reports a package name; it sets only the label and leaves
               // the progress views as they were.
               download.setText("打开");
        }
        

        @OnClick(R.id.btn_download)
        public void onAppDownload(View v) {
            // Offline taps are refused unless the label is 安装 or 打开, the two actions that start no
            // download. The check reads the button text, so it depends on update or refresh having
            // run.
            if (!NetworkUtils.isConnected(mContext) && (!download.getText().toString().equals("安装")&&!download.getText().toString().equals("打开"))) {
                ToastUtils.showAnToast(mContext, "当前网络不可用，请检查网络设置。");
                return;
            }
            // The app is opened when it is installed with a version code at least the offered one.
            // It is launched only if it has a launch intent, but the open event is logged either
            // way.
            if(AppUtils.isPkgInstalled(appInfo.getPkgName())&&AppUtils.loadAppInfo(mContext, appInfo.getPkgName()).getVersionCode()>=appInfo.getVersionCode()){

                // 流量统计
                StasticManager.getStasticManager(mContext).collectThirdApp(appInfo.getAppID(), 4);

                //启动此app
                Intent launch = pm.getLaunchIntentForPackage(appInfo.getPkgName());
                if (launch != null) {
                    mContext.startActivity(launch);
                }
                HashMap<String, String> mapValue = new HashMap<String,String>();
                mapValue.put("channel_id", "3003");
                mapValue.put("current_time", System.currentTimeMillis()+"");
                mapValue.put("app_name", appInfo.getLabel());
                mapValue.put("package_name", appInfo.getPkgName());
                mapValue.put("version_code", appInfo.getVersionCode()+"");
                mapValue.put("version_name", appInfo.getVersionName());
                mapValue.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
                FlurryAgent.logEvent("safetyinstalled_open",mapValue);
            }else{
                // Otherwise the existing task decides. With status 8, a valid saved APK is
                // installed; if it is not valid, it is downloaded again. Status 1 pauses, and 2, 5
                // and 6 resume. Any other status only repaints.
                DownloadTask task = Mo8DownloadManager.getInstance().queryDownloadTask(appInfo.getDownloadURL());
                if (task != null&&task.getId()!=-1) {
                    if (task.getStatus() == 8) {
                        if(AppUtils.isValidApk(mContext, task.getSavepath())){
                            // 流量统计
                            StasticManager.getStasticManager(mContext).collectThirdApp(appInfo.getAppID(), 2);

                            //触发安装apk
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setDataAndType(Uri.parse("file://" + task.getSavepath()), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }else{
                            // 流量统计
                            StasticManager.getStasticManager(mContext).collectThirdApp(appInfo.getAppID(), 1);
                            
                            //触发downloadTask
                            Mo8DownloadManager.getInstance().download(appInfo.getDownloadURL(), appInfo.getLabel(), false, appInfo.getIconURL(), appInfo.getVersionName(), appInfo.getPkgName());
                            HashMap<String, String> mapValue = new HashMap<String,String>();
                            mapValue.put("channel_id", "3003");
                            mapValue.put("current_time", System.currentTimeMillis()+"");
                            mapValue.put("app_name", appInfo.getLabel());
                            mapValue.put("package_name", appInfo.getPkgName());
                            mapValue.put("version_code", appInfo.getVersionCode()+"");
                            mapValue.put("version_name", appInfo.getVersionName());
                            mapValue.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
                            if(appInfo.isCanUpdate()){
                                FlurryAgent.logEvent("safetyinstalled_update",mapValue);
                            }else{
                                FlurryAgent.logEvent("safetyinstalled_download",mapValue);
                            }
                        }
                    } else if (task.getStatus() == 1) {
                        Mo8DownloadManager.getInstance().pauseDownload(appInfo.getDownloadURL());
                    } else if (task.getStatus() == 2) {
                        Mo8DownloadManager.getInstance().resumeDownload(appInfo.getDownloadURL());
                    }else if(task.getStatus() == 5 || task.getStatus() == 6){
                        Log.e("", "appInfo.getDownloadURL()= "+appInfo.getDownloadURL());
                        
                        Mo8DownloadManager.getInstance().resumeDownload(appInfo.getDownloadURL());
                    }
                } else {
                    
                    // 流量统计
                    StasticManager.getStasticManager(mContext).collectThirdApp(appInfo.getAppID(), 1);
                    
                    //触发downloadTask
                    Mo8DownloadManager.getInstance().download(appInfo.getDownloadURL(), appInfo.getLabel(), false, appInfo.getIconURL(), appInfo.getVersionName(), appInfo.getPkgName());
                    
                    HashMap<String, String> mapValue = new HashMap<String,String>();
                    mapValue.put("channel_id", "3003");
                    mapValue.put("current_time", System.currentTimeMillis()+"");
                    mapValue.put("app_name", appInfo.getLabel());
                    mapValue.put("package_name", appInfo.getPkgName());
                    mapValue.put("version_code", appInfo.getVersionCode()+"");
                    mapValue.put("version_name", appInfo.getVersionName());
                    mapValue.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
                    // The event name separates an update from a first download of the same app.
                    if(appInfo.isCanUpdate()){
                        FlurryAgent.logEvent("safetyinstalled_update",mapValue);
                    }else{
                        FlurryAgent.logEvent("safetyinstalled_download",mapValue);
                    }
                }
                // Repaints this row at once from the manager's task state, without waiting for a
                // handler message.
                update();
            }
        }
    }
	
	 /**
     * 下载进度变化
     * @param task 当前任务
     */
    public void updateUI(DownloadTask task) {
    	 try {
			// Turns the stored list position into a child index by subtracting the first visible
			// position: an item at 12, with row 10 at the top, is child 2. A negative offset is
			// skipped. For a row past the visible children, getChildAt returns null, and the
			// exception that follows is caught and ignored like any other.
			int visiblePos = listView.getFirstVisiblePosition();
	       
			 if (null != urlPositionMap) {
		        	Integer position = urlPositionMap.get(task.getUrl());
		        	if (null != position){
		        		int offset = urlPositionMap.get(task.getUrl()) - visiblePos;
		        		if(offset >= 0) {
				       	  	View view = listView.getChildAt(offset);
				       	  	ViewHolder holder = (ViewHolder) view.getTag();
				       	  	holder.refresh(task);
		        		}
		        	}
			 }
        	
		} catch (Exception e) {
		}
        
    }
    
    /**
     * 下载完成更新 slide
     * @param pkgname 当前pkgname
     */
	public void updateUI(String pkgname) {
		try {
			// Same lookup as the URL overload but keyed by package name, and it only relabels the
			// row to 打开.
			int visiblePos = listView.getFirstVisiblePosition();

			if (null != pkgNamePositionMap) {
				Integer position = pkgNamePositionMap.get(pkgname);
				if (null != position) {
					int offset = pkgNamePositionMap.get(pkgname) - visiblePos;
					if (offset >= 0) {
						View view = listView.getChildAt(offset);
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.refresh();
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Called whenever the list contents or the search change, since stored positions would
	 * otherwise point at other items.
	 */
	public void clearPositionMap(){
		this.urlPositionMap.clear();
		this.pkgNamePositionMap.clear();
	}
	
	/**
	 * Created without a Looper, so messages run on the thread that builds the adapter. A what of 1
	 * carries a package name; every other what carries a DownloadTask.
	 */
	private Handler downloadHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String pkgName = (String)msg.obj;
				Log.v("MyHandle", pkgName);
				updateUI(pkgName);
				break;
            default:
                DownloadTask task = (DownloadTask)msg.obj;
                updateUI(task);
		 	 break;
		}
	   };
	};
	
}
