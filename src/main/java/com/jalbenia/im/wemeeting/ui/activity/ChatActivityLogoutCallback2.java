/*
 * Result callback that ignores success. On an error whose code is 10004 it logs the user out
 * through UserManager, passing ChatActivity.TAG plus "--2"; other errors are ignored.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;

import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.wemeeting.App;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

class ChatActivityLogoutCallback2 implements QBEntityCallback {
    final ChatActivity activity;

    ChatActivityLogoutCallback2(ChatActivity activity) {
        this.activity = activity;
    }

    public void onSuccess(Object o, Bundle bundle) {

    }

    public void onError(QBResponseException e, Bundle bundle) {
        if (e.getErrorCode() == 10004) {
            UserManager.logout(App.context, ChatActivity. TAG+ "--2");
        }
    }
}
