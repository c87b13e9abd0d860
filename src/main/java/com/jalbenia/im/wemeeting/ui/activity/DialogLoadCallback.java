/*
 * Handles the result of a dialog request for ChatActivity. The first returned dialog is saved to
 * the database and becomes the activity's qbDialog. Its users are saved on a new thread, and the
 * title is set from the dialog name without the current user.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;

import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.App;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;

/**
 * 释义：用于向消息来去服务器获取单个会话信息
 **/
 class DialogLoadCallback  implements QBEntityCallback<ArrayList<QBChatDialog>>{
final ChatActivity chatActivity;
DialogLoadCallback(ChatActivity chatActivity){
	this.chatActivity = chatActivity;
}
        @Override
        public void onSuccess(ArrayList<QBChatDialog> qbChatDialogs, Bundle bundle) {
            // The list must hold at least one dialog; an empty list throws
            // IndexOutOfBoundsException here.
            QBChatDialog currentDialog = qbChatDialogs.get(0);
            chatActivity.dialogDbManager.saveDialog(currentDialog);
            chatActivity.qbDialog = currentDialog;
            new Thread(chatActivity.new SaveDialogUsersTask(currentDialog)).start();
            chatActivity.setChatTitle(QbDialogUtils.getDialogNameExceptSelf(chatActivity.qbDialog));

        }

        @Override
        public void onError(QBResponseException e, Bundle bundle) {
            // Only error code 10004 logs the user out, tagged with the activity TAG plus "--7";
            // any other error leaves the screen as it was.
            if (e.getErrorCode() == 10004) {
                UserManager.logout(App.context,ChatActivity.TAG+"--7");
            }
        }
    }
