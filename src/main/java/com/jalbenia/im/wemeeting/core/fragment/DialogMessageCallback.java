/*
 * Handles the result of fetching a conversation for an incoming message. On success it takes the
 * first returned dialog and saves its users on a background thread. It then stores the dialog with
 * a zero unread count, records the message as the dialog's last message, and may show a
 * notification. Type-4 messages are saved locally, and the fragment is asked to refresh. On
 * failure, only error code 10004 leads to a logout; any other error is ignored.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;

/**
 * 这里是新的对话回调
 */

class DialogMessageCallback implements QBEntityCallback<ArrayList<QBChatDialog>> {

    final DialogsFragment dialogsFragment;
    /**
     * The message that triggered the fetch; all the work after success is done for this one
     * message.
     */
    final QBChatMessage messageContent;

    DialogMessageCallback(DialogsFragment dialogsFragment, QBChatMessage message) {
        this.dialogsFragment = dialogsFragment;
        this.messageContent = message;
    }

    @Override
    public void onSuccess(final ArrayList<QBChatDialog> dialogs, Bundle args) {
        // Only the first dialog is used; an empty list would throw IndexOutOfBoundsException here.
        final QBChatDialog loadedDialog = dialogs.get(0);

        Log.d("-----00002", "do this");
        DialogsFragment.SaveDialogUsersTask saveDialogUsersTask = dialogsFragment.new SaveDialogUsersTask(loadedDialog);
        // The user save runs concurrently, so the dialog save below does not wait for it.
        new Thread(saveDialogUsersTask).start();
        // The server's count already includes this message, which updateDialogLastMessage counts
        // (with its @ mark) below.
        loadedDialog.setUnreadMessageCount(0);
        dialogsFragment.dialogDbManager.saveDialog(loadedDialog);
        dialogsFragment.dialogDbManager.updateDialogLastMessage(messageContent, MainActivity.chattingDialog);

        // A notification is shown only when all three hold: the app is not active, the message
        // type is not 6, and a main activity exists.
        if (!App.isActive
                && messageContent.getType() != 6
                && App.getInstance()
                .getMainActivity() != null) {
            App.getInstance()
                    .getMainActivity().showMessageNotification(messageContent);
        }

        //类型为4的消息存到本地数据库
        if (messageContent.getType() == 4) {
            //私聊消息直接标记为与自己相关
            if (loadedDialog.getType().equals(QBDialogType.PRIVATE)) {
                // Only private chats force the flag to true; group messages keep whatever aboutMe
                // value they arrived with.
                messageContent.setAboutMe(true);
                Log.d("isAboutMe---", String.valueOf(messageContent.isAboutMe()));
            }
            MessageDbManager.getInstance(App.getInstance()
                    .getApplicationContext()).saveMessage(messageContent, MainActivity.chattingDialog);
        }
        // The refresh comes last, after the dialog and message writes above have been issued.
        dialogsFragment.notifyDialogs();
    }

    @Override
    public void onError(QBResponseException responseException, Bundle args) {
        if (responseException.getErrorCode() == 10004) {
            // The tag suffix "--5" identifies this call site in the logout call.
            UserManager.logout(App.context, DialogsFragment.TAG + "--5");
        }
    }
}
