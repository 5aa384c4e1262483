/*
 * Database entity holding a label, a unique package name, version name and code, an uninstall
 * time, a file path, an APK size and a deletion description. The package receiver deletes the row
 * for a package after running "pm enable" on it successfully when that package is added. Equality
 * and hashCode come from EntityBase, so only the id decides them.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Unique;

import java.util.Date;

/**
 * 系统应用卸载记录
 */
@Table(name = "SysAppUninstall")
public class SysAppUninstall extends EntityBase{

	/** 标签 */
	@Column(column = "label")
	private String label;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** 包名 */
	@Column(column = "pkgName")
	@Unique
	private String pkgName;

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	/** 版本名称 */
	@Column(column = "versionName" )
	private String versionName;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/** 版本号 */
	@Column(column = "versionCode" )
	private int versionCode;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/** 卸载时间 */
	@Column(column = "uninstallTime")
	private Date uninstallTime;

	public Date getUninstallTime() {
		return uninstallTime;
	}

	public void setUninstallTime(Date uninstallTime) {
		this.uninstallTime = uninstallTime;
	}

	/** 文件路径 */
	@Column(column = "filePath")
	private String filePath;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/** 文件大小 */
	@Column(column = "apkSize")
	private long apkSize;

	public long getApkSize() {
		return apkSize;
	}

	public void setApkSize(long apkSize) {
		this.apkSize = apkSize;
	}

	/**
	 * Uses the same column name as CoreApp's deletion description, though this class does not
	 * extend CoreApp.
	 */
	@Column(column = "deleteDescription")
	private String deleteDescription;

	public String getDeleteDescription() {
		return deleteDescription;
	}

	public void setDeleteDescription(String deleteDescription) {
		this.deleteDescription = deleteDescription;
	}
}
