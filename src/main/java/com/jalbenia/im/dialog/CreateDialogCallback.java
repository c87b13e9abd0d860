package com.jalbenia.im.dialog;

import android.os.Bundle;

import com.jalbenia.im.dialog.model.QBChatDialog;

import internet.callback.QBEntityCallback;
import internet.callback.QbEntityCallbackWrapper;

/**
 * Passes the created dialog to the wrapped callback through onCreateDialogSuccess, which can be
 * overridden to act first.
 */
class CreateDialogCallback extends QbEntityCallbackWrapper<QBChatDialog> {

    final DialogOperations outer;

    CreateDialogCallback(DialogOperations operations, QBEntityCallback<QBChatDialog> qbEntityCallback) {
        super(qbEntityCallback);
        outer = operations;
    }

    @Override
    public void onSuccess(QBChatDialog dialog, Bundle bundle) {
        onCreateDialogSuccess(dialog, bundle);
    }


    public void onCreateDialogSuccess(QBChatDialog dialog, Bundle bundle) {
        super.onSuccess(dialog, bundle);
    }
}
