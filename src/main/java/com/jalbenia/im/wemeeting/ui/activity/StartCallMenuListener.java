/*
 * Menu action that starts a non-video call with no member list when the chat login holds, and
 * closes the selector menu if it is showing. The permission check runs afterwards on every click,
 * whether or not the call started.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.utils.Consts;

class StartCallMenuListener implements View.OnClickListener {
    private final ChatActivity activity;

    StartCallMenuListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.isLoggedInChat()) {
            activity.startCall(false, null);
            if (activity.imsSelector != null && activity.imsSelector.isShowing()) {
                activity.imsSelector.dismiss();
            }
        }
        if (activity.checker.lacksPermissions(Consts.PERMISSIONS)) {
            activity.startPermissionsActivity(false);
        }
    }
}
