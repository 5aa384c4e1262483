/*
 * Static colored console logger: each method prefixes the caller class's simple name and wraps the
 * message in an ANSI color escape and reset, with one color per level. Because isDebug is a
 * compile-time false constant, every call prints nothing.
 */
package com.mo8.stat;

public class AnLog {
	private final static boolean isDebug = false;
	
	public static void e(Class<?> cla, String e) {
		if(isDebug)
			System.out.println("\033[31m"+cla.getSimpleName()+"-> "+e+"" + "\033[0m");
	}

	public static void i(Class<?> cla, String i) {
		if(isDebug)
			System.out.println("\033[32m"+cla.getSimpleName()+"-> "+i+"" + "\033[0m");
	}

	public static void w(Class<?> cla, String w) {
		if(isDebug)
			System.out.println("\033[33m"+cla.getSimpleName()+"-> "+w+"" + "\033[0m");
	}

	public static void v(Class<?> cla, String v) {
		if(isDebug)
			System.out.println("\033[34m"+cla.getSimpleName() + "-> "+v+"" + "\033[0m");
	}

	public static void d(Class<?> cla, String d) {
		if(isDebug)
			System.out.println("\033[35m"+cla.getSimpleName()+"-> "+d+"" + "\033[0m");
	}
	
}
