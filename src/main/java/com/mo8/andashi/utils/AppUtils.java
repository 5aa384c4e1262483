/*
 * Static helpers over PackageManager and the app database. Installed PackageInfo objects are
 * cached by package name and rebuilt when the cache is empty or marked dirty; add and remove calls
 * patch it in between. loadAppInfo builds AppInfo objects from PackageManager plus database rows
 * (package record, this month's mobile traffic, ad flag) and caches them. Install and force-stop
 * helpers hand shell commands with quoted arguments to ShellUtils. The remaining methods answer
 * one-off questions: disabled system apps, enabled state, platform signature, home launchers and
 * APK validity.
 */
package com.mo8.andashi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.AdBlock;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.Traffic;
import com.mo8.appremove.DbHelper;
import com.mo8.stat.AnLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AppUtils {

    /**
     * Package names of this app family; loadAppInfo returns null for these names.
     */
    public final static HashSet<String> selfAppSet = new HashSet<String>(2);
    static {
        selfAppSet.add("com.mo8.appremove");
        selfAppSet.add("com.mo8.andashi");
    }

    /**
     * Setting this true makes the next getAllPackageInfo call rebuild the map from PackageManager.
     */
    public static boolean PackageInfoListDirty = true;
    private final static ConcurrentHashMap<String, PackageInfo> packageInfoMap = new ConcurrentHashMap<String, PackageInfo>(200);
    /**
     * AppInfo cache. Keys are package names from loadAppInfo, but file paths from
     * loadAppInfoFromApk.
     */
    private final static Hashtable<String, AppInfo> cache = new Hashtable<String, AppInfo>(200);
    
    public static synchronized Collection<PackageInfo> getAllPackageInfo(Context context) {
        try {
            // If getInstalledPackages throws, the map stays cleared and the flag stays true, so
            // the next call tries again.
            if (packageInfoMap.size() == 0 || PackageInfoListDirty) {
            	packageInfoMap.clear();
            	List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo p : packageInfoList) {
                	packageInfoMap.put(p.packageName, p);
                }
                PackageInfoListDirty = false;
            }
        } catch (Throwable err) {
        	
        }
        // The values view reflects the live map, so later add, remove or rebuild calls show
        // through in a collection already returned.
        return packageInfoMap.values();
    }
    
    public static synchronized List<PackageInfo> getSystemDisableList(Context context) {
    	PackageManager pm = context.getPackageManager();
    	List<PackageInfo> packages = pm.getInstalledPackages(0);
    	List<PackageInfo> list = new ArrayList<PackageInfo> ();
    	
        for(PackageInfo packageInfo: packages) {
            // FLAG_SYSTEM is a single bit, so the AND is either zero or the flag itself.
            // Non-system packages and entries with no applicationInfo are skipped.
            if(packageInfo.applicationInfo == null || ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <=0 )) {
        		continue;
        	}
            
            // Only packages disabled by the user (state 3) are listed, not those in the plain
            // disabled state (2).
            if (pm.getApplicationEnabledSetting(packageInfo.packageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            	list.add(packageInfo);
            }
        }
        
        return list;
    }

    /**
     * These add and remove single entries without clearing the dirty flag, so a pending rebuild
     * still happens.
     */
    public static void addPackageInfoCache(PackageInfo packageInfo) {
    	packageInfoMap.put(packageInfo.packageName, packageInfo);
    }
    
    public static void removePackageInfoCache(String pkgName) {
    	packageInfoMap.remove(pkgName);
    }

    public static AppInfo loadAppInfo(Context context, String pkgName) {
        AppInfo apkInfo = null;
        if (selfAppSet.contains(pkgName)) {
            return null;
        }
        
        // A hit returns the stored object itself, so it carries whatever traffic and ad data it
        // had when it was first cached.
        if (cache.containsKey(pkgName)) {
        	apkInfo = cache.get(pkgName);
        	return apkInfo;
        }

        apkInfo = new AppInfo();
        apkInfo.setPkgName(pkgName);
        // The label starts as the package name, so an app PackageManager cannot find still gets a
        // usable label.
        apkInfo.setLabel(pkgName);
        try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
	        if (packageInfo != null && packageInfo.applicationInfo != null) {
	        	ApplicationInfo applicationInfo = packageInfo.applicationInfo;
	            apkInfo.setFirstInstallTime(packageInfo.firstInstallTime);
	            apkInfo.setApkPath(applicationInfo.sourceDir);
	            apkInfo.setDataPath(applicationInfo.dataDir);
	            apkInfo.setLibPath(applicationInfo.nativeLibraryDir);
	            apkInfo.setVersionName(packageInfo.versionName);
	            apkInfo.setVersionCode(packageInfo.versionCode);
	            CharSequence label = packageInfo.applicationInfo.loadLabel(pm);
	            apkInfo.setLabel(label == null ? "" : label.toString());
	        }
        } catch (Throwable err) {
        	
        }

        // The database step runs even when the PackageManager lookup failed. The result is cached
        // only if every query here succeeds; otherwise it is returned without being cached.
        try {
	        DbUtils du = DbHelper.getDbUtils(context);
			PkgInfo pkg = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", pkgName));
			
			if (pkg != null) {
				apkInfo.setPkgInfo(pkg);
			}
			// Calendar.MONTH counts from zero, so March gives 2. Only Traffic rows stored with
			// that same value match.
			int monthOfYear = Calendar.getInstance().get(Calendar.MONTH);
			Traffic traffic = du.findFirst(Selector.from(Traffic.class).where("pkgName","=",pkgName)
					.and("monthOfYear","=",monthOfYear));
			
			if(traffic!=null){
				// Received plus sent mobile bytes, for example 1,000 + 500 = 1,500.
				apkInfo.setTotalMobileBytes(traffic.getRxMobileBytes()+traffic.getTxMobileBytes());
			}
			
			AdBlock adBlock = du.findFirst(Selector.from(AdBlock.class).where("pkgName", "=", pkgName));
			if(adBlock!=null){
				
				AnLog.e(AppUtils.class, adBlock.getAds()+" "+pkgName);
				apkInfo.setHaveAd(true);
			}else{
				apkInfo.setHaveAd(false);
			}
			
			cache.put(pkgName, apkInfo);
        } catch (Throwable err) {
        
        }
        

        return apkInfo;
    }
    
    public static String getSelfPath(Context context) {
        
        PackageManager packageManager = context.getPackageManager();
        // Checks only the top level of /system/app. It returns the first .apk whose package name
        // matches, ignoring case, or null if none does.
        File file = new File("/system/app");
        if (file.exists()) {
        	File[] files = file.listFiles();
        	
        	for (int i = 0; i < files.length; i++) {
        		File f = files[i];
        		if (f.getPath().endsWith(".apk")) {
        			try {
        				PackageInfo packageInfo = packageManager.getPackageArchiveInfo( f.getPath(), PackageManager.GET_ACTIVITIES);
        				if ( packageInfo != null && packageInfo.packageName.equalsIgnoreCase("com.mo8.appremove") ) 
        					return f.getPath();
        			} catch ( Throwable err) {
        				err.printStackTrace();
        			}
        		}
        	}
        }
        return null;
        
    }

    /**
     * Checks only the AppInfo cache, so it is true for names passed through loadAppInfo, and also
     * for APK paths cached by loadAppInfoFromApk.
     */
    public static boolean isPkgInstalled(String pkgName) {
        return cache.containsKey(pkgName);
    }
    
    public static boolean isPkgInstalled(Context context, String pkgName) {
    	PackageManager packageManager = context.getPackageManager();
    	boolean installed = false;

    	try {
    		PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
    		if ( packageInfo != null ) {
    			installed = true;
    		} else {
    			installed = false;
    		}
    	} catch(PackageManager.NameNotFoundException e) {
    		installed = false;
    	}
		
    	return installed;
    }

    /**
     * Wraps the argument in single quotes and turns each embedded quote into close, escaped quote,
     * reopen. For example, a'b becomes 'a'\''b', and null becomes 'null'.
     */
    private static String shellQuote(String arg) {
    	return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    public static void forceStopPackage(String pkgName) {
    	ShellUtils.runCmdWithoutResult("andashi_service force-stop " + shellQuote(pkgName));
    }

    public static void forceInstallAndashi(String path) {
    	// The steps are joined with &&, so the install runs only if the force-stop succeeds, and
    	// the service start only if the install succeeds. The -r flag replaces the installed app
    	// and keeps its data.
    	ShellUtils.runCmdWithoutResult("andashi_service force-stop com.mo8.andashi" + " && pm install -r " + shellQuote(path) + " && am startservice -n com.mo8.andashi/com.mo8.andashi.service.Mo8MemoryService");
    }
    
    public static void forceInstall(String path, String pkgName) {
    	ShellUtils.runCmdWithoutResult("andashi_service force-stop " + shellQuote(pkgName) + " && pm install -r " + shellQuote(path));
    }
    
    public static void install(String path) {
    	ShellUtils.runCmdWithoutResult("pm install -r " + shellQuote(path));
    }
    
    public static boolean isEnabledPackage(Context context, String pkgName) {
    	boolean enable = false;
    	
        try {
            PackageManager pm = context.getPackageManager();
            
            // 0: default; 1: enabled; 2: disabled; 3: disabled by user
            int retEnable = pm.getApplicationEnabledSetting(pkgName);
            // Only the default (0) and enabled (1) states count as enabled. An unknown package
            // makes the call throw, which leaves the result false.
            if (retEnable < PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            	enable = true;
            }
        } catch(Throwable err){
        
        }

    	return enable;
    }

    public static boolean isThisASystemPackage(PackageManager mPm, String packageName) {
        boolean ret = false;
        
    	PackageInfo mPackageInfo = null;
        try {
        	mPackageInfo = mPm.getPackageInfo(packageName,
        		      PackageManager.GET_UNINSTALLED_PACKAGES |
        		      PackageManager.GET_DISABLED_COMPONENTS | 
        		      PackageManager.GET_SIGNATURES
        		      );
        } catch ( Exception  err ) {
        	
        }

        try {
        	PackageInfo sys = mPm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            // A package counts as a system package when its first signature equals that of the
            // "android" platform package. A failed lookup leaves mPackageInfo null, so the result
            // is false.
            if (mPackageInfo != null && mPackageInfo.signatures != null && sys.signatures[0].equals(mPackageInfo.signatures[0])) {
                ret = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        	
        }
        
        return ret;
    }
    
    public static boolean isValidApk(Context context, String apkFile) {
    	try {
	    	PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile, PackageManager.GET_ACTIVITIES);
			if ( packageInfo != null ) {
				return true;
			} 
			return false;
    	} catch (Throwable err) {
    		return false;
    	}
    }
    
    private static HashSet<String> launchers = null;

	public static boolean isLauncher(PackageManager pm, String pkgName) {
		// The set of home-screen packages is built once, on the first call, and reused after that.
		// If the query throws, the set stays empty and is not built again.
		if (launchers == null) {
			launchers = new HashSet<String>();
			try {
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
	
				final List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo ri : resolveInfo) {
					launchers.add(ri.activityInfo.packageName);
				}
			} catch (Throwable e) {

			}

		}
		return launchers.contains(pkgName);
	}
    

    public static AppInfo loadAppInfoFromApk(Context context, String apkFile) {
        AppInfo apkInfo = null;

        try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile, PackageManager.GET_ACTIVITIES);
	        if (packageInfo != null) {
	            apkInfo = new AppInfo();
	            ApplicationInfo appInfo = packageInfo.applicationInfo;
	            if (appInfo == null) {
	                return null;
	            }
	            appInfo.sourceDir = apkFile;
	            appInfo.publicSourceDir = apkFile;
	
	            apkInfo.setLabel(packageInfo.packageName);
	            apkInfo.setPkgName(packageInfo.packageName);
	            apkInfo.setVersionName(packageInfo.versionName);
	            apkInfo.setVersionCode(packageInfo.versionCode);
	            CharSequence label = pm.getApplicationLabel(appInfo);
	            apkInfo.setLabel(label == null ? "" : label.toString());
	        }
	        
	        // If the archive cannot be parsed, apkInfo is null here. Hashtable rejects a null
	        // value by throwing, and the catch then returns null.
	        cache.put(apkFile, apkInfo);
        } catch (Throwable err) {
        	apkInfo = null;
        }
        
        return apkInfo;
    }
}
