/*
 * Menu action that calls startIms when the chat login holds, then closes the selector menu if it
 * is showing. Missing permissions open the permission screen on every click, even when startIms
 * has already run.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.utils.Consts;

class StartImsMenuListener implements View.OnClickListener {
    private final ChatActivity activity;

    StartImsMenuListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.isLoggedInChat()) {
            activity.startIms();
            if (activity.imsSelector != null && activity.imsSelector.isShowing()) {
                activity.imsSelector.dismiss();
            }
        }
        if (activity.checker.lacksPermissions(Consts.PERMISSIONS)) {
            activity.startPermissionsActivity(false);
        }
    }
}
