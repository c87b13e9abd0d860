package com.jalbenia.im.core.utils;

import android.graphics.Color;

/**
 * Colours of the text avatars (a circle with the last characters of a name) shown where a user or
 * dialog has no picture.
 */
public class UiUtils {

    private static final int[] CIRCLE_COLORS = {
            Color.parseColor("#5B9BF0"),
            Color.parseColor("#4CC3A4"),
            Color.parseColor("#F5A623"),
            Color.parseColor("#E86F6F"),
            Color.parseColor("#9B7BE0"),
            Color.parseColor("#47B6E5"),
            Color.parseColor("#7DBE5A"),
            Color.parseColor("#F08A5D")
    };

    /** One of the avatar colours, chosen by the hash so the same name always gets the same one. */
    public static int getCircleColor(int hash) {
        return CIRCLE_COLORS[Math.abs(hash % CIRCLE_COLORS.length)];
    }
}
