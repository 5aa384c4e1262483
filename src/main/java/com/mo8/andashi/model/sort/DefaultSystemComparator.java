/*
 * Uses the same tiers as the default order plus one more: an app whose package info has systemApp
 * 0 sorts one day ahead of untagged apps and behind the suggest-uninstall-1 tier.
 */
package com.mo8.andashi.model.sort;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.PkgInfo;

import java.util.Comparator;

/**
 * 缺省排序的实现
 */
public class DefaultSystemComparator implements Comparator<AppInfo> {

	@Override
	public int compare(AppInfo lhs, AppInfo rhs) {
		updateDefaultOrder(lhs);
		updateDefaultOrder(rhs);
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
            if (pkg.getRiskLabel() == 2) {
                item.defaultOrder -= 7 * 24 * 3600 * 1000;
            } else if(pkg.getRiskLabel() == 1) {
                item.defaultOrder -= 5 * 24 * 3600 * 1000;
            } else if (pkg.isSuggestUninstall() == 1 ){
                item.defaultOrder -= 3 * 24 * 3600 * 1000;
            } else if (pkg.isSuggestUninstall() == 2 ){
                item.defaultOrder += 7 * 24 * 3600 * 1000;
            } else if (pkg.getSystemApp() == 0){
				item.defaultOrder -= 1 * 24 * 3600 * 1000;
			}
        }
	}

}
