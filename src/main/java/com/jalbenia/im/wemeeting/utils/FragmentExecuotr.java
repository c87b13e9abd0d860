/*
 * Static helpers that each run a single fragment transaction. The transactions are committed with
 * commitAllowingStateLoss, so they do not throw after the activity state is saved, but the change
 * can then be lost when that state is restored.
 */
package com.jalbenia.im.wemeeting.utils;

import android.app.Fragment;
import android.app.FragmentManager;

public class FragmentExecuotr {

    public static void addFragment(FragmentManager fragmentManager, int containerId, Fragment fragment, String tag) {
        // replace removes any fragment already in containerId before adding the new one, even
        // though the method is named add.
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .commitAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
    }
}
