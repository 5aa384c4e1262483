/*
 * Fills ranking rows with each app's mobile bytes for the month and a bar scaled against the total
 * passed to setTotal. RankingAdapter draws the rows and calls figure and bar for each one.
 */
package com.mo8.appremove;

import android.content.Context;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.FormatUtils;

import java.util.ArrayList;

/**
 * Mobile traffic ranking rows: the mobile bytes this month, and a bar sized against the total given
 * by setTotal (the largest app's bytes).
 */
public class MobileTrafficAdapter extends RankingAdapter<AppInfo> {
	private long total;

	public MobileTrafficAdapter(Context context, ArrayList<AppInfo> list) {
		super(context, list);
	}

	public void setTotal(long total) {
		this.total = total;
	}

	@Override
	String pkgName(AppInfo appInfo) {
		return appInfo.getPkgName();
	}

	@Override
	CharSequence label(AppInfo appInfo) {
		return appInfo.getLabel();
	}

	@Override
	String figure(AppInfo appInfo) {
		return FormatUtils.formatFileSize(appInfo.getTotalMobileBytes());
	}

	@Override
	int bar(AppInfo appInfo) {
		// The percent is computed in long before the cast, so 30 MB of 120 MB gives 25. While
		// total is unset (0), every bar stays empty and no division by zero happens.
		return total > 0 ? (int) (appInfo.getTotalMobileBytes() * 100 / total) : 0;
	}
}
