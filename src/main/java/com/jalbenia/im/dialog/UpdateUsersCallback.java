/*
 * Wraps the caller's callback for the member-update request from
 * DialogOperations.updateDialogUsers. On success, onUpdateUsersSuccess first logs the returned
 * dialog's members through QbDialogUtils, then hands the dialog to the wrapper's own onSuccess.
 * Errors are left to the wrapper.
 */
package com.jalbenia.im.dialog;

import android.os.Bundle;

import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;

import internet.callback.QBEntityCallback;
import internet.callback.QbEntityCallbackWrapper;

class UpdateUsersCallback extends QbEntityCallbackWrapper<QBChatDialog> {

    final DialogOperations outer;

    UpdateUsersCallback(DialogOperations operations, QBEntityCallback<QBChatDialog> qbEntityCallback) {
        super(qbEntityCallback);
        outer = operations;
    }

    @Override
    public void onSuccess(QBChatDialog dialog, Bundle bundle) {
        onUpdateUsersSuccess(dialog, bundle);
    }


    public void onUpdateUsersSuccess(QBChatDialog dialog, Bundle bundle) {
        QbDialogUtils.logDialogUsers(dialog);
        super.onSuccess(dialog, bundle);
    }
}
