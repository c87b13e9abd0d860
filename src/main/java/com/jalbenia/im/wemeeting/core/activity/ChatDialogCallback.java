/*
 * Handles the result of a chat dialog request made from the main activity. On both success and
 * error it clears the activity's in-progress flag and hides the progress dialog. On error it also
 * shows the error message as a toast.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

class ChatDialogCallback implements QBEntityCallback<QBChatDialog> {

    final MainActivity activity;

    ChatDialogCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(QBChatDialog qbChatDialog, Bundle bundle) {

        activity.isProcessingResultInProgress = false;
        Log.d(MainActivity.TAG, "创建会话成功！");
        ProgressDialogFragment.hide(activity.getSupportFragmentManager());
    }

    @Override
    public void onError(QBResponseException e, Bundle bundle) {
        // Error code 10004 also logs the user out. The '--1' suffix tells this logout apart from
        // the '--2' one in SocketStateListener, and the flag reset and dialog hide still run
        // afterwards.
        if (e.getErrorCode() == 10004) {
            UserManager.logout(App.context, MainActivity.TAG + "--1");
        }

        activity.isProcessingResultInProgress = false;
        ProgressDialogFragment.hide(activity.getSupportFragmentManager());
        Toaster.shortToast(e.getMessage());
    }
}
