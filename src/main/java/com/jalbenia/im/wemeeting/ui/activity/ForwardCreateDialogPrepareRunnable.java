package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Handler;

import com.jalbenia.im.dialog.model.QBChatDialog;

import java.util.List;

/**
 * Prepares the forward and reports through the handler. isMergeForward 2 sends 0. isMergeForward
 * 1, or a type 8 message, runs handleMergeMessage for each selected dialog, then sends 1. Anything
 * else sends 1 directly.
 */
class ForwardCreateDialogPrepareRunnable implements Runnable {
    final ForwardMessageCreateDialogActivity activity;
    final Handler handler;
    final List selectDialog;

    ForwardCreateDialogPrepareRunnable(ForwardMessageCreateDialogActivity activity, Handler handler, List selectDialog) {
        this.activity = activity;
        this.handler = handler;
        this.selectDialog = selectDialog;
    }

    @Override
    public void run() {
        if (this.activity.isMergeForward == 2) {
            this.handler.sendEmptyMessage(0);
        } else if (this.activity.isMergeForward == 1) {
            for (QBChatDialog dialog : (List<QBChatDialog>) this.selectDialog) {
                // Passes null here, while type 8 passes the message itself.
                this.activity.handleMergeMessage(dialog.getDialogId(), null);
            }
            this.handler.sendEmptyMessage(1);
        } else if (this.activity.message.getType() == 8) {
            for (QBChatDialog dialog2 : (List<QBChatDialog>) this.selectDialog) {
                this.activity.handleMergeMessage(dialog2.getDialogId(), this.activity.message);
            }
            this.handler.sendEmptyMessage(1);
        } else {
            this.handler.sendEmptyMessage(1);
        }
    }
}
