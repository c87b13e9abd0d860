/*
 * Starts short video recording through ChatActivity.shortVideo. On Android 6.0 and later it first
 * checks camera permission; below that level recording starts at once.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.Manifest;
import android.os.Build;
import android.util.Log;
import android.view.View;

class ShortVideoClickListener implements View.OnClickListener {
    private final ChatActivity activity;

    ShortVideoClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Below API level 23, permissions are granted at install time, so no runtime check is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionR = activity.mPermissionHelper.checkPermissions(Manifest.permission.CAMERA);
            if (!permissionR) {
                // Without camera permission, a request with SHORT_VIDEO_CODE is made and recording does
                // not start here.
                Log.e("lacksPermissions", "lacksPermissions");
                //缺少摄像头权限, 申请权限
                activity.mPermissionHelper.permissionsCheck(Manifest.permission.CAMERA, ChatActivity.SHORT_VIDEO_CODE);
            } else {
                activity.shortVideo();
            }
        } else {
            activity.shortVideo();
        }

    }
}
