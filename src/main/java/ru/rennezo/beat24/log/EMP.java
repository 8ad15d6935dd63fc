/*
 * Logging front end over android.util.Log, silenced as a whole by the static LOG flag. The Object
 * overloads make a tag from the source object's simple class name, or "null", and pass it to the
 * String-tag overloads. Those drop null messages and write to Log. Debug messages longer than 255
 * characters are written in pieces.
 */
package ru.rennezo.beat24.log;

import android.util.Log;

/**
 * Небольшой обвес над логгером андроида
 *
 */
public class EMP {

	/**
	 * Checked on every call, so setting it to false makes every method here return without
	 * logging; it is static and public, so one setting covers all callers.
	 */
	public static boolean	LOG	= true;

	// ------------------------------------------------------------------------
	// Обвязка стандартные функции логгера
	// ------------------------------------------------------------------------

	public static void i(Object src, String message) {
		if(LOG && message != null)
			i(null != src ? src.getClass().getSimpleName() : "null", message);
	}

	public static void d(Object src, String message) {
		if(LOG && message != null)
			d(null != src ? src.getClass().getSimpleName() : "null", message);
	}

	public static void e(Object src, String message) {
		if(LOG && message != null)
			e(null != src ? src.getClass().getSimpleName() : "null", message);
	}

	public static void i(String tag, String message) {
		if(LOG && message != null)
			Log.i(tag, message);
	}

	public static void d(String tag, String message) {
		if(LOG && message != null) {
			// Writes the first 255 characters and recurses on the rest, so a 600-character message
			// becomes three entries of 255, 255 and 90 characters.
			if(message.length() > 255) {
				Log.d(tag, message.substring(0, 255));
				d(tag, message.substring(255, message.length()));
			} else
				Log.d(tag, message);
		}
	}

	public static void e(String tag, String message) {
		if(LOG && message != null)
			Log.e(tag, message);
	}

	// ------------------------------------------------------------------------
	// Обвязка лога ошибки
	// ------------------------------------------------------------------------

	public static void e(String tag, Throwable e) {
		// Only the localized message is logged, without the stack trace; a null one as "null".
		if(LOG) {
			Log.e(tag, e != null ? String.valueOf(e.getLocalizedMessage()) : "error is null");
		}
	}

	public static void e(String tag, String msg, Throwable e) {
		if(LOG) {
			Log.e(tag, msg, e);
		}
	}
}
