/*
 * Debug logging gated on QBSettings. Messages reach the Android log under one fixed tag only while
 * the log level is DEBUG, and null messages are dropped.
 */
package com.jalbenia.im.core.helper;

import com.jalbenia.im.core.LogLevel;
import com.jalbenia.im.core.QBSettings;

public class Lo {

    private static String logTag  = "QBASDK";

    public static void g(Object message) {
        if(message != null && QBSettings.getInstance().getLogLevel() == LogLevel.DEBUG){
            android.util.Log.d(logTag, message.toString());
        }
    }
    /**
     * The pattern is formatted before the level check, so the formatting cost and any
     * IllegalFormatException happen even when logging is off.
     */
    public static void g(String pattern, Object... arguments) {

        g(String.format(pattern, arguments));
    }
    /**
     * Logs at error priority but shares g's DEBUG-only gate.
     */
    public static void e(Object message) {
        if(message != null && QBSettings.getInstance().getLogLevel() == LogLevel.DEBUG) {
            android.util.Log.e(logTag, message.toString());
        }
    }
}
