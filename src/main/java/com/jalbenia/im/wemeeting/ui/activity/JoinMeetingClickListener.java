/*
 * Joins the call already running in this chat's dialog. It looks up the session by dialog id,
 * makes it the current session and derives isVideoCall from its conference type. It then starts
 * CallingService, first asking for camera permission when video is needed on Android 6.0 and
 * later. The meeting info window is closed afterwards if it is showing.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.Manifest;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.jalbenia.im.videochat.webrtc.QBRTCSession;
import com.jalbenia.im.videochat.webrtc.QBRTCTypes;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.services.CallingService;

class JoinMeetingClickListener implements View.OnClickListener {
    private final ChatActivity activity;

    JoinMeetingClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.d(ChatActivity.TAG, "joinMeeting");
        // The session is dereferenced right after the lookup, so this handler relies on a session
        // existing for the dialog.
        QBRTCSession session = WeMeetingRTCManager.getInstance().getSessionByDialogId(activity.qbDialog.getDialogId());
        Log.e("getSessionByDialogId", session.getOpponents().toString());
        WeMeetingRTCManager.getInstance().setCurrentSession(session);
        // Only P2P video and MCU video count as video; any other conference type leaves
        // isVideoCall false and skips the camera check.
        activity.isVideoCall =
                session.getConferenceType().equals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_P2P_VIDEO) ||
                        session.getConferenceType().equals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_MCU_VIDEO);

        //当需要打开摄像头时, 需要判断camera权限是否获取
        if (activity.isVideoCall) {
            //检查camera权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean permissionR = activity.mPermissionHelper.checkPermissions(Manifest.permission.CAMERA);
                // Without camera permission, a request with VIDEO_CALL_CODE is made and the service is
                // not started here.
                if (!permissionR) {
                    Log.e("lacksPermissions1", "lacksPermissions");
                    //缺少摄像头权限, 申请权限
                    activity.mPermissionHelper.permissionsCheck(Manifest.permission.CAMERA, ChatActivity.VIDEO_CALL_CODE);
                } else {
                    // The same service start is used on three paths; only the camera-denied path
                    // skips it.
                    CallingService.start(activity, false, activity.isVideoCall, null, true, true);
                }
            } else {
                CallingService.start(activity, false, activity.isVideoCall, null, true, true);
            }
        } else {
            CallingService.start(activity, false, activity.isVideoCall, null, true, true);
        }

        if (activity.windowMeetingInfo != null && activity.windowMeetingInfo.isShowing()) {
            activity.meetingArrow.setImageResource(R.drawable.icon_meeting_arrow_down);
            activity.windowMeetingInfo.dismiss();
        }
    }
}
