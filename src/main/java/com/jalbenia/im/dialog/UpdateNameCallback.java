/*
 * Wraps the caller's callback for the rename request from DialogOperations.updateDialogName.
 * Success passes through onUpdateNameSuccess to the wrapper's own onSuccess, and errors are left
 * to the wrapper.
 */
package com.jalbenia.im.dialog;

import android.os.Bundle;

import com.jalbenia.im.dialog.model.QBChatDialog;

import internet.callback.QBEntityCallback;
import internet.callback.QbEntityCallbackWrapper;

class UpdateNameCallback extends QbEntityCallbackWrapper<QBChatDialog> {

    final DialogOperations outer;

    UpdateNameCallback(DialogOperations operations, QBEntityCallback<QBChatDialog> qbEntityCallback) {
        super(qbEntityCallback);
        outer = operations;
    }

    @Override
    public void onSuccess(QBChatDialog dialog, Bundle bundle) {
        onUpdateNameSuccess(dialog, bundle);
    }


    public void onUpdateNameSuccess(QBChatDialog dialog, Bundle bundle) {
        super.onSuccess(dialog, bundle);
    }
}
