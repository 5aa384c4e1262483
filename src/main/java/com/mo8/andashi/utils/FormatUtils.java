/*
 * Turns raw numbers into display strings: epoch milliseconds into date text, millisecond spans
 * into hours and minutes, byte counts into size units, and a percentage into one decimal. The
 * DecimalFormat patterns are shared static instances, while the date methods build a new
 * SimpleDateFormat on each call, using the default locale and time zone.
 */
package com.mo8.andashi.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FormatUtils {
	private static DecimalFormat fileSizeFormat = new DecimalFormat("#0.#");
	private static DecimalFormat fileIntegerFormat = new DecimalFormat("#0");
	private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.0#");

	/**
	 * 格式化日期
	 * @param formatStr : 被格式化类型:"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss";
	 */
	public static String formatDate(long time,String formatStr){
		SimpleDateFormat format = new SimpleDateFormat(formatStr);
		Date date = new Date(time);
		return format.format(date);
	}

	/**
	 * 格式化时间到秒
	 * @return format : yyyy-MM-dd:HH:mm:ss
	 */
	public static String formatDateSecond(long time){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");
		Date date = new Date(time);
		return format.format(date);
	}

	/**
	 * 格式化时间
	 * @param time  毫秒为单位
	 * @return 格式后的时间,例如 : 3小时25分
	 */
	public static String formatTimeSpan(long time){
		int h = 0;
		int m = 0;
		// Whole hours are taken out first, then whole minutes from the remainder, and seconds are
		// dropped. Example: 5,430,000 ms gives h = 1, leaves 1,830,000, and gives m = 30.
		if(time >= 3600000){
			h = (int)(time / (60*60*1000));
			time = time - h*1000L*60*60;
		}
		if(time >= 60000)
		{
			m = (int)(time / 60000);
		}
		return h + "小时" +  m + "分";
	}

	/**
	 * 格式化时间
	 * @param time 毫秒为单位
	 * @return 格式后的时间
	 */
	public static Map<String, Integer> formatTime(long time){
		Map<String, Integer> map = new HashMap<String, Integer>();
		int h = 0;
		int m = 0;
		if(time >= 3600000){
			h = (int)(time / (60*60*1000));
			time = time - h*1000L*60*60;
		}
		if(time >= 60000)
		{
			m = (int)(time / 60000);
		}
		map.put("h", h);
		map.put("m", m);
		return map;
	}

	/**
	 * 格式化字节数
	 * @param size 要格式字节数
	 * @return 格式后的字节串
	 */
	public static String formatFileSize(long size) {
		String fileSizeString;
		// Zero and negative sizes print as 0M. From 1000 MiB up to just under 1 GiB the text is
		// fixed at 1G.
		if (size <= 0) {
			fileSizeString = "0M";
		} else if (size < 1024) {
			fileSizeString = fileSizeFormat.format((double) size) + "B";
		} else if (size < 1024 * 1024) {
			fileSizeString = fileSizeFormat.format((double) size / 1024) + "K";
		} else if (size < 1024 * 1024 * 1000) {
			fileSizeString = fileSizeFormat.format((double) size / 1048576)
					+ "M";
		} else if (size < 1024 * 1024 * 1024) {
			fileSizeString = "1G";
		} else {
			fileSizeString = fileSizeFormat.format((double) size / 1073741824)
					+ "G";
		}
		return fileSizeString;
	}

	/**
	 * 格式化字节数
	 * @param size 要格式的字节数
	 * @param isInteger : 是否取整数
	 * @return 格式后的字节串
	 */
	public static String formatFileSize(long size,boolean isInteger) {
		String fileSizeString;
		DecimalFormat df;
		if(isInteger){
			df = fileIntegerFormat;
		}else{
			df = fileDecimalFormat;
		}
		// Zero and negative sizes fall into the byte branch. #0 rounds half-even, so 1536 bytes
		// gives 2KB, while #0.0# gives 1.5KB and 1024 bytes gives 1.0KB.
		if (size < 1024) {
			fileSizeString = df.format((double) size) + "B";
		} else if (size < 1024 * 1024) {
			fileSizeString = df.format((double) size / 1024) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			fileSizeString = df.format((double) size / 1048576)
					+ "MB";
		} else {
			fileSizeString = df.format((double) size / 1073741824)
					+ "GB";
		}
		return fileSizeString;
	}

	/**
	 * 格式化double
	 * @return 格式后的数,保留一位小数
	 */
	public static String formatDouble(double num) {
		// The input is already a percentage, so 12.34 prints as 12.3%. Anything below 0.1,
		// negatives included, becomes <0.1%.
		return num < 0.1 ? "<0.1%" : String.format("%1$.1f%%", num);
	}
}
