/*
 * Supplies RankingAdapter with each battery user's package, label, percent text and bar length.
 * The list is re-sorted every time the data is said to change.
 */
package com.mo8.appremove;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mo8.appremove.battery.BatterySipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Battery ranking rows, largest percent first: the percent of the battery used, and a bar sized
 * against the largest percent.
 */
public class BatteryRankingAdapter extends RankingAdapter<BatterySipper> {
	private final PackageManager pm;

	public BatteryRankingAdapter(Context context, ArrayList<BatterySipper> list) {
		super(context, list);
		pm = context.getPackageManager();
	}

	/** Ranks the list by percent, largest first, before the rows are drawn again. */
	@Override
	public void notifyDataSetChanged() {
		// Sorting in place here is what makes list.get(0) the largest entry for bar.
		Collections.sort(list, new Comparator<BatterySipper>() {
			@Override
			public int compare(BatterySipper lhs, BatterySipper rhs) {
				return Double.compare(rhs.getPercentOfTotal(), lhs.getPercentOfTotal());
			}
		});
		super.notifyDataSetChanged();
	}

	@Override
	String pkgName(BatterySipper sipper) {
		return sipper.getDefaultPackageName();
	}

	/** The app's label, or the package name when it is not installed. */
	@Override
	CharSequence label(BatterySipper sipper) {
		try {
			return pm.getApplicationInfo(sipper.getDefaultPackageName(), 0).loadLabel(pm);
		} catch (PackageManager.NameNotFoundException e) {
			return sipper.getDefaultPackageName();
		}
	}

	@Override
	String figure(BatterySipper sipper) {
		// Shows one decimal place, so 12.34 appears as "12.3%".
		return String.format("%.1f%%", sipper.getPercentOfTotal());
	}

	@Override
	int bar(BatterySipper sipper) {
		double max = list.get(0).getPercentOfTotal();
		// The top entry gets 100 and the rest scale to it: with 40 at the top, 10 gives 25. A top
		// value of 0 gives every bar 0.
		return max > 0 ? (int) (sipper.getPercentOfTotal() * 100 / max) : 0;
	}
}
