/*
 * Logging entry points that discard every message; DEV is a compile-time constant set to false.
 */
package com.emp.richedittext.log;

public class EMP {

	public static final boolean DEV = false;

	public static void d(String tag, String message) {
	}

	public static void d(Object caller, String message) {
	}

	public static void e(String tag, String message) {
	}

	public static void e(Object caller, String message) {
	}

}
