/*
 * Reports whether runtime permissions are denied for the stored context, checking each one with
 * ContextCompat.checkSelfPermission.
 */
package com.jalbenia.im.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 权限监测
 */
public class PermissionsChecker {
    private final Context context;

    public PermissionsChecker(Context context) {
        this.context = context;
    }


    /**
     * Returns true as soon as one permission is denied, so later ones are not checked. An empty
     * argument list gives false.
     */
    public boolean lacksPermissions(final String... permissions) {
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    public boolean lacksPermission(final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }
}
