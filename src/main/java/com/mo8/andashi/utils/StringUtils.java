/*
 * Null-or-empty test for strings; a string of only spaces counts as not empty.
 */
package com.mo8.andashi.utils;

public class StringUtils {

	/**
	 * true for null and ""
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
