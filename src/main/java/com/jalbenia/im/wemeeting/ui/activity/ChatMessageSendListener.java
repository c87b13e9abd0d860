/*
 * Relays send events for chat messages to ChatActivity. Success is handed to UploadSuccessRunnable
 * on the UI thread. Sending and failure notices go straight to the activity on the caller's
 * thread. A file failure is recorded in the message, the upload observer, the database and a
 * broadcast before the list is refreshed.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;

import org.json.JSONObject;

class ChatMessageSendListener implements MessageSendListener {
    /**
     * Package-visible so the runnables created here can reach the activity through it.
     */
    final ChatActivity activity;

    ChatMessageSendListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSendSuccess(final String oldId, final String dialogId, final QBChatMessage message, String extension) {
        activity.runOnUiThread(new UploadSuccessRunnable(this, message, oldId));
    }

    @Override
    public void onSending(final String dialogId, final QBChatMessage message, String oldId) {
        activity.onSendingAddNewMessage(message, oldId, dialogId);
    }

    @Override
    public void onSendFailure(final JSONObject jsonObject, final QBChatMessage message, final String oldId) {
        activity.onSendFailureNotify(jsonObject, message);
    }

    @Override
    public void onFileFailure(final QBChatMessage message, String oldId) {
        Log.d("fileFailureMessage5", message.getId());
        //设置文件发送失败
        message.setSendState(QBMessageState.FILEFAILURE);
        ObserverManager.getInstance().notifyStopUploadObserver(message.getId());
        MessageDbManager.getInstance(activity)
                .updateMessageSendStatus(message.getId(), message);
        BroadcastManager.getInstance(activity)
                .sendBroadcast("change_message_state");
        //刷新一下adapter快速检测设置文件发送失败状态
        activity.runOnUiThread(new RefreshAdapterRunnable(this));
        // Only a message of the dialog now open is merged into the visible list; the database and
        // broadcast updates above happen for a message of any dialog.
        if (message.getDialogId().equals(activity.qbDialog.getDialogId())) {
            //将文件发送失败的消息替换到原来的消息
            activity.runOnUiThread(new FileFailureRunnable(this, message));
        }
    }
}
