/*
 * Database entity for one version of a package, extending CoreApp with version name and code,
 * uninstall advice, a risk label, auto-boot advice and a system-app marker. The package receiver
 * looks up rows here by pkgName to find leftover files after an uninstall. Equality needs the same
 * class, id, package name and version code.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * After the table is created a unique index on (pkgName, versionCode) is added, so the table can
 * hold only one row for each version of a package.
 */
@Table(name = "PkgInfo",execAfterTableCreated = "CREATE UNIQUE INDEX index_pkg_name_vsn ON PkgInfo(pkgName,versionCode)")
public class PkgInfo extends CoreApp{

	@Column(column = "versionName" )
    private String versionName;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	@Column(column = "versionCode" )
	private int versionCode;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	@Column(column = "suggestUninstall")
	private int suggestUninstall;

	/**
	 * Returns the stored int as is.
	 */
	public int isSuggestUninstall() {
		return suggestUninstall;
	}

	@Column(column = "riskLabel")
	private int riskLabel;

	public int getRiskLabel() {
		return riskLabel;
	}

	public void setRiskLabel(int riskLabel) {
		this.riskLabel = riskLabel;
	}

	public void setSuggestUninstall(int suggestUninstall) {
		this.suggestUninstall = suggestUninstall;
	}

	@Column(column = "suggestDisableAutoBoot")
	private boolean suggestDisableAutoBoot;

	public boolean isSuggestDisableAutoBoot() {
		return suggestDisableAutoBoot;
	}

	public void setSuggestDisableAutoBoot(boolean suggestDisableAutoBoot) {
		this.suggestDisableAutoBoot = suggestDisableAutoBoot;
	}

	@Column(column = "systemApp")
	private int systemApp;

	public int getSystemApp() {
		return systemApp;
	}

	public void setSystemApp(int systemApp) {
		this.systemApp = systemApp;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// super.equals is CoreApp.equals, which already compares id and pkgName; versionCode is
		// checked next.
		if (!super.equals(o)) return false;

		PkgInfo pkgInfo = (PkgInfo) o;

		if (versionCode != pkgInfo.versionCode) return false;
		if (pkgName != null ? !pkgName.equals(pkgInfo.pkgName) : pkgInfo.pkgName != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Starts from CoreApp's hash of id and pkgName, then mixes in pkgName again and
		// versionCode with the same multiplier.
		int result = super.hashCode();
		result = 31 * result + (pkgName != null ? pkgName.hashCode() : 0);
		result = 31 * result + versionCode;
		return result;
	}
}
