/*
 * Holds only the netType enum naming wifi and mobile connections.
 */
package com.mo8.download.netstate;

public class NetWorkUtil {
	/**
	 * The kinds of network a connection reports.
	 */
	public static enum netType {
		wifi, mobile
	}
}
