/*
 * Holds a compile-time constant DEBUG flag, set to false.
 */
package com.mo8.download.log;

public class LoggerConfig {
	public static final boolean DEBUG = false;
     
}
