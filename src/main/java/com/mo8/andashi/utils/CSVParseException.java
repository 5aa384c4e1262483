/*
 * Checked exception that carries only a caller-supplied message string.
 */
package com.mo8.andashi.utils;

public class CSVParseException extends Exception {
	public CSVParseException(String description){
		super(description);
	}
}
