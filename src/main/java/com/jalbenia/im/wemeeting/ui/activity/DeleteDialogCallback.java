/*
 * Callback for a dialog deletion request. Success is only logged under ChatActivity's tag and an
 * error is ignored, so neither outcome changes the screen.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;
import android.util.Log;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

class DeleteDialogCallback implements QBEntityCallback {
    private final ChatActivity activity;

    DeleteDialogCallback(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o, Bundle bundle) {
        Log.e(ChatActivity.TAG, "删除会话成功");
    }

    @Override
    public void onError(QBResponseException e, Bundle bundle) {

    }
}
