/*
 * Second Android logging front end with its own static LOG switch. The Object overloads derive the
 * tag from the source's simple class name, or "null", and forward to the String-tag overloads,
 * which skip null messages. Unlike the other wrapper, debug messages go to Log.d whole, without
 * splitting.
 */
package ru.rennezo.beat24.log;

import android.util.Log;

/**
 * Небольшой обвес над логгером андроида
 * 
 */
public class LOG {

    /**
     * Read by every method; false silences all logging through this class, separately from the
     * flag in the other wrapper.
     */
    public static boolean LOG = true;

    // ------------------------------------------------------------------------
    // Обвязка стандартные функции логгера
    // ------------------------------------------------------------------------

    public static void i(Object src, String message) {
        if (LOG && message != null)
            i(null != src ? src.getClass().getSimpleName() : "null", message);
    }

    public static void d(Object src, String message) {
        if (LOG && message != null)
            d(null != src ? src.getClass().getSimpleName() : "null", message);
    }

    public static void e(Object src, String message) {
        if (LOG && message != null)
            e(null != src ? src.getClass().getSimpleName() : "null", message);
    }

    public static void i(String tag, String message) {
        if (LOG && message != null)
            Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        if (LOG && message != null)
            Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        if (LOG && message != null)
            Log.e(tag, message);
    }

    // ------------------------------------------------------------------------
    // Обвязка лога ошибки
    // ------------------------------------------------------------------------

    public static void e(String tag, Throwable e) {
        if (LOG) {
            // Logs only the throwable's localized message, with no stack trace; a throwable
            // without a message is logged as "null", and a null throwable as a fixed text.
            Log.e(tag, e != null ? String.valueOf(e.getLocalizedMessage()) : "error is null");
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        // This overload hands the throwable itself to Log.e, so its stack trace is printed as
        // well.
        if (LOG) {
            Log.e(tag, msg, e);
        }
    }
}
