/*
 * Wraps the caller's callback for the leave-group request built in DialogOperations. A success
 * goes through onLeaveGroupSuccess to the wrapper's own onSuccess, and errors are left to the
 * wrapper.
 */
package com.jalbenia.im.dialog;

import android.os.Bundle;

import com.jalbenia.im.dialog.model.QBChatDialog;

import internet.callback.QBEntityCallback;
import internet.callback.QbEntityCallbackWrapper;

class LeaveGroupCallback extends QbEntityCallbackWrapper<QBChatDialog> {

    final DialogOperations outer;

    LeaveGroupCallback(DialogOperations operations, QBEntityCallback<QBChatDialog> qbEntityCallback) {
        super(qbEntityCallback);
        outer = operations;
    }

    @Override
    public void onSuccess(QBChatDialog dialog, Bundle bundle) {
        onLeaveGroupSuccess(dialog, bundle);
    }


    public void onLeaveGroupSuccess(QBChatDialog dialog, Bundle bundle) {
        super.onSuccess(dialog, bundle);
    }
}
