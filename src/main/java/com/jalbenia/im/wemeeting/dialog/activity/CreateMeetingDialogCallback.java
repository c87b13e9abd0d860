/*
 * Receives the outcome of creating the meeting's dialog. On success it stores the dialog on the
 * activity and starts the call; on error it shows the server's message.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.jalbenia.im.wemeeting.utils.Consts;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

class CreateMeetingDialogCallback implements QBEntityCallback<QBChatDialog> {

    final CreateMeetingActivity activity;

    CreateMeetingDialogCallback(CreateMeetingActivity createMeetingActivity) {
        activity = createMeetingActivity;
    }

    @Override
    public void onSuccess(QBChatDialog dialog, Bundle args) {
        Log.d("meeting-----success","--------------1");
        // Stored before the login check, so the dialog is kept even when the call is not started.
        activity.qbDialog = dialog;
        // The selection is cleared and the call started only when logged in; otherwise
        // isLoggedInChat has already shown a toast and tried to log in again.
        if (activity.isLoggedInChat()) {
            SelectedUsersHolder.getInstance().clear();
            MainActivity.startNewCall(activity,activity.qbDialog);
        }

        // Runs whether or not the call was started, and opens the permissions screen when any of
        // Consts.PERMISSIONS is missing.
        if (activity.checker.lacksPermissions(Consts.PERMISSIONS)) {
            activity.startPermissionsActivity(false);
        }
    }

    @Override
    public void onError(QBResponseException e, Bundle args) {
        Log.d("meeting----error", e.getMessage() + "-----------" + e.toString());
        // Error code 10004 also logs the user out, tagged with the activity's TAG, before the
        // message is shown.
        if(e.getErrorCode() == 10004){
            UserManager.logout(App.context,CreateMeetingActivity.TAG);
        }
        Toaster.shortToast(e.getMessage());
    }
}
