package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.App;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * Callback for fetching the dialog.
 */
class ChatActivityUpdateDialogUsersCallback implements QBEntityCallback<QBChatDialog> {
    final ChatActivity activity;

    ChatActivityUpdateDialogUsersCallback(ChatActivity activity) {
        this.activity = activity;
    }

    public void onError(QBResponseException e, Bundle bundle) {
        // Error code 10004 forces a logout; the "--5" suffix tells this call site apart in the
        // logout tag.
        if (e.getErrorCode() == 10004) {
            UserManager.logout(App.context, ChatActivity.TAG + "--5");
        }
        Toaster.shortToast(e.getMessage());
    }

    public void onSuccess(QBChatDialog dialog, Bundle bundle) {
        // Replaces the activity's dialog with the fetched one.
        this.activity.qbDialog = dialog;
    }
}
