/*
 * Null checks with three behaviours. Two throw with the given message, as NullPointerException or
 * plain RuntimeException, and otherwise return the object unchanged so they can be used inline.
 * The third logs through Lo and reports whether the value was null.
 */
package com.jalbenia.im.core.helper;

public class Decorators {
    public static Object requireNonNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }

    public static Object requireNonNullInRuntime(Object object, String message) {
        if (object == null) {
            throw new RuntimeException(message);
        }
        return object;
    }

    public static boolean logIfNull(Object object, String message) {
        if (object == null) {
            Lo.e(message);
            return true;
        }

        return false;
    }
}
