/*
 * Downloads a JSON array of store apps, turns each element into an AppInfo and passes new ones to
 * the UI through handler messages. The shared Cache id set is used to skip entries already sent.
 * preAction can empty that set and the adapter so a load starts fresh. An installed package whose
 * store version code is not higher than the installed one is dropped from the normal listing, but
 * with a search source (from) it is kept and marked not-shown. HTTP, I/O and JSON failures each
 * send a different status value with MSG_REFRESH_PAGE_APP_STORE.
 */
package com.mo8.appremove.actions;

import android.content.Context;
import android.os.Handler;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.view.MemoryLinearLayout;
import com.mo8.appremove.AppStoreListAdapter;
import com.mo8.appremove.Cache;
import com.mo8.appremove.SamplePagerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON app list from appStoreUrl and posts each entry not seen before to the handler.
 */
public class ShowAppStoreAction extends FindActionBase {
	private Context mContext;
	private Handler mHandler;
	protected AppStoreListAdapter adapter;
	private String appStoreUrl;
	/**
	 * When true, preAction clears Cache.appIdSet and the adapter, so ids listed before can be sent
	 * again.
	 */
	private boolean isClearOldData;
	/**
	 * A non-null value sends results as search messages and stops installed apps from being
	 * filtered out.
	 */
	private String from;
	HttpUtils httpUtils = new HttpUtils();

	public ShowAppStoreAction(Context context, Handler handler,
			AppStoreListAdapter adapter, String urlstr,
			boolean isClearOldData, String from) {
		this.mContext = context;
		this.mHandler = handler;
		this.adapter = adapter;
		this.appStoreUrl = urlstr;
		this.isClearOldData = isClearOldData;
		this.from = from;
	}

	@Override
	public void preAction() {
		if (isClearOldData) {
			Cache.appIdSet.clear();
			super.preAction();
			adapter.clearAllItem();
		}
	}

	/**
	 * Left empty because every result is delivered by handler messages sent from doBackground.
	 */
	@Override
	public void doAction() {
	}

	// 联网获取数据
	@Override
	public void doBackground() {
		long begin = System.currentTimeMillis();

		// Collects the entries found while MemoryLinearLayout.isSetting is true; they are sent
		// after the parse loop instead of at once.
		List<AppInfo> listWait = new ArrayList<AppInfo>();
		try {
			ResponseStream response = httpUtils.sendSync(HttpRequest.HttpMethod.GET,
					appStoreUrl);
			String rString = response.readString();
			JSONArray pJsonArray = new JSONArray(rString);
			for (int i = 0; i < pJsonArray.length(); i++) {
				JSONObject jobj = pJsonArray.getJSONObject(i);
				// 封装对象
				AppInfo appInfo = new AppInfo();
				String appid = jobj.getString("id");
				appInfo.setAppID(appid);
				appInfo.setIconURL(jobj.getString("icon"));
				appInfo.setDownloadURL(jobj.getString("dl"));
				appInfo.setAppSize(jobj.getString("size"));
				appInfo.setDownloadCount(jobj.getLong("dcount"));
				// Optional keys get defaults: pkg_name becomes the string "null", the version name
				// becomes a fixed label, and the version code becomes -1. Required keys read with
				// getString or getLong throw JSONException when missing, which ends the whole
				// parse.
				if (jobj.has("pkg_name")) {
					appInfo.setPkgName(jobj.getString("pkg_name"));
				} else {
					appInfo.setPkgName("null");
				}
				appInfo.setBrief(jobj.getString("brief"));
				appInfo.setLabel(jobj.getString("app_name"));

				if (jobj.has("version")) {
					appInfo.setVersionName(jobj.getString("version"));
				} else {
					appInfo.setVersionName("最新");
				}

				if (jobj.has("version_code")) {
					appInfo.setVersionCode(jobj.getInt("version_code"));
				} else {
					appInfo.setVersionCode(-1);
				}
				
				String pkgName = appInfo.getPkgName();
				int versionCode = appInfo.getVersionCode();

				if (pkgName != "null" && AppUtils.isPkgInstalled(pkgName)) {
					AppInfo installedInfo = AppUtils.loadAppInfo(
							mContext, pkgName);
					int installedVersionCode = installedInfo.getVersionCode();
					// For example, a store version_code of 12 against an installed 10 marks the
					// app updatable, while 10 against 10 marks it not-shown. A default of -1 never
					// exceeds an installed code.
					if (versionCode > installedVersionCode) {
						appInfo.setCanUpdate(true);
					} else {
						appInfo.setNotShow(true);
						// 有from时不过滤
						if (from == null) {
							continue;
						}
					}
				}
				
				if (from != null) {
					appInfo.setSearch(from);
					if (mHandler != null && appInfo != null
							&& !Cache.appIdSet.contains(appid)) {
						mHandler.sendMessage(ActionMessage.obtain(
								SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE_SEARCH,
								appInfo));
					}
				} else {
					if (mHandler != null && appInfo != null
							&& !Cache.appIdSet.contains(appid)) {
						if(MemoryLinearLayout.isSetting){
							listWait.add(appInfo);
						}else{
							mHandler.sendMessage(ActionMessage.obtain(
									SamplePagerAdapter.PAGE_APP_STORE_INDEX,
									appInfo));
						}
					}
				}
				// Ids are recorded only for entries that reach this point; installed apps skipped
				// by continue are not added. pkgIdMap keeps the last id seen for each package.
				Cache.appIdSet.add(appid);
				Cache.pkgIdMap.put(pkgName, appid);
			}
			
			// Queued entries are held while isSetting is true and isSendTime(begin) allows, and
			// are flushed afterwards.
			while(MemoryLinearLayout.isSetting && isSendTime(begin)){
			}
			
			for (AppInfo appInfo : listWait) {
				mHandler.sendMessage(ActionMessage.obtain(
						SamplePagerAdapter.PAGE_APP_STORE_INDEX,
						appInfo));
			}
		} catch (HttpException e) {
			e.printStackTrace();
			if (mHandler != null) {
				mHandler.sendMessage(ActionMessage.obtain(
						SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE, 2));
			}
		} catch (IOException e) {
			if (mHandler != null) {
				mHandler.sendMessage(ActionMessage.obtain(
						SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE, 3));
			}
		} catch (JSONException e) {
			// A parse failure sends 4 for a search and 1 for the normal listing; HTTP errors send
			// 2 and I/O errors send 3.
			if (from != null) {
				if (mHandler != null) {
					mHandler.sendMessage(ActionMessage.obtain(
							SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE, 4));
				}
			} else {
				if (mHandler != null) {
					mHandler.sendMessage(ActionMessage.obtain(
							SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE, 1));
				}
			}
		}

	}

}
