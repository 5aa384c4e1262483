/*
 * Holds one installed or listed app for display: its identity and version, server package info,
 * traffic and battery figures, UI flags for checked and expanded rows, and on-disk paths. Setting
 * the APK path also fills in the APK size and any existing odex or dalvik-cache file. Equality and
 * hashing use only the package name, so list lookups and hash sets treat two entries of one
 * package as the same app.
 */
package com.mo8.andashi.model;

import android.text.TextUtils;

import com.mo8.andashi.rest.entites.PkgInfo;

import java.io.File;

public class AppInfo {

	private boolean isNotShow;
	private String appID;// 应用id
	private String label;// 名称
	private String pkgName;// 包名
	private String versionName;// 版本名称
	private String search; //备注
	private int versionCode;// 版本号
	private String appSize;// 应用大小，展示用
	private String brief;// 应用描述
	private long apkSize;// apk 文件大小
	private String iconURL;
	private String downloadURL;
	private boolean canUpdate;
	private long downloadCount;
	private boolean isCoreApp;
	private long totalMobileBytes;//占用手机流量
    private double batteryTotal;//耗电量
	private long firstInstallTime;
	private PkgInfo pkgInfo;// 包信息
	private boolean checked;// 是否被选中
	private boolean expanded;// 是否展开

	/**
	 * apk路径
	 */
	private String apkPath;
	/**
	 * dex路径
	 */
	private String dexPath;

	/**
	 * dalvikCachePath路径
	 */
	private String dalvikCachePath;

	/**
	 * 数据路径
	 */
	private String dataPath;

	/**
	 * lib路径
	 */
	private String libPath;
	
	private boolean haveAd;
	
	/**
	 * Starts as the creation time in milliseconds. The sort comparators overwrite it with a tier
	 * offset each time they compare, so its value depends on the last sort.
	 */
	public long defaultOrder = System.currentTimeMillis();

	public boolean isNotShow() {
		return isNotShow;
	}

	public void setNotShow(boolean isNotShow) {
		this.isNotShow = isNotShow;
	}
	
	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public PkgInfo getPkgInfo() {
		return pkgInfo;
	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

	public String getLabel() {
		// Never returns null: an unset label reads as an empty string.
		return null == label ? "":label;
	}

	public void setLabel(String label) {
		// A null argument is ignored and the old label is kept. Otherwise leading and trailing
		// whitespace is stripped, so "  Maps " is stored as "Maps".
		if (label != null )
			this.label = label.replaceAll("(^\\s{1,})|(\\s{1,}$)","");
	}
	
	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;

	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean isChecked) {
		this.checked = isChecked;
	}

	

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
		if (!TextUtils.isEmpty(apkPath)) {
			// File.length() gives 0 when the file does not exist, so a missing APK sets the size
			// to 0.
			apkSize = new File(apkPath).length();
			// Every ".apk" becomes ".odex" and every ".hk" is removed, so /system/app/Foo.apk
			// gives /system/app/Foo.odex. dexPath is set only if that file exists; otherwise it
			// keeps its earlier value.
			String filePath = apkPath.replace(".apk", ".odex");
			filePath = filePath.replace(".hk", "");
			if (new File(filePath).exists()) {
				dexPath = filePath;
			}

			File apkFile = new File(apkPath);
			if (apkPath.startsWith("/system/app/")) {
				filePath = "/data/dalvik-cache/system@app@" + apkFile.getName() + "@classes.dex";
				if(new File(filePath).exists()) {
					dalvikCachePath = filePath;
				}
			} else {
				filePath = "/data/dalvik-cache/data@app@" + apkFile.getName() + "@classes.dex";
				if(new File(filePath).exists()) {
					dalvikCachePath = filePath;
				}
			}
		}
	}

	public void setApkSize(long apkSize) {
		this.apkSize = apkSize;
	}

	public long getApkSize() {
		return apkSize;
	}

	public String getDexPath() {
		return dexPath;
	}

	public String getDalvikCachePath() {
		return dalvikCachePath;
	}

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public String getLibPath() {
		return libPath;
	}

	public void setLibPath(String libPath) {
		this.libPath = libPath;
	}

	public long getFirstInstallTime() {
		return firstInstallTime;
	}

	public void setFirstInstallTime(long firstInstallTime) {
		this.firstInstallTime = firstInstallTime;
	}
	
	public boolean isCanUpdate() {
		return canUpdate;
	}

	public void setCanUpdate(boolean canUpdate) {
		this.canUpdate = canUpdate;
	}

	public void setDownloadCount(long downloadCount) {
		this.downloadCount = downloadCount;
	}

	public long getDownloadCount() {
		return downloadCount;
	}

	public long getTotalMobileBytes() {
		return totalMobileBytes;
	}

	public void setTotalMobileBytes(long totalMobileBytes) {
		this.totalMobileBytes = totalMobileBytes;
	}

	public boolean isCoreApp() {
		return isCoreApp;
	}

	public void setCoreApp(boolean isCoreApp) {
		this.isCoreApp = isCoreApp;
	}

    public double getBatteryTotal() {
        return batteryTotal;
    }

    public void setBatteryTotal(double batteryTotal) {
        this.batteryTotal = batteryTotal;
    }

	public boolean isHaveAd() {
		return haveAd;
	}

	public void setHaveAd(boolean haveAd) {
		this.haveAd = haveAd;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		AppInfo appInfo = (AppInfo) o;
		// Only the package name is compared, so entries of one package with different versions or
		// labels are equal.
		return pkgName.equals(appInfo.pkgName);

	}

	@Override
	public int hashCode() {
		return pkgName.hashCode();
	}

	@Override
	public String toString() {
		// Reads the field directly, so an unset label prints as null rather than as empty.
		return label + ',' + versionCode;
	}
}
