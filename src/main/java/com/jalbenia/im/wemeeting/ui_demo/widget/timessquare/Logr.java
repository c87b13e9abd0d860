/*
 * Debug logging hooks that take a message and optional format arguments but do nothing.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.timessquare;

final class Logr {
    public static void d(String msg) {
    }
    public static void d(String msg, Object... args) {
    }
}
