/*
 * Runs on a worker thread and turns the fragment's user ids into QBUser records from the local
 * user database, handing them back to the main thread through the handler.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.db.NickNameDbHelper;

class RecipientUsersLoader implements Runnable {

    final RecipientFragment fragment;
    final Handler handler;

    RecipientUsersLoader(RecipientFragment fragment, Handler handler) {
        this.fragment = fragment;
        this.handler = handler;
    }

    @Override
    public void run() {

        for (int i = 0; i < this.fragment.users.size(); i++) {
            // An id with no stored user is skipped, but it still triggers a refresh below.
            QBUser qbUser = this.fragment.dbManager.getUserById(this.fragment.users.get(i));
            if (qbUser != null) {
                // The nickname stored for this user in this dialog is set on the record before it
                // is shown.
                qbUser.setNickName(NickNameDbHelper.getInstance(CoreApp.getInstance())
                        .queryNickName(fragment.dialogId, qbUser.getId()));
                // Users without a full name are left out of the list.
                if (qbUser != null && !TextUtils.isEmpty(qbUser.getFullName())) {
                    final QBUser user = qbUser;
                    // The add is posted rather than done here, so that qbUsers is changed only on
                    // the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.qbUsers.add(user);
                        }
                    });
                }
            }

            // One refresh message is sent per id, whether or not a user was found. Posts and
            // messages share the handler's queue in order, so each refresh sees every add queued
            // before it. For ids [a, b] where b is not stored, the queue holds add(a), refresh,
            // refresh, and both refreshes show [a].
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = this.fragment.qbUsers;
            handler.sendMessage(msg);
        }
    }


}
