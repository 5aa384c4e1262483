/*
 * A database row in table AdBlock that pairs a package name with the ad platforms detected in it.
 * xUtils maps each annotated field to the named column.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 应用内检测到的广告平台
 */
@Table(name = "AdBlock")
public class AdBlock extends EntityBase {

	/** 包名 */
	@Column(column = "pkgName")
	private String pkgName;

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	/** 广告平台名称 */
	@Column(column = "ads")
	private String ads;

	public String getAds() {
		return ads;
	}

	public void setAds(String ads) {
		this.ads = ads;
	}
}
