/*
 * Logging contract with open and close hooks, one tag-and-message method per level, and println
 * taking an explicit int priority.
 */
package com.mo8.download.log;

public interface ILogger {
	void open();
	void close();
	void d(String tag, String msg);

	void e(String tag, String msg);

	void i(String tag, String msg);

	void v(String tag, String msg);

	void w(String tag, String msg);
	
	void println(int priority, String tag, String msg);
}
