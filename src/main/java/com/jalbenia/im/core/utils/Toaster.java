package com.jalbenia.im.core.utils;

import android.content.Context;

/**
 * The app-wide toast, shown through SingleInstanceToaster: a new text replaces the one on
 * screen. init must run once, on the main thread, before the first toast.
 */
public class Toaster {

    public static void init(Context context) {
        SingleInstanceToaster.init(context.getApplicationContext());
    }

    public static void shortToast(CharSequence text) {
        SingleInstanceToaster.toastShort(text);
    }

    public static void shortToast(int resId) {
        SingleInstanceToaster.toastShort(resId);
    }

    public static void longToast(CharSequence text) {
        SingleInstanceToaster.toastLong(text);
    }

    public static void longToast(int resId) {
        SingleInstanceToaster.toastLong(resId);
    }
}
