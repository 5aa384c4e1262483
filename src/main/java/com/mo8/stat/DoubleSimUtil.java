/*
 * One static helper that joins the IMEI of every slot TelephonyManager reports into a
 * comma-terminated string, for DeviceInfo and the statistics requests.
 */
package com.mo8.stat;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * IMEIs of a phone with one or two SIM slots.
 */
public class DoubleSimUtil {

	/**
	 * The IMEI of each slot, each followed by ",", e.g. "8645...,8645...,"; "" when the system
	 * gives none.
	 */
	public static String getImei(Context context, TelephonyManager tm) {
		StringBuilder imei = new StringBuilder();
		try {
			for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
				String id = tm.getDeviceId(slot);
				// A slot with no id is skipped, so a two-slot phone with one id gives a single
				// entry.
				if (id != null) {
					imei.append(id).append(',');
				}
			}
		} catch (SecurityException e) {
			// newer systems give device ids to privileged apps only
		}
		return imei.toString();
	}
}
