/*
 * Starts an audio call from the chat screen. It refuses when any call is already active on the
 * device or when this dialog already has a session. A group dialog goes to member selection; any
 * other dialog may open the permission screen and then starts the call directly. It writes
 * isVideoCall and isInGroup on the shared ChatActivity, and later call steps read them.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.videochat.webrtc.WebRtcSessionManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.dialog.activity.SelectDialogMemberActivity;
import com.jalbenia.im.wemeeting.utils.Consts;

class AudioCallClickListener implements View.OnClickListener {
    private final ChatActivity activity;

    AudioCallClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The device-wide check runs before the check for a session tied to this dialog, so it
        // decides which message is shown when both are true.
        if (WebRtcSessionManager.getInstance(App.context).isConversation()) {
            Toaster.shortToast("您已经有一个通话正在进行");
        } else if (WeMeetingRTCManager.getInstance().getSessionByDialogId(activity.qbDialog.getDialogId()) != null) {
            Toaster.shortToast("当前会话已经有一个通话正在进行");
        } else {
            activity.isVideoCall = false;
            // Group dialogs pick members first. The choice returns under REQUEST_START_CALL, with
            // isVideoCall already false.
            if (activity.qbDialog.getType().equals(QBDialogType.GROUP)) {
                activity.isInGroup = true;
                SelectDialogMemberActivity.startForResult(activity, ChatActivity.REQUEST_START_CALL, activity.isVideoCall, activity.qbDialog);
            } else {
                // Both steps can run on one click: the permission screen is launched, and the call
                // still starts when the chat login holds.
                if (activity.checker.lacksPermissions(Consts.PERMISSIONS)) {
                    activity.startPermissionsActivity(false);
                }
                if (activity.isLoggedInChat()) {
                    // The literal false matches isVideoCall set above; unlike the group path, no
                    // member list is passed.
                    activity.startCall(false, null);
                }
            }
        }
    }
}
