/*
 * Runs on the UI thread after a file message is sent. It marks the message as the user's own and
 * as downloaded, then pushes that state to storage, the upload observer and a broadcast before
 * redrawing the list.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;

class UploadSuccessRunnable implements Runnable {
    private final ChatMessageSendListener outer;
    private final QBChatMessage message;
    private final String oldId;

    UploadSuccessRunnable(ChatMessageSendListener outer, QBChatMessage message, String oldId) {
        this.outer = outer;
        this.message = message;
        this.oldId = oldId;
    }

    @Override
    public void run() {
        //修改消息状态
        message.setAboutMe(true);
        message.setDownLoad(1);
        // The download status is stored under the message's current id, while the observer and
        // send-status updates below use oldId as passed to onSendSuccess.
        outer.activity.messageDbManager.updateFileDownloadStatus(message.getId(), true, 1, null);
        Log.e("MessageSendListener", "文件发送成功一个！");
        //修改文件消息状态
        ObserverManager.getInstance().notifyObserver(oldId, 100, false);
        MessageDbManager.getInstance(outer.activity).updateMessageSendStatus(oldId, message);
        BroadcastManager.getInstance(outer.activity)
                .sendBroadcast("change_message_state");
        outer.activity.chatAdapter.notifyDataSetChanged();
    }
}
