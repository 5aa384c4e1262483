/*
 * Orders apps by risk and uninstall advice from their server package info. It recomputes each
 * app's defaultOrder on every comparison, and smaller values sort first.
 */
package com.mo8.andashi.model.sort;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.PkgInfo;

import java.util.Comparator;

/**
 * 缺省排序的实现
 */
public class DefaultComparator implements Comparator<AppInfo> {

	@Override
	public int compare(AppInfo lhs, AppInfo rhs) {
		updateDefaultOrder(lhs);
		updateDefaultOrder(rhs);
		// The widest gap, +7 days against -7 days, is 1,209,600,000 ms and fits in an int, so the
		// cast keeps the sign.
		return (int) (lhs.defaultOrder - rhs.defaultOrder);
	}

	/**
	 * 缺省排序及服务器的排序
	 */
	private void updateDefaultOrder(AppInfo item) {
		PkgInfo pkg = item.getPkgInfo();
		// The same base for every app, so apps of one tier compare equal.
		item.defaultOrder = 0;
		if (pkg != null) {
			// Whole days in milliseconds: risk 2 gives -604,800,000, risk 1 -432,000,000,
			// suggest-uninstall 1 -259,200,000 and suggest-uninstall 2 +604,800,000.
			if (pkg.getRiskLabel() == 2) {
				item.defaultOrder -= 7 * 24 * 3600 * 1000;
			} else if(pkg.getRiskLabel() == 1) {
				item.defaultOrder -= 5 * 24 * 3600 * 1000;
			} else if (pkg.isSuggestUninstall() == 1 ){
				item.defaultOrder -= 3 * 24 * 3600 * 1000;
			} else if (pkg.isSuggestUninstall() == 2 ){
				item.defaultOrder += 7 * 24 * 3600 * 1000;
			}
		}
	}

}
