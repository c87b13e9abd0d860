/*
 * Handles confirming a dialog about selected messages that cannot be collected. Those messages are
 * dropped from the shared selection, and the collection-type dialog reopens only if some selection
 * remains.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.content.DialogInterface;

import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

import java.util.List;

class ChatActivityCantCollectDialogListener implements DialogInterface.OnClickListener {
    final ChatActivity activity;
    final List         cantCollection;
    final CommonDialog dialog;

    ChatActivityCantCollectDialogListener(ChatActivity activity, List cantCollection, CommonDialog dialog) {
        this.activity = activity;
        this.cantCollection = cantCollection;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SelectMessagesHodler.getInstance().removeMessages(cantCollection);
        // If every selected message was removed, no type dialog opens; the stored CommonDialog is
        // dismissed in both cases.
        if (SelectMessagesHodler.getInstance().getMessages() != null && SelectMessagesHodler.getInstance().getMessages().size() > 0) {
            activity.showCollectionTyPeDialog();
        }
        // this.dialog is the CommonDialog field, not the DialogInterface parameter that shadows it
        // here.
        this.dialog.dismiss();
    }
}
