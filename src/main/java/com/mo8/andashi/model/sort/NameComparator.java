/*
 * Orders apps by label using one Collator for the China locale. Labels compare by that locale's
 * collation rules rather than by raw character codes.
 */
package com.mo8.andashi.model.sort;

import com.mo8.andashi.model.AppInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 *
 *  按照名称排序
 */
public class NameComparator implements Comparator<AppInfo> {
	/**
	 * Labels in Chinese collation order, so Chinese names sort by their reading.
	 */
	private final Collator collator = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(AppInfo lhs, AppInfo rhs) {
		return collator.compare(lhs.getLabel(), rhs.getLabel());
	}
}
