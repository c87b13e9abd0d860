package com.jalbenia.im.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalbenia.im.core.WMClient;

/**
 * The installed app's version, read from the package manager.
 */
public class VersionUtils {

    /**
     * The version name, e.g. "2.1.3"; "" when the package cannot be read.
     */
    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The version code as text; "0" when the package cannot be read.
     */
    public static String getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return String.valueOf(info != null ? info.versionCode : 0);
    }

    /**
     * The version code of the app that WMClient was initialised with.
     */
    public static int getAppVersion() {
        PackageInfo info = getPackageInfo(WMClient.getInstance().getContext());
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
