package com.jalbenia.im.wemeeting.core.fragment;

import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.App;

/**
 * Background work of the conversation list.
 */
class ProgressBarUtil {

    /**
     * Deletes the stored chat history of a deleted private conversation: the other member's id is
     * looked up, and every message of the private dialog with that member is removed.
     */
    static class DialogStuff implements Runnable {

        private final QBChatDialog dialog;

        DialogStuff(QBChatDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            String dialogId = dialog.getDialogId();
            String opponentId = QbDialogUtils.getOpponentIdForPrivateDialog(dialog);
            if (opponentId != null) {
                QBChatDialog privateDialog = QbDialogDbManager.getInstance(App.context).getPrivateDialogByUserId(opponentId);
                if (privateDialog != null) {
                    dialogId = privateDialog.getDialogId();
                }
            }
            MessageDbManager.getInstance(App.context).deleteMessagesByDialogId(dialogId);
        }
    }
}
