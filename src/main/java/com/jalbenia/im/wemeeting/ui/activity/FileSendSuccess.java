/*
 * UI-thread step after a file message is sent: marks it downloaded, completes its progress and
 * stores the send state.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;

class FileSendSuccess implements Runnable {

    final FileSendListener owner;
    final QBChatMessage qbMessage;
    final String oldId;

    FileSendSuccess(FileSendListener owner, QBChatMessage qbMessage, String oldId) {
        this.owner = owner;
        this.qbMessage = qbMessage;
        this.oldId = oldId;
    }

    @Override
    public void run() {
        qbMessage.setAboutMe(true);
        qbMessage.setDownLoad(1);
        // Download status is keyed by the message's current id, while the send status below is
        // keyed by oldId.
        owner.activity.messageDbManager
                .updateFileDownloadStatus(qbMessage.getId(), true, 1, null);
        Log.e("MessageSendListener", "文件发送成功一个！");
        // Progress 100 is only sent from here, since FileUploadCallback drops values of 100 or
        // more; observers keyed by oldId see the upload finish.
        ObserverManager.getInstance().notifyObserver(oldId, 100, false);
        MessageDbManager.getInstance(owner.activity)
                .updateMessageSendStatus(oldId, qbMessage);
        BroadcastManager.getInstance(owner.activity).sendBroadcast("change_message_state");
        owner.activity.chatAdapter.notifyDataSetChanged();
    }
}
