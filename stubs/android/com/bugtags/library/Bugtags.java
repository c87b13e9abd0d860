// Stand-in for the Bugtags SDK (not served by any registry): the lifecycle hooks the screens call; it reports nothing.
package com.bugtags.library;

import android.app.Activity;

/**
 * Bug-reporting SDK entry point. Screens pair onResume/onPause with their own lifecycle; the
 * stand-in only keeps the activity that is currently in front.
 */
public class Bugtags {

    private static Activity current;

    public static void onResume(Activity activity) {
        current = activity;
    }

    public static void onPause(Activity activity) {
        if (current == activity) {
            current = null;
        }
    }
}
