/*
 * Cancels the upload task registered for one message id through UploadTasksHodler, then marks that
 * message FILEFAILURE.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.wemeeting.ui.util.UploadTasksHodler;

/**
 * 释义：文件上传取消任务
 */
 class UploadCancelTask implements Runnable {
   final ChatActivity chatActivity;
   final String messageId;
   final QBChatMessage  fileMessage;

    UploadCancelTask(ChatActivity chatActivity,String messageId,QBChatMessage  fileMessage) {
        this.chatActivity = chatActivity;
        this.messageId = messageId;
        this.fileMessage = fileMessage;
    }

    @Override
    public void run() {
        UploadTasksHodler.getInstance().cancelTask(messageId);
        Log.w("notifyStopUpload", "do this222");
        fileMessage.setSendState(QBMessageState.FILEFAILURE);
        // There is no break, so every messageData entry with a matching id is marked, along with
        // the passed fileMessage; this task refreshes no adapter.
        for (QBChatMessage qb : chatActivity.messageData) {
            if (qb.getId().equals(messageId)) {
                qb.setSendState(QBMessageState.FILEFAILURE);
            }
        }
    }
}
