package com.jalbenia.im.wemeeting.ui.activity;

import android.Manifest;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.jalbenia.im.wemeeting.ui_demo.activity.TakePhotoActivity;

class ChatActivityTakePhotoClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivityTakePhotoClickListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    public void onClick(View view) {
        // Runtime permission checks exist only from API 23. Below that, the photo screen opens
        // directly. When the camera permission is missing, it is requested instead of opening the
        // screen.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!activity.mPermissionHelper.checkPermissions(Manifest.permission.CAMERA))) {
            Log.e("lacksPermissions", "lacksPermissions");
            activity.mPermissionHelper.permissionsCheck(Manifest.permission.CAMERA, ChatActivity.TAKE_PHOTO_CODE);
        } else {
            TakePhotoActivity.startForPhoto(activity, ChatActivity.REQUEST_CODE_PHOTO);
        }
    }
}
