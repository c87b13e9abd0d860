/*
 * Wraps the caller's callback for a user update: on success it saves the returned user to
 * preferences and the local database, shows a toast, then passes the user on; on failure it may
 * log out, toasts the error message, then passes the error on. The caller's callback runs last in
 * both paths, after local state has changed.
 */
package com.jalbenia.im.auth;

import android.os.Bundle;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.QbUsersDbManager;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

class UserUpdateCallback implements QBEntityCallback {
    final WeMeetingAuthManager manager;
    /**
     * update user的回调
     */
    final QBEntityCallback callback;

    UserUpdateCallback(WeMeetingAuthManager manager, QBEntityCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object o, Bundle bundle) {
        // The cast assumes the update response parses to a QBUser; any other object throws
        // ClassCastException before anything is saved.
        QBUser qbUser = (QBUser) o;
        handleSuccess(qbUser, bundle);
    }

    public void handleSuccess(QBUser qbUser, Bundle params) {
        //更新本地保存的user
        SharedPreferencesUtil.saveQbUser(qbUser);
        //更新数据库中的user
        QbUsersDbManager.getInstance(manager.appContext).coverUser(qbUser);
        Toaster.shortToast("修改成功！");
        callback.onSuccess(qbUser, params);
    }

    @Override
    public void onError(QBResponseException e, Bundle bundle) {
        // Error code 10004 triggers a full logout before the toast and the caller's onError.
        if (e.getErrorCode() == 10004) {
            UserManager.logout(manager.appContext, WeMeetingAuthManager.TAG);
        }
        Toaster.shortToast(e.getMessage());
        callback.onError(e, bundle);
    }
}
