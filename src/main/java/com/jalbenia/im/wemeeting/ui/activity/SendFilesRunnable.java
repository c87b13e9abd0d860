/*
 * Turns each item of a list of file messages into a Handler message for ChatActivity. Each item is
 * copied into a new QBChatMessage of type 4. Ids containing "wemeeting" get a fresh file message
 * built for the open dialog and sent with what 0; others are sent as the copy with what 1. Both
 * use the bundle key "fileMessage".
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;
import android.os.Message;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;

import java.util.List;

class SendFilesRunnable implements Runnable {
    private final ChatActivity activity;
    /**
     * Raw list: every element must be a QBChatMessage, or the casts below throw
     * ClassCastException.
     */
    private final List files;

    SendFilesRunnable(ChatActivity activity, List files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public void run() {
        for (int i = 0; i < files.size(); i++) {
            QBChatMessage qbChatMessage = new QBChatMessage();
            qbChatMessage.setBody(((QBChatMessage) files.get(i)).getBody());
            qbChatMessage.setExtra(((QBChatMessage) files.get(i)).getExtra());
            qbChatMessage.setSenderId(((QBChatMessage) files.get(i)).getSenderId());
            qbChatMessage.setId(((QBChatMessage) files.get(i)).getId());
            qbChatMessage.setDialogId(((QBChatMessage) files.get(i)).getDialogId());
            qbChatMessage.setType(4);
            // On this path only name, size, file type and path from the extra carry into the
            // rebuilt message; the copied id, body and sender are not passed on.
            if (qbChatMessage.getId().contains("wemeeting")) {
                QBChatMessage fileMessage = IMManager.getInstance().buildNewFileMessage(activity.qbDialog.getDialogId(),
                        activity.qbDialog.getOccupants(), qbChatMessage.getExtra().getName(),
                        qbChatMessage.getExtra().getSize(), qbChatMessage.getExtra().getFileType(), qbChatMessage.getExtra().getFilePath());
                Message msg = new Message();
                msg.what = 0;
                Bundle data = new Bundle();
                data.putSerializable("fileMessage", fileMessage);
                msg.setData(data);
                activity.mHandler1.sendMessage(msg);
            } else {
                Message message1 = new Message();
                message1.what = 1;
                Bundle data1 = new Bundle();
                data1.putSerializable("fileMessage", qbChatMessage);
                message1.setData(data1);
                activity.mHandler1.sendMessage(message1);
            }
        }
    }
}
