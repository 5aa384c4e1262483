/*
 * Static helpers that read core-app package names from the xUtils database and rebuild a map from
 * package name to battery share using BatteryInfo.
 */
package com.mo8.andashi.utils;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.battery.BatteryInfo;
import com.mo8.appremove.battery.BatterySipper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ObtainListUtils {
	
	/**
	 * Maps a package name to its getPercentOfTotal value; each getBatteryMap call replaces it with
	 * a new map.
	 */
	public static HashMap<String, Double> batteryMap = new HashMap<String, Double>();
	
	/**
	 * 获取核心apk包名集合
	 * @param pContext
	 * @return HashSet
	 */
	public static HashSet<String> getCoreAppList(Context pContext){
		// Collects each CoreApp row's package name and adds "android" only when findAll returned a
		// list. A DbException can come only from findAll, so it yields an empty set.
		HashSet<String> coreApp = new HashSet<String>();
		DbUtils du = DbHelper.getDbUtils(pContext);
		try {
			List<CoreApp> cs = du.findAll(CoreApp.class);
			if(cs != null){
				for(CoreApp c : cs){
					coreApp.add(c.getPkgName());
				}
				coreApp.add("android");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return coreApp;
	}
	
	public static void getBatteryMap(Context pContext){
		BatteryInfo info = new BatteryInfo(pContext);
		List<BatterySipper> mList = info.getBatteryStats();
		if(batteryMap == null){
			batteryMap = new HashMap<String, Double>();
		}else{
			batteryMap.clear();
		}
		// Anyone still holding the earlier reference keeps the cleared old map, not this new one.
		batteryMap = new HashMap<String, Double>();
		if(info.testType==1){
			// When two sippers share a package name, the later one's share overwrites the earlier.
			for(BatterySipper batterySipper : mList){
				batteryMap.put(batterySipper.getDefaultPackageName(), batterySipper.getPercentOfTotal());
			}
		}else{
			for(BatterySipper batterySipper : mList){
				batteryMap.put(batterySipper.getDefaultPackageName(), batterySipper.getPercentOfTotal());
			}
		}
	} 
	
}
