/*
 * Builds the three pages of a view pager (installed apps, system apps and an app store list) and
 * routes the background work that fills them. Each page's layout is inflated once, its views are
 * injected into a holder object, and the holder creates the list adapter and wires its listeners.
 * Loading and uninstall actions are queued on one DelayActionHandler per page and report back
 * through the shared handler H, which adds items to the matching adapter and toggles empty and
 * loading views. Views and holders are cached in two three-slot arrays indexed by the page
 * constants, so every lookup by index assumes that page has already been instantiated.
 */
package com.mo8.appremove;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.model.SystemType;
import com.mo8.andashi.receiver.AppChangedListener;
import com.mo8.andashi.receiver.PackageChangedReceiver;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.NetworkUtils;
import com.mo8.andashi.utils.action.DelayActionHandler;
import com.mo8.andashi.view.DialogUtils;
import com.mo8.andashi.view.PinnedHeaderExpandableListView;
import com.mo8.andashi.view.PushLinearLayout;
import com.mo8.andashi.view.PushListView;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.appremove.actions.FindAppAction;
import com.mo8.appremove.actions.FindAppActionAddOne;
import com.mo8.appremove.actions.FindCounter;
import com.mo8.appremove.actions.FindSystemAppAction;
import com.mo8.appremove.actions.FindSystemAppActionAddOne;
import com.mo8.appremove.actions.OnItemStateChange;
import com.mo8.appremove.actions.ShowAppStoreAction;
import com.mo8.appremove.actions.UninstallActionBase;
import com.mo8.appremove.actions.UninstallAppAction;
import com.mo8.appremove.actions.UninstallSystemAppAction;
import com.mo8.stat.StasticManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixed three-page adapter; the page count comes from the length of pageViewArray, so adding a
 * page means growing both cache arrays and adding a case in instantiateItem and H.
 */
public class SamplePagerAdapter extends PagerAdapter {

	/**
	 * The listener clear runs here, before any page exists, so it always precedes the
	 * addAppChangedListener calls that each holder makes from its init.
	 */
	public SamplePagerAdapter(Context context, FindCounter counter) {
		super();
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		this.findCounter = counter;
		PackageChangedReceiver.clearAppChangedListener();
		this.dialogViewHelper = new DialogViewHelper(context);
	}
	
	/**
	 * Separate queues per page let H test actionCount for one page without being affected by scans
	 * or store requests queued for the others.
	 */
	private final DelayActionHandler appHandler = new DelayActionHandler();
	private final DelayActionHandler sysHandler = new DelayActionHandler();
	private final DelayActionHandler appStoreHandler = new DelayActionHandler();
	/**
	 * Single handler shared by every action and list adapter; the message code in what selects the
	 * page or status being reported.
	 */
	private final H mHandler = new H();
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private DialogViewHelper dialogViewHelper;
	/**
	 * Used only by the app store adapter; the other two pages pass their own inline counters
	 * instead.
	 */
	private FindCounter findCounter;

	@Override
	public int getCount() {
		return pageViewArray.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so identity comparison
		// is enough here.
		return object == view;
	}

	@Override  
    public CharSequence getPageTitle(int position) {  
         // Positions outside the three page constants keep this empty title.
         String title="";  
         switch (position) {  
         case PAGE_APP_INDEX:  
        	 title=mContext.getString(R.string.tab_app);
             break;  
         case PAGE_SYS_APP_INDEX:  
        	 title=mContext.getString(R.string.tab_sys_app);  
             break;
         case PAGE_APP_STORE_INDEX:
         	 title=mContext.getString(R.string.tab_app_store);  
         default:  
             break;  
         }  
         return title;  
     }
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A cached page is reused as-is; it is re-attached only when the container has no child at
		// the same index, which assumes child order matches page order.
		if (pageViewArray[position] != null) {
			if (container.getChildAt(position) == null) {
				container.addView(pageViewArray[position]);
			}
			return pageViewArray[position];
		}
		// The installed-apps page falls into the last branch and uses the plain pager_item layout.
		View layout = null;
		if(position==PAGE_APP_STORE_INDEX){
			layout = mLayoutInflater.inflate(R.layout.pager_item_app, container, false);
		}else if(position==PAGE_SYS_APP_INDEX){
			layout = mLayoutInflater.inflate(R.layout.pager_item_system, container, false);
		}else{
			layout = mLayoutInflater.inflate(R.layout.pager_item, container, false);
		}
		// The layout is attached before its holder is set up, so injection and init work on views
		// already in the container.
		container.addView(layout);
		// In each case the order matters: inject fills the holder's annotated fields, init creates
		// the adapter from them, and only then can getAppListAdapter return a non-null adapter for
		// the first load action.
		switch (position) {
		case PAGE_APP_INDEX:
			PageHolderAppData pageHolderAppData = new PageHolderAppData();
			ViewUtils.inject(pageHolderAppData, layout);
			pageHolderAppData.init();
			AppDataListAdapter appAdapter = pageHolderAppData.getAppListAdapter();
			appHandler.addDelayAction(new FindAppAction(mContext, mHandler, appAdapter));
			pageHolderArray[position] = pageHolderAppData;
			break;
		case PAGE_SYS_APP_INDEX:
			PageHolderAppSystem pageHolderAppSystem = new PageHolderAppSystem();
			ViewUtils.inject(pageHolderAppSystem, layout);
			pageHolderAppSystem.init();
			AppSystemListAdapter sysAppAdapter = pageHolderAppSystem.getAppListAdapter();
			sysHandler.addDelayAction(new FindSystemAppAction(mContext, mHandler, sysAppAdapter));
			pageHolderArray[position] = pageHolderAppSystem;
			break;
		case PAGE_APP_STORE_INDEX:
			PageHolderAppStore pageHolderAppStore = new PageHolderAppStore();
			ViewUtils.inject(pageHolderAppStore, layout);
			pageHolderAppStore.init();
			AppStoreListAdapter appStoreAdapter = pageHolderAppStore.getAppListAdapter();
			// The first store request asks for ten items starting at offset 1; later load-more
			// requests compute their own start and ask for twenty.
			appStoreHandler.addDelayAction(new ShowAppStoreAction(mContext, mHandler, appStoreAdapter, "http://market.example/app?start=1&count=10&uid="+StasticManager.userID+"&cid=3003&aid=201&vid=8", true,null));
			pageHolderArray[position] = pageHolderAppStore;
			break;
		}
		// Caching the view means a page is inflated and its initial load queued only once for the
		// life of this adapter.
		pageViewArray[position] = layout;
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// For a cached page that is still attached both tests are false, so the view is left in
		// the container and its list state survives being paged away.
		if (pageViewArray[position] == null || container.getChildAt(position) == null) {
			container.removeView((View) object);
		}
	}
		
	/**
	 * Created through Handler's no-argument constructor, so it runs on the Looper of the thread
	 * that builds the adapter. Codes 0 to 2 carry one AppInfo in obj to append to that page; codes
	 * 100 to 103 carry refresh requests, status codes or search results.
	 */
	class H extends Handler {
		/**
		 * Kept as fields so the check after the switch can see the app adapter from an earlier
		 * message; only the installed-apps case assigns it.
		 */
		AppDataListAdapter appAdapter;
		AppSystemListAdapter sysAppAdapter;
		AppRecycleListAdapter recycleAppAdapter;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAGE_APP_INDEX:
				// Assumes page 0 has been instantiated; getPageHolder returns null otherwise and
				// the call on the cast result would throw.
				appAdapter = ((PageHolderAppData) getPageHolder(PAGE_APP_INDEX)).getAppListAdapter();
				appAdapter.addItem((AppInfo) msg.obj);
				appAdapter.notifyDataSetChanged();
				// The empty message is hidden as soon as the list holds at least one app.
				if(appAdapter.getCount() > 0) {
					((PageHolderAppData) getPageHolder(PAGE_APP_INDEX)).setNullMsgShow(false);
				}
				break;
			case PAGE_SYS_APP_INDEX:
				sysAppAdapter = ((PageHolderAppSystem) getPageHolder(PAGE_SYS_APP_INDEX)).getAppListAdapter();
				sysAppAdapter.addItem((AppInfo) msg.obj);
				sysAppAdapter.notifyDataSetChanged();
				((PageHolderAppSystem) getPageHolder(PAGE_SYS_APP_INDEX)).setNullMsgShow(false);
				break;
				
			// Any arriving store item ends both the load-more spinner and the initial loading
			// overlay.
			case PAGE_APP_STORE_INDEX:
				PageHolderAppStore pageHolderAppStore = (PageHolderAppStore) getPageHolder(PAGE_APP_STORE_INDEX);
				AppStoreListAdapter appStoreListAdapter = pageHolderAppStore.getAppListAdapter();
				AppInfo storeAppInfo=(AppInfo) msg.obj;
				appStoreListAdapter.addItem(storeAppInfo);
				appStoreListAdapter.notifyDataSetChanged();
				//停止更多
				pageHolderAppStore.ll_app_list.stopLoadMore();
				pageHolderAppStore.setNullMsgShow(false);
				pageHolderAppStore.setLoadingMsgShow(false);
				break;
			// An empty queue means no scan is pending, so a fresh FindAppAction rebuilds the list;
			// while a scan is still queued only a redraw is requested. The null check covers a
			// refresh arriving before page 0 was created.
			case MSG_REFRESH_PAGE_APP: {
				PageHolderAppData pageHolderAppData1 = (PageHolderAppData) getPageHolder(PAGE_APP_INDEX);
				if (appHandler.actionCount() == 0) {
					if (pageHolderAppData1 != null) {
						appHandler.addDelayAction(new FindAppAction(mContext, mHandler, pageHolderAppData1.getAppListAdapter()));
					}
				}
				else {
					if (pageHolderAppData1 != null) {
						pageHolderAppData1.getAppListAdapter().notifyDataSetChanged();
					}
				}
				break;
			}
			// Same rule as the installed-apps refresh, applied to the system queue and adapter.
			case MSG_REFRESH_PAGE_SYS_APP: {
				PageHolderAppSystem pageHolderAppSystem1 = (PageHolderAppSystem) getPageHolder(PAGE_SYS_APP_INDEX);
				if (sysHandler.actionCount() == 0) {
					if (pageHolderAppSystem1 != null) {
						sysHandler.addDelayAction(new FindSystemAppAction(mContext, mHandler, pageHolderAppSystem1.getAppListAdapter()));
					}
				}
				else {
					if (pageHolderAppSystem1 != null) {
						pageHolderAppSystem1.getAppListAdapter().notifyDataSetChanged();
					}
				}
				break;
			}
			// Status message from a store request; the code is read through String.valueOf so obj
			// may be an Integer or its text, and a non-numeric value throws NumberFormatException.
			case MSG_REFRESH_PAGE_APP_STORE: {
				PageHolderAppStore pageHolder = (PageHolderAppStore) getPageHolder(PAGE_APP_STORE_INDEX);
				//停止更多
				pageHolder.ll_app_list.stopLoadMore();
				int resultCode=Integer.parseInt(String.valueOf(msg.obj));
				if(resultCode==1){//无更多数据
					pageHolder.ll_app_list.stopLoadFinish();
					 // With no more data and nothing loaded, the loading overlay gives way to the
					 // empty message.
					 if(pageHolder.getAppListAdapter().isEmpty()){
				    	 pageHolder.setLoadingMsgShow(false);
						 pageHolder.setNullMsgShow(true);
					    }
				}else if(resultCode==4){//没有数据
					 // Here both overlays are hidden on an empty list and a toast explains the
					 // result instead of the empty view.
					 if(pageHolder.getAppListAdapter().isEmpty()){
				    	  pageHolder.setLoadingMsgShow(false);
						  pageHolder.setNullMsgShow(false);
					 }
				    	  ToastUtils.showAnToast(mContext, "未找到相关内容！");	
				    	  break;
				}else{//异常
					 // Any other code marks the load as failed on the list and, if nothing is
					 // loaded, shows the empty view that holds the retry control.
					 pageHolder.ll_app_list.stopLoadException();
					 if(pageHolder.getAppListAdapter().isEmpty()){
				    	 pageHolder.setLoadingMsgShow(false);
						 pageHolder.setNullMsgShow(true);
					    }
					 break;
				}
				break;
			}case MSG_REFRESH_PAGE_APP_STORE_SEARCH:{
				PageHolderAppStore pageHolderAppStore1 = (PageHolderAppStore) getPageHolder(PAGE_APP_STORE_INDEX);
				AppStoreListAdapter appStoreListAdapter1 = pageHolderAppStore1.getAppListAdapter();
				AppInfo storeAppInfo1=(AppInfo) msg.obj;
				appStoreListAdapter1.addSearchItem(storeAppInfo1);
				appStoreListAdapter1.notifyDataSetChanged();
				break;
			}
			default:
				break;
			}
			// Runs after every message. Until the first PAGE_APP_INDEX message assigns appAdapter
			// it is null, so any other message shows page 0's empty message whenever page 0
			// exists.
			if ((appAdapter == null || appAdapter.getCount() < 1) && getPageHolder(PAGE_APP_INDEX) != null) {
				((PageHolderAppData) getPageHolder(PAGE_APP_INDEX)).setNullMsgShow(true);
			}
		}
	}
	
	/**
	 * Returns null for a page not yet instantiated; an index outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public PageHolderFather getPageHolder(int i) {
		return pageHolderArray[i];
	}
	
	/**
	 * Page indexes double as message codes for adding one item, so they must stay distinct from
	 * the 100-range refresh codes.
	 */
	public static final int PAGE_APP_INDEX = 0;
	public static final int PAGE_SYS_APP_INDEX = 1;
	public static final int PAGE_APP_STORE_INDEX = 2;
	public static final int MSG_REFRESH_PAGE_APP = 100;
	public static final int MSG_REFRESH_PAGE_SYS_APP = 101;
	public static final int MSG_REFRESH_PAGE_APP_STORE = 102;
	public static final int MSG_REFRESH_PAGE_APP_STORE_SEARCH = 103;
	
	/**
	 * Three slots, matching the page constants 0, 1 and 2.
	 */
	private View[] pageViewArray = new View[3];
	private PageHolderFather[] pageHolderArray = new PageHolderFather[3];
	
	/**
	 * Target for the sort popup's buttons once ViewUtils.inject binds its OnClick methods to the
	 * popup content view; each method sorts the owning page's adapter, updates the order label and
	 * closes the popup.
	 */
	class PopWindowHolder {
		private BasePopupWindow popupWindow;
		private int pageIndex;
		private TextView tv_order;

		PopWindowHolder(BasePopupWindow popupWindow, int pageIndex,
				TextView tv_order) {
			this.popupWindow = popupWindow;
			this.pageIndex = pageIndex;
			this.tv_order = tv_order;
		}

		@OnClick(R.id.default_sort)
		public void default_click(View view) {
			// Only the two app pages sort; for any other index just the label and dismissal
			// happen.
			switch (pageIndex) {
			case PAGE_APP_INDEX:
				((PageHolderAppData) getPageHolder(pageIndex))
						.getAppListAdapter().sortDefault();
				break;

			case PAGE_SYS_APP_INDEX:
				((PageHolderAppSystem)getPageHolder(pageIndex))
						.getAppListAdapter().sortDefault();
				break;

			default:
				break;
			}
			// The label is set after sorting and whatever the page index.
			tv_order.setText(R.string.order_default);
			popupWindow.dismiss();
		}

		@OnClick(R.id.size_sort)
		public void size_click(View view) {
			switch (pageIndex) {
			case PAGE_APP_INDEX:
				((PageHolderAppData) getPageHolder(pageIndex))
						.getAppListAdapter().sortSize();
				break;

			case PAGE_SYS_APP_INDEX:
				((PageHolderAppSystem)getPageHolder(pageIndex))
						.getAppListAdapter().sortSize();
				break;

			default:
				break;
			}
			// The label names the sort now applied, so it stays in step with the list order.
			tv_order.setText(R.string.order_size);
			popupWindow.dismiss();
		}

		@OnClick(R.id.time_sort)
		public void time_click(View view) {
			switch (pageIndex) {
			case PAGE_APP_INDEX:
				((PageHolderAppData) getPageHolder(pageIndex))
						.getAppListAdapter().sortTime();
				break;

			case PAGE_SYS_APP_INDEX:
				((PageHolderAppSystem)getPageHolder(pageIndex))
						.getAppListAdapter().sortTime();
				break;

			default:
				break;
			}
			tv_order.setText(R.string.order_time);
			popupWindow.dismiss();
		}

		@OnClick(R.id.name_sort)
		public void name_click(View view) {
			switch (pageIndex) {
			case PAGE_APP_INDEX:
				((PageHolderAppData) getPageHolder(pageIndex))
						.getAppListAdapter().sortName();
				break;

			case PAGE_SYS_APP_INDEX:
				((PageHolderAppSystem)getPageHolder(pageIndex))
						.getAppListAdapter().sortName();
				break;

			default:
				break;
			}
			tv_order.setText(R.string.order_name);
			popupWindow.dismiss();
		}
	}
	
	/**
	 * Empty common base so one array can hold all three holder kinds; callers cast back by page
	 * index.
	 */
	public class PageHolderFather{
	}
	
	/**
	 * Holder for the installed-apps page. Its annotated fields are filled by ViewUtils.inject from
	 * the inflated layout, so inject must run before init or those fields stay null.
	 */
	public class PageHolderAppData extends PageHolderFather{
		@ViewInject(R.id.tv_user_count) private TextView tvUserCount;
		@ViewInject(R.id.ll_app_list) private ListView ll_app_list;
		@ViewInject(R.id.ll_null_msg) private LinearLayout ll_null_msg;
		@ViewInject(R.id.tv_null_msg1) private TextView tv_null_msg1;
		@ViewInject(R.id.ll_bottom) private LinearLayout ll_bottom;
		@ViewInject(R.id.btn_uninstall) private Button btn_uninstall;
		@ViewInject(R.id.tv_order) private TextView tv_order;
		@ViewInject(R.id.tv_icon) private TextView tv_icon;
		@ViewInject(R.id.ll_search) private LinearLayout ll_search;
		@ViewInject(R.id.iv_search_cancel) private ImageView iv_search_cancel;
		@ViewInject(R.id.btn_search) private Button btn_search;
		@ViewInject(R.id.rl_progress) private RelativeLayout rl_progress;
		private AppDataListAdapter appDataListAdapter;
		private PopWindowHolder popWindowHolder;
		private BasePopupWindow popupWindow;

		public void init(){
			tv_null_msg1.setText("手机空空，赶快去下载些软件吧。");
			tv_null_msg1.setTextColor(mContext.getResources().getColor(R.color.view_tran_black));
			// The adapter is built only when missing, and it is handed ll_null_msg so it can
			// manage the empty view itself.
			if (appDataListAdapter == null) {
				appDataListAdapter = new AppDataListAdapter(mContext, mHandler,
						new FindCounter() {
							@Override
							public void onFindApp(int count) {
								tvUserCount.setText("共" + count + "个");
							}

							@Override
							public void onFindSystemApp(int count) {
							}
							
							@Override
							public void onFindSuggestUninstallDataApp(int count) {
							}

							@Override
							public void onFindSuggestUninstallSystemApp(
									int count) {
							}

							@Override
							public void onFindCanUpdateApp(int count) {
							}

							@Override
							public int getSysCount() {
								return 0;
							}

							@Override
							public int getAppCount() {
								return 0;
							}

							@Override
							public int getCanUpdateCount() {
								return 0;
							}
						}, ll_null_msg);
			}
			ll_app_list.setAdapter(appDataListAdapter);
			// lastCount lets the bottom bar reappear only when the selection grows. For example 0
			// to 2 shows the bar labelled with 2, 2 to 1 only relabels it, and 1 to 0 hides it.
			appDataListAdapter.setOnItemStateChange(new OnItemStateChange() {
				private int lastCount = 0;

				@Override
				public void onCheckedCollectionChanged(int count) {
					if (count > 0) {
						if (count > lastCount) {
							ll_bottom.setVisibility(View.VISIBLE);
						}
						btn_uninstall.setText(mContext.getResources()
								.getString(R.string.uninstall_with_count, count));
					}
					else if (count == 0) {
						ll_bottom.setVisibility(View.GONE);
					}
					lastCount = count;
				}
			});

			// Removals update the adapter at once, while additions are queued on appHandler so the
			// single-app lookup runs in order with any pending full scan; change events are
			// ignored.
			PackageChangedReceiver
			.addAppChangedListener(new AppChangedListener() {
				@Override
				public void onAppRemoved(AppInfo appInfo) {
					appDataListAdapter.removeItem(appInfo);
					appDataListAdapter.notifyDataSetChanged();
				}
				@Override
				public void onAppAdded(AppInfo appInfo) {
					appHandler.addDelayAction(new FindAppActionAddOne(mContext, mHandler,appDataListAdapter , appInfo));
				}
				@Override
				public void onAppChanged(AppInfo appInfo) {
				}
			});

			// Popup anchored to tv_icon; injecting the holder into its content view routes the
			// sort buttons to page 0's adapter.
			popupWindow = new BasePopupWindow(mContext, tv_icon);
			popWindowHolder = new PopWindowHolder(popupWindow, PAGE_APP_INDEX,
					tv_order);
			ViewUtils.inject(popWindowHolder, popupWindow.getPop()
					.getContentView());
		}

		public AppDataListAdapter getAppListAdapter() {
			return appDataListAdapter;
		}
		
		
		@OnClick(R.id.btn_uninstall)
		public void uninstall_onClick(View view) {
			// The checked sizes are summed for the confirmation text; for example two apps of 3000
			// and 5000 give 8000.
			final List<AppInfo> appList = appDataListAdapter.getAllCheckedItems();
			long appSize = 0;
			for (AppInfo appInfo : appList) {
				appSize += appInfo.getApkSize();
			}
			DialogUtils appDialog = new DialogUtils(mContext);

			appDialog.init(R.drawable.icon_actionbar, mContext
					.getString(R.string.uninstall_tips), dialogViewHelper
					.getUninstallContentView(appList.size(), appSize),
					new DialogUtils.DialogCallBack() {
						@Override
						public void confirm(DialogUtils dialogUtils) {
							// Confirming hides the bottom bar, builds one uninstall action per
							// checked app with an analytics event for each, then opens the
							// progress dialog before closing this one.
							ll_bottom.setVisibility(View.GONE);
							final List<UninstallActionBase> actionList = new ArrayList<UninstallActionBase>();
							for (AppInfo appInfo : appList) {
								actionList.add(new UninstallAppAction(mContext,
										mHandler, appInfo, getAppListAdapter()));
								// Flurry Agent
								Map<String, String> flurryMap = new HashMap<String, String>();
								flurryMap.put("channel_id", "3003");
								flurryMap.put("current_time", System
										.currentTimeMillis() + "");
								flurryMap.put("app_name", appInfo.getLabel());
								flurryMap.put("package_name", appInfo.getPkgName());
								flurryMap.put("version_code", appInfo.getVersionCode() + "");
								flurryMap.put("version_name", appInfo.getVersionName());
								flurryMap.put("current_date", FormatUtils
										.formatDateSecond(System
												.currentTimeMillis()));
								FlurryAgent.logEvent("usersoftware_uninstall", flurryMap);
							}
							showProgress(R.string.uninstall_progress,ActionType.Uninstall,  actionList);
							dialogUtils.close();
						}

						@Override
						public void cancel(DialogUtils dialogUtils) {
							dialogUtils.close();
						}

					});
			appDialog.show();
		}
		
		/**
		 * The progress dialog has no confirm step, so its button is disabled; cancelling stops the
		 * static ProgressHandler before closing.
		 */
		private void showProgress(int title, ActionType type, List<UninstallActionBase> actionList) {
			DialogUtils dialog = new DialogUtils(mContext);
			dialog.init(R.drawable.icon_actionbar, mContext.getString(title),
					dialogViewHelper.getUninstallProgressContentView(dialog, type,
							actionList), new DialogUtils.DialogCallBack() {
						@Override
						public void confirm(DialogUtils dialogUtils) {
						}

						@Override
						public void cancel(DialogUtils dialogUtils) {
							DialogViewHelper.ProgressHandler.stop();
							dialogUtils.close();
						}

					});
			dialog.setConfirmEnabled(false);
			dialog.show();
		}

		@OnClick(R.id.tv_order)
		public void pop_onClick(View view) {
			// The sort-button tap is logged before the popup opens.
			Map<String, String> flurryMap = new HashMap<String, String>();
			flurryMap.put("channel_id", "3003");
			flurryMap.put("current_time",
					System.currentTimeMillis() + "");
			flurryMap.put("current_date", FormatUtils
					.formatDateSecond(System.currentTimeMillis()));
			FlurryAgent.logEvent("publicarea_defaultsort", flurryMap);
			popupWindow.show(view);
			// The dismiss listener is set on each tap and resets tv_icon to the arrow_1 drawable
			// when the popup closes.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					tv_icon
							.setBackgroundResource(R.drawable.arrow_1);
				}
			});
		}
		
		/**
		 * Both views are null-checked. Any call also hides the loading overlay if it is showing,
		 * so whichever way the choice goes the page leaves its loading state.
		 */
		public void setNullMsgShow(boolean choice){
			if(ll_null_msg!=null){
			if(choice){
				ll_null_msg.setVisibility(View.VISIBLE);
			}else{
				ll_null_msg.setVisibility(View.GONE);
			}
			}
			if(rl_progress!=null){
				if(rl_progress.getVisibility()==View.VISIBLE){
					rl_progress.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Holder for the store page: a pull-to-load list plus a search box that filters locally as the
	 * user types and queries the server on submit.
	 */
	public class PageHolderAppStore extends PageHolderFather{

		@ViewInject(R.id.ll_app_list) private PushListView ll_app_list;
		@ViewInject(R.id.btn_search) private Button btn_search;
		@ViewInject(R.id.et_search) private EditText et_search;
		@ViewInject(R.id.iv_search_cancel) private ImageView iv_search_cancel;
		@ViewInject(R.id.rl_progress) private RelativeLayout rl_progress;
		public @ViewInject(R.id.rl_null_msg) RelativeLayout rl_null_msg;
		private AppStoreListAdapter appStoreListAdapter;
		
		public void init() {
			// Returning false lets the EditText still receive the touch after the top menu is
			// closed.
			et_search.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(et_search.isFocusable()){
							PushLinearLayout.closeTopMenu();						
							}  	
							return false;
						}
					});
			// This adapter gets the outer findCounter along with the empty view and the list.
			if (appStoreListAdapter == null) {
				appStoreListAdapter = new AppStoreListAdapter(mContext,
						findCounter, rl_null_msg,ll_app_list);
			}
			ll_app_list.setAdapter(appStoreListAdapter);
			ll_app_list.setPullLoadEnableFirst(true);
			ll_app_list.setFastScrollEnabled(true);
			// The next request starts one past the current item count, so with 10 items loaded it
			// asks for start 11 with count 20.
			ll_app_list.setXListViewListener(new PushListView.IXListViewListener() {
				@Override
				public void onLoadMore() {
					AppStoreListAdapter appStoreListAdapter = getAppListAdapter();
					List<AppInfo> allItems = appStoreListAdapter.getAllItems();
					int start=allItems.size()+1;
					appStoreHandler.addDelayAction(new ShowAppStoreAction(mContext,
							mHandler, appStoreListAdapter, "http://market.example/app?start="+start+"&count=20&uid="+StasticManager.userID+"&cid=3003&aid=201&vid=8", false,null));
				}
			});
			// The search button starts disabled and is enabled only while the box holds text.
			if(btn_search!=null)
				btn_search.setEnabled(false);
			et_search.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The cancel icon is hidden only while the box is empty, so the analytics
					// event fires when typing starts from an empty box rather than on every
					// keystroke.
					if (iv_search_cancel.getVisibility() == View.GONE) {
						Map<String, String> flurryMap = new HashMap<String, String>();
						flurryMap.put("channel_id", "3003");
						flurryMap.put("current_time",
								System.currentTimeMillis() + "");
						flurryMap.put("current_date", FormatUtils
								.formatDateSecond(System.currentTimeMillis()));
						FlurryAgent.logEvent("safetyinstalled_searchbox",
								flurryMap);
					}
					// Non-empty text filters the loaded list and turns off load-more; clearing the
					// text restores the full list and turns load-more back on.
					if (s.length() > 0) {
						iv_search_cancel.setVisibility(View.VISIBLE);
						appStoreListAdapter.search(s.toString());
						ll_app_list.setPullLoadEnable(false);
						if(btn_search!=null)
							btn_search.setEnabled(true);
					} else {
						iv_search_cancel.setVisibility(View.GONE);
						appStoreListAdapter.clearSearch();
						ll_app_list.setPullLoadEnable(true);
						if(btn_search!=null)
							btn_search.setEnabled(false);
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}});
			et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Returning false when offline leaves the editor action unconsumed; online, a
					// server search is queued with the encoded keyword and the raw keyword is
					// passed alongside it.
					boolean handled=false;
					if (!NetworkUtils.isConnected(mContext)) {
						ToastUtils.showAnToast(mContext,
								"当前网络不可用，请检查网络设置。");
					}
					else{
						 AppStoreListAdapter appAdapter = getAppListAdapter();
						 appStoreHandler.addDelayAction(new ShowAppStoreAction(mContext,
								 mHandler, appAdapter, "http://market.example/app?s="+encodeKeyword(et_search.getText().toString()), false,et_search.getText().toString()));
						 handled=true;
					}
				return handled;
				}

			});
		}

		/**
		 * Queues the same server search as the keyboard action; the analytics event is sent only
		 * when the box is not empty.
		 */
		@OnClick(R.id.btn_search) public void search(View view){
			if (!NetworkUtils.isConnected(mContext)) {
				ToastUtils.showAnToast(mContext,
						"当前网络不可用，请检查网络设置。");
			}
			else{
				 AppStoreListAdapter appAdapter = getAppListAdapter();
				 appStoreHandler.addDelayAction(new ShowAppStoreAction(mContext,
						 mHandler, appAdapter, "http://market.example/app?s="+encodeKeyword(et_search.getText().toString()), false,et_search.getText().toString()));
				 if (!et_search.getText().toString().equals("")){
				 Map<String, String> flurryMap = new HashMap<String, String>();
					flurryMap.put("channel_id", "3003");
					flurryMap.put("current_time",
							System.currentTimeMillis() + "");
					flurryMap.put("search_keyword", et_search.getText().toString());
					flurryMap.put("current_date", FormatUtils
							.formatDateSecond(System.currentTimeMillis()));
					FlurryAgent.logEvent("safetyinstalled_searchbutton",
							flurryMap);
				}
			}
		}

		// 关键字作为查询参数需要编码
		private String encodeKeyword(String keyword) {
			// Form-style encoding, so a keyword of "a b" becomes "a+b"; UTF-8 is always available,
			// so the fallback of returning the raw keyword should not be reached.
			try {
				return URLEncoder.encode(keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return keyword;
			}
		}
		
		public AppStoreListAdapter getAppListAdapter() {
			return appStoreListAdapter;
		}

		@OnClick(R.id.iv_search_cancel)  
		public void cancel_search(View view) {
			// Emptying the box fires the TextWatcher, which clears the search, hides this icon and
			// re-enables load-more.
			et_search.setText("");
		}
		
		/**
		 * Unlike the app holders, these two setters do not null-check their views.
		 */
		public void setNullMsgShow(boolean choice){
			if(choice){
				rl_null_msg.setVisibility(View.VISIBLE);
			}else{
				rl_null_msg.setVisibility(View.GONE);
			}
		}
		
		public void setLoadingMsgShow(boolean choice){
			if(choice){
				rl_progress.setVisibility(View.VISIBLE);
			}else{
				rl_progress.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Puts the page back into its first-load state: first pull-load enabled, loading overlay
		 * shown and empty view hidden.
		 */
		@OnClick(R.id.reTry)   
		public void reTry(View v) {
			ll_app_list.setPullLoadEnableFirst(true);
			setLoadingMsgShow(true);
			setNullMsgShow(false);
		}
	}
	
	/**
	 * Holder for the system-apps page, shown as an expandable list whose groups are SystemType
	 * entries with a pinned header for the top visible group.
	 */
	public class PageHolderAppSystem extends PageHolderFather{
		
		@ViewInject(R.id.tv_user_count) private TextView tvUserCount;
		@ViewInject(R.id.ll_app_list) private PinnedHeaderExpandableListView ll_app_list;
		@ViewInject(R.id.ll_null_msg) private LinearLayout ll_null_msg;
		@ViewInject(R.id.tv_null_msg1) private TextView tv_null_msg1;
		@ViewInject(R.id.ll_bottom) private LinearLayout ll_bottom;
		@ViewInject(R.id.btn_uninstall) private Button btn_uninstall;
		@ViewInject(R.id.tv_order) private TextView tv_order;
		@ViewInject(R.id.tv_icon) private TextView tv_icon;
		@ViewInject(R.id.ll_search) private LinearLayout ll_search;
		@ViewInject(R.id.iv_search_cancel) private ImageView iv_search_cancel;
		@ViewInject(R.id.btn_search) private Button btn_search;
		@ViewInject(R.id.rl_progress) private RelativeLayout rl_progress;
		
		private AppSystemListAdapter appSystemListAdapter;
		private PopWindowHolder popWindowHolder;
		private BasePopupWindow popupWindow;
		private LayoutInflater layoutInflater;
		private ViewGroup mHeaderView = null;
		/**
		 * The listeners exist before init runs; they read layoutInflater and mHeaderView only when
		 * the list calls them.
		 */
		private onHeaderUpdateListener onHeaderUpdateListener=new onHeaderUpdateListener();
		private onGroupExpandListener onGroupExpandListener=new onGroupExpandListener();
		
		public void init() {
			layoutInflater = LayoutInflater.from(mContext);
			tv_null_msg1.setText("真可怕！居然没有系统软件。");
			tv_null_msg1.setTextColor(mContext.getResources().getColor(R.color.view_tran_black));
			// A new adapter is created each time init runs, with the page's empty view handed to
			// it.
			appSystemListAdapter=new AppSystemListAdapter(
							mContext,
							mHandler,
							new FindCounter() {
								@Override
								public void onFindApp(int count) {
								}
								@Override
								public void onFindSystemApp(int count) {
									// Only the system-app count is used here; the other callbacks
									// do nothing.
									tvUserCount.setText("共" + count + "个 ");
								}
								@Override
								public void onFindSuggestUninstallDataApp(int count) {
								}
								@Override
								public void onFindSuggestUninstallSystemApp(
										int count) {
								}
								@Override
								public void onFindCanUpdateApp(int count) {
								}
								@Override
								public int getSysCount() {
									return 0;
								}
								@Override
								public int getAppCount() {
									return 0;
								}
								@Override
								public int getCanUpdateCount() {
									return 0;
								}
								
							}, ll_null_msg);
			// Listeners are attached after the adapter, so they never see the list without data
			// behind it.
			ll_app_list.setAdapter(appSystemListAdapter);
			//适配器设定完成后再添加表头更新监听和组展开监听
			ll_app_list.setOnHeaderUpdateListener(onHeaderUpdateListener);	
			ll_app_list.setOnGroupExpandListener(onGroupExpandListener);
			//展开组
			ll_app_list.expandGroup(0);
			//快速滑动时暂停图片加载
			ll_app_list.setOnScrollListener(new PauseOnScrollListener(IconHelper.getInstance(mContext), false, true));
			appSystemListAdapter.setOnItemStateChange(new OnItemStateChange() {
				private int lastCount = 0;
				@Override
				public void onCheckedCollectionChanged(int count) {
					if (count > 0) {
						if (count > lastCount) {
							ll_bottom.setVisibility(View.VISIBLE);
						}
						btn_uninstall.setText(mContext.getResources()
								.getString(R.string.uninstall_with_count, count));
					}
					else if (count == 0) {
						ll_bottom.setVisibility(View.GONE);
					}
					lastCount = count;
				}
			});
			// Both added and changed packages queue a FindSystemAppActionAddOne without the
			// AppInfo, so the action finds the new entry itself, in order with any pending scan.
			PackageChangedReceiver
					.addAppChangedListener(new AppChangedListener() {
						@Override
						public void onAppRemoved(AppInfo appInfo) {
							appSystemListAdapter.removeItem(appInfo);
							appSystemListAdapter.notifyDataSetChanged();

						}
						@Override
						public void onAppAdded(AppInfo appInfo) {
							sysHandler.addDelayAction(new FindSystemAppActionAddOne(
									mContext, mHandler, appSystemListAdapter));
						}
						@Override
						public void onAppChanged(AppInfo appInfo) {
							sysHandler.addDelayAction(new FindSystemAppActionAddOne(
									mContext, mHandler, appSystemListAdapter));
						}
					});
			// Same popup wiring as the app page, but bound to the system page index.
			popupWindow = new BasePopupWindow(mContext, tv_icon);
			popWindowHolder = new PopWindowHolder(popupWindow, PAGE_SYS_APP_INDEX, tv_order);
			ViewUtils.inject(popWindowHolder, popupWindow.getPop().getContentView());
		}

		@OnClick(R.id.tv_order)
		public void pop_onClick(View view) {
			// Unlike the installed-apps page, opening this popup sends no analytics event.
			popupWindow.show(view);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					tv_icon.setBackgroundResource(R.drawable.arrow_1);
				}
			});
		}

		public AppSystemListAdapter getAppListAdapter() {
			return appSystemListAdapter;
		}

		@OnClick(R.id.btn_uninstall) 
		public void uninstall_onClick(View view) {
			// The button tap is logged before the checked items are collected and their sizes
			// summed for the dialog.
			Map<String, String> flurryMap = new HashMap<String, String>();
			flurryMap.put("channel_id", "3003");
			flurryMap.put("current_time", System.currentTimeMillis() + "");
			flurryMap.put("current_date", FormatUtils.formatDateSecond(System
					.currentTimeMillis()));
			FlurryAgent
					.logEvent("preinstalledsoftware_uninstallbutton", flurryMap);
			final List<AppInfo> appList = appSystemListAdapter.getAllCheckedItems();
			long sysAppSize = 0;
			for (AppInfo appInfo : appList) {
				sysAppSize += appInfo.getApkSize();
			}
			DialogUtils sysAppDialog = new DialogUtils(mContext);

			sysAppDialog.init(R.drawable.icon_actionbar, mContext
					.getString(R.string.uninstall_tips), dialogViewHelper
					.getSysUninstallContentView(appList.size(), sysAppSize),
					new DialogUtils.DialogCallBack() {
						@Override
						public void confirm(DialogUtils dialogUtils) {
							Map<String, String> flurryMap = new HashMap<String, String>();
							flurryMap.put("channel_id", "3003");
							flurryMap.put("current_time", System
									.currentTimeMillis() + "");
							flurryMap.put("current_date", FormatUtils
									.formatDateSecond(System.currentTimeMillis()));
							FlurryAgent
									.logEvent("preinstalledsoftware_uninstallpopupconfirmbutton",
											flurryMap);
							// Each selected item is unchecked before the bottom bar is hidden and
							// the actions are built.
							for (AppInfo info : appList) info.setChecked(false);
							ll_bottom.setVisibility(View.GONE);
							final List<UninstallActionBase> actionList = new ArrayList<UninstallActionBase>();
							// One UninstallSystemAppAction per selected app, each with its own
							// analytics event carrying the app's label, package and version.
							for (AppInfo appInfo : appList) {
								actionList.add(new UninstallSystemAppAction(mContext,
										mHandler, appInfo, getAppListAdapter()));
								// Flurry Agent
								Map<String, String> flurryMap2 = new HashMap<String, String>();
								flurryMap2.put("channel_id", "3003");
								flurryMap2.put("current_time", System
										.currentTimeMillis() + "");
								flurryMap2.put("app_name", appInfo.getLabel());
								flurryMap2.put("package_name", appInfo
										.getPkgName());
								flurryMap2.put("version_code", appInfo
										.getVersionCode() + "");
								flurryMap2
										.put("version_name", appInfo.getVersionName());
								flurryMap2.put("current_date", FormatUtils
										.formatDateSecond(System.currentTimeMillis()));
								FlurryAgent.logEvent("preinstalledsoftware_uninstall",
										flurryMap2);
							}
							showProgress(R.string.uninstall_progress, ActionType.SysUninstall,  actionList);
							dialogUtils.close();
						}

						@Override
						public void cancel(DialogUtils dialogUtils) {
							dialogUtils.close();
						}

					});
			sysAppDialog.show();
		}
		
		/**
		 * Same progress dialog as the app page, but passing the system uninstall type.
		 */
		private void showProgress(int title, ActionType type, List<UninstallActionBase> actionList) {
			DialogUtils dialog = new DialogUtils(mContext);
			dialog.init(R.drawable.icon_actionbar, mContext.getString(title),
					dialogViewHelper.getUninstallProgressContentView(dialog, type,
							actionList), new DialogUtils.DialogCallBack() {
						@Override
						public void confirm(DialogUtils dialogUtils) {
						}

						@Override
						public void cancel(DialogUtils dialogUtils) {
							DialogViewHelper.ProgressHandler.stop();
							dialogUtils.close();
						}

					});
			dialog.setConfirmEnabled(false);
			dialog.show();
		}
		
		/**
		 * Null-safe like the app page, and any call hides a visible loading overlay.
		 */
		public void setNullMsgShow(boolean choice){
			if(ll_null_msg!=null){
			if(choice){
				ll_null_msg.setVisibility(View.VISIBLE);
			}else{
				ll_null_msg.setVisibility(View.GONE);
			}
			}
			if(rl_progress!=null){
				if(rl_progress.getVisibility()==View.VISIBLE){
					rl_progress.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * Supplies and refreshes the pinned header. Because the header is inflated with no parent,
		 * explicit layout params give it full width and content height.
		 */
		class onHeaderUpdateListener implements PinnedHeaderExpandableListView.OnHeaderUpdateListener{
			@Override
			public View getPinnedHeader() {
			// Inflated once and reused, so every update writes into the same view.
			if(mHeaderView==null){
		        mHeaderView=(ViewGroup)layoutInflater.inflate(R.layout.group, null);
		        mHeaderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
				return mHeaderView;
			}

			@Override
			public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
				// The headerView argument is not used; the cached header is updated instead, with
				// the arrow showing whether the top group is expanded and the text showing its
				// type and item count.
				SystemType firstVisibleGroup = (SystemType) appSystemListAdapter.getGroup(firstVisibleGroupPos);
		        TextView tvGroup =(TextView)getPinnedHeader().findViewById(R.id.tv_group);
		        ImageView ivArrow=(ImageView) getPinnedHeader().findViewById(R.id.iv_arrow);
		        if(firstVisibleGroup.isExpanded()){
		        	ivArrow.setImageResource(R.drawable.arrow_2);
		        }else{
		        	ivArrow.setImageResource(R.drawable.arrow_1);
		        }
		        tvGroup.setText(firstVisibleGroup.getSystemType() + "(" + firstVisibleGroup.getCount() + "个)");
			}
		}
		
		/**
		 * Sends one analytics event name when group 0 expands and another for any other group.
		 */
		class onGroupExpandListener implements ExpandableListView.OnGroupExpandListener{
			@Override  
		    public void onGroupExpand(int groupPosition) {  
		          
		          Map<String,String> flurryMap=new HashMap<String,String>();
		          flurryMap.put("channel_id", "3003");
		          flurryMap.put("current_time", System.currentTimeMillis()+"");
		  		  flurryMap.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
		          if(groupPosition==0){
		        	  FlurryAgent.logEvent("preinstalledsoftware_preinstalledlist", flurryMap);
		          }else{
		        	  FlurryAgent.logEvent("preinstalledsoftware_corelist", flurryMap);
		          }
		    }  
		}
			
	}
	
	
}
