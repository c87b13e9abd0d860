/*
 * Each method resolves the resource id through the CoreApp instance, so no caller needs a context.
 */
package com.jalbenia.im.core.utils;

import android.support.v4.content.ContextCompat;

import com.jalbenia.im.core.CoreApp;

/**
 * Reads the app's resources without a context at hand.
 */
public class ResourceUtils {

    public static int getColor(int colorId) {
        return ContextCompat.getColor(CoreApp.getInstance(), colorId);
    }

    /**
     * getDimensionPixelSize converts the dimension to whole pixels, rounding it.
     */
    public static int getDimen(int dimenId) {
        return CoreApp.getInstance().getResources().getDimensionPixelSize(dimenId);
    }

    public static String getString(int stringId) {
        return CoreApp.getInstance().getString(stringId);
    }
}
