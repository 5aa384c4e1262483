/*
 * Value object built by BatteryInfo. Only the package name and the percent have getters; the mAh
 * is seen only through toString.
 */
package com.mo8.appremove.battery;

/**
 * One package's share of the battery use since the last charge.
 */
public class BatterySipper {

	private String defaultPackageName;
	private double powerMah;
	private double percentOfTotal;

	public BatterySipper(String defaultPackageName, double powerMah, double percentOfTotal) {
		this.defaultPackageName = defaultPackageName;
		this.powerMah = powerMah;
		this.percentOfTotal = percentOfTotal;
	}

	public String getDefaultPackageName() {
		return defaultPackageName;
	}

	public double getPercentOfTotal() {
		return percentOfTotal;
	}

	@Override
	public String toString() {
		// For example "com.a 12.0 mAh 5.0%".
		return defaultPackageName + " " + powerMah + " mAh " + percentOfTotal + "%";
	}
}
