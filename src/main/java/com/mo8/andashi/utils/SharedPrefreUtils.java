/*
 * Wraps one app-private SharedPreferences file behind static typed get and put helpers; the file
 * is opened on the first call and cached for all later ones. The generic helpers lower-case keys,
 * so callers may use any case, and every write commits at once. On top of these sit running totals
 * for uninstalled apps and freed space, and a stored start date for mobile traffic that is reset
 * when the calendar month changes.
 */
package com.mo8.andashi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Map;

public class SharedPrefreUtils {
	/**
	 * Shared by every method; set by getSharedPreferences from the first Context passed in and not
	 * replaced afterwards.
	 */
	private static SharedPreferences sp = null;
	private static final String ANDASHI = "andashi";
	private static final String FIRST_START = "firstStart";
	private static final String UNINSTALL_TOTAL_COUNT = "uninstall_total_count";
	private static final String UNINSTALL_TOTAL_SIZE = "uninstall_total_size";
	private static final String MOBILE_TRAFFIC_DATE_YEAR = "mobile_traffic_date_year";
	private static final String MOBILE_TRAFFIC_DATE_MONTH = "mobile_traffic_date_month";
	private static final String MOBILE_TRAFFIC_DATE_DAY = "mobile_traffic_date_day";


	/**
	 * Null or empty keys are skipped silently, and an exception inside the write is printed, not
	 * rethrown.
	 */
	public static void putString(Context context, String key, String value) {
		if (key == null || "".equals(key)) {
			return;
		}
		getSharedPreferences(context);
		try {
			sp.edit().putString(key.toLowerCase(), value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null value makes the unboxing throw inside the try, so it is printed and nothing is
	 * stored.
	 */
	public static void putBoolean(Context context, String key, Boolean value) {
		if (key == null || "".equals(key)) {
			return;
		}
		getSharedPreferences(context);
		try {
			sp.edit().putBoolean(key.toLowerCase(), value.booleanValue()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putFloat(Context context, String key, Float value) {
		if (key == null || "".equals(key)) {
			return;
		}
		getSharedPreferences(context);
		try {
			sp.edit().putFloat(key.toLowerCase(), value.floatValue()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putInt(Context context, String key, Integer value) {
		if (key == null || "".equals(key)) {
			return;
		}
		getSharedPreferences(context);
		try {
			sp.edit().putInt(key.toLowerCase(), value.intValue()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putLong(Context context, String key, Long value) {
		if (key == null || "".equals(key)) {
			return;
		}
		getSharedPreferences(context);
		try {
			sp.edit().putLong(key.toLowerCase(), value.longValue()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each value is stored as a String through String.valueOf, so it must be read back with
	 * getString. All entries go into one editor and are committed together at the end.
	 */
	public static void putAll(Context context, Map<String, Object> map) {
		if (map == null || map.size() <= 0) {
			return;
		}
		getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		for (String key : map.keySet()) {
			if (key == null || "".equals(key)) {
				continue;
			}
			try {
				editor.putString(key.toLowerCase(), String.valueOf(map.get(key)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		editor.commit();
	}

	/**
	 * The key must be non-null; an absent key gives an empty string.
	 */
	public static String getString(Context context, String key) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? sp
				.getString(key.toLowerCase(), "") : "";
	}

	public static String getString(Context context, String key, String defValue) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? sp.getString(key.toLowerCase(),
				defValue) : defValue;
	}

	public static Boolean getBoolean(Context context, String key) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Boolean.valueOf(sp.getBoolean(key.toLowerCase(), false)) : Boolean.valueOf(false);
	}

	public static Boolean getBoolean(Context context, String key, boolean defValue) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Boolean.valueOf(sp.getBoolean(key.toLowerCase(), defValue)) : Boolean.valueOf(defValue);
	}

	public static Float getFloat(Context context, String key) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Float.valueOf(sp.getFloat(key.toLowerCase(), -1.0f)) : Float.valueOf(-1.0f);
	}

	public static Float getFloat(Context context, String key, Float defValue) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Float.valueOf(sp.getFloat(key.toLowerCase(), defValue.floatValue())) : defValue;
	}

	/**
	 * Without a default, an absent int reads as -1, which setMobileTrafficDate uses to detect a
	 * missing day.
	 */
	public static Integer getInt(Context context, String key) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Integer.valueOf(sp.getInt(key.toLowerCase(), -1)) : Integer.valueOf(-1);
	}

	public static Integer getInt(Context context, String key, Integer defValue) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Integer.valueOf(sp.getInt(key.toLowerCase(), defValue.intValue())) : defValue;
	}

	public static Long getLong(Context context, String key) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Long.valueOf(sp.getLong(key.toLowerCase(), -1L)) : Long.valueOf(-1l);
	}

	public static Long getLong(Context context, String key, Long defValue) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Long.valueOf(sp.getLong(key.toLowerCase(), defValue.longValue())) : defValue;
	}

	public static Map<String, ?> getAll(Context context) {
		getSharedPreferences(context);
		return sp.getAll();
	}

	/**
	 * Uses the key exactly as written, not lower-cased; isFirstStart reads the same key and
	 * reports true until false is saved.
	 */
	public static void saveFirstStart(Context context, boolean firstStart) {
		getSharedPreferences(context);
		sp.edit().putBoolean(FIRST_START, firstStart).commit();
	}

	public static boolean isFirstStart(Context context) {
		getSharedPreferences(context);
		return sp.getBoolean(FIRST_START, true);
	}

	/**
	 * Removes the key as given, without the lower-casing the put helpers apply.
	 */
	public static void remove(Context context, String key) {
		getSharedPreferences(context);
		sp.edit().remove(key).commit();
	}

	/**
	 * Only the first Context matters; once sp is set, later contexts are ignored.
	 */
	private static void getSharedPreferences(Context context)
	{
		if (sp == null) {
			sp = context.getSharedPreferences(ANDASHI, Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * Reads, adds and writes back. With count 2 and size 1000, a call with 500 leaves count 3 and
	 * size 1500, committed in two separate writes.
	 */
	public static void setTotalUninstall(Context context, long size) {
		getSharedPreferences(context);
		int uninstallTotalCount = getInt(context, UNINSTALL_TOTAL_COUNT, 0);
		long uninstallTotalSize = getLong(context, UNINSTALL_TOTAL_SIZE, 0l);
		putInt(context,UNINSTALL_TOTAL_COUNT, uninstallTotalCount + 1);
		putLong(context,UNINSTALL_TOTAL_SIZE, uninstallTotalSize + size);
	}
	
	/**
	 * Returns null unless both totals are non-zero; otherwise returns an HTML tip with the size
	 * formatted by FormatUtils inside a colored font tag.
	 */
	public static String getTotalUninstall(Context context) {
		int uninstallTotalCount = getInt(context, UNINSTALL_TOTAL_COUNT, 0);
		long uninstallTotalSize = getLong(context, UNINSTALL_TOTAL_SIZE, 0l);
		
		String fileSize = null;
		
		if (uninstallTotalCount != 0 && uninstallTotalSize != 0) {
			fileSize = FormatUtils.formatFileSize(uninstallTotalSize);
			return "小贴士：已为您累计释放空间<font color=#61A0CE>"+fileSize+"</font>。";
		} else {
			return null;
		}
	}
	
	/**
	 * Stores the current year and month. A missing day (-1) takes today's day of month, so the
	 * first period starts on first use; once a day exists, a later reset sets day 1.
	 */
	private static void setMobileTrafficDate (Context context) {
		getSharedPreferences(context);
		
		Calendar c = Calendar.getInstance();
		
		putInt(context, MOBILE_TRAFFIC_DATE_YEAR, c.get(Calendar.YEAR));
		putInt(context, MOBILE_TRAFFIC_DATE_MONTH, c.get(Calendar.MONTH));
		
		if (getInt(context, MOBILE_TRAFFIC_DATE_DAY)==-1) {
			putInt(context, MOBILE_TRAFFIC_DATE_DAY, c.get(Calendar.DAY_OF_MONTH));
		} else {
			putInt(context, MOBILE_TRAFFIC_DATE_DAY, 1);
		}
	}
	
	/**
	 * If the stored year or month differs from now, including the first call when both read -1,
	 * the date is reset first. Example: a first call on the 17th stores 17; in a later month the
	 * reset stores 1. MONTH is zero-based on both sides, so the two compare directly.
	 */
	public static String getMobileTrafficDate(Context context) {
		Calendar c = Calendar.getInstance();
		
		if (getInt(context, MOBILE_TRAFFIC_DATE_YEAR) != c.get(Calendar.YEAR) || 
				getInt(context, MOBILE_TRAFFIC_DATE_MONTH) !=c.get(Calendar.MONTH)) {
			setMobileTrafficDate(context);
		}
		
		// Only the date fields change; the time of day from getInstance stays, and only the date
		// part is formatted.
		c.set(getInt(context, MOBILE_TRAFFIC_DATE_YEAR), getInt(context, MOBILE_TRAFFIC_DATE_MONTH), 
				getInt(context, MOBILE_TRAFFIC_DATE_DAY));
		
		return FormatUtils.formatDate(c.getTimeInMillis(), "yyyy-MM-dd");
	}
}
