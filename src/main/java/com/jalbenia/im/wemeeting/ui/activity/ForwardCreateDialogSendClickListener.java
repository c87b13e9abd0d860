package com.jalbenia.im.wemeeting.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.wemeeting.utils.MyToast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Confirm handler. For each selected dialog it forwards every message in mergeMessageList, then
 * sends the note from messageLeave if one was typed.
 */
class ForwardCreateDialogSendClickListener implements View.OnClickListener {
    final ForwardMessageCreateDialogActivity activity;
    final List selectDialog;
    final EditText messageLeave;
    final CommonDialog mDialog;

    ForwardCreateDialogSendClickListener(ForwardMessageCreateDialogActivity activity, List selectDialog, EditText messageLeave,
            CommonDialog mDialog) {
        this.activity = activity;
        this.selectDialog = selectDialog;
        this.messageLeave = messageLeave;
        this.mDialog = mDialog;
    }

    @Override
    public void onClick(View v) {
        for (QBChatDialog dialog : (List<QBChatDialog>) this.selectDialog) {
            if (this.activity.mergeMessageList != null && this.activity.mergeMessageList.size() > 0) {
                for (QBChatMessage message2 : this.activity.mergeMessageList) {
                    // A fresh message is built for each dialog, so each copy gets its own dialog
                    // id, recipients and send time instead of the source's.
                    QBChatMessage message1 = new QBChatMessage();
                    message1.setExtra(message2.getExtra());
                    message1.setBody(message2.getBody());
                    message1.setType(message2.getType());
                    message1.setDateSent(System.currentTimeMillis());
                    message1.setDialogId(dialog.getDialogId());
                    ArrayList<String> users = new ArrayList();
                    users.addAll(dialog.getOccupants());
                    // Removes the current user from the recipients. Only the first match is
                    // removed, and the break right after remove means the iterator never advances
                    // over the changed list.
                    Iterator it = users.iterator();
                    while (it.hasNext()) {
                        String u = (String) it.next();
                        if (u.equals(IMManager.getCurrentUser().getId())) {
                            users.remove(u);
                            break;
                        }
                    }
                    message1.setRecipientIds(users);
                    message1.setSenderId(IMManager.getCurrentUserSp().getId());
                    message1.setReadIds(new ArrayList());
                    Log.w("转发测试", "转发测试message1" + message1.getDialogId());
                    // A source with a null state, or any state other than FILEFAILURE, is resent.
                    // A source whose file upload failed is only stored locally as FILEFAILURE.
                    if (message2.getSendState() == null || !message2.getSendState().equals(QBMessageState.FILEFAILURE)) {
                        IMManager.getInstance().reSendmessage(message1, message1.getDialogId(), new ForwardCreateDialogCopySendListener(this));
                    } else {
                        Log.d("mergeFileMessage==", "5------fail");
                        message1.setSendState(QBMessageState.FILEFAILURE);
                        MessageDbManager.getInstance(this.activity.context).saveMessage(message1, MainActivity.chattingDialog);
                        this.activity.message.setSendState(QBMessageState.FILEFAILURE);
                        ObserverManager.getInstance().notifyStopUploadObserver(this.activity.message.getId());
                        MessageDbManager.getInstance(this.activity.context).updateMessageSendStatus(this.activity.message.getId(), this.activity.message);
                        BroadcastManager.getInstance(this.activity).sendBroadcast("change_message_state");
                    }
                }
            }
            // The note is sent only when the text is non-empty. Whitespace-only text still goes
            // out.
            if (!TextUtils.isEmpty(this.messageLeave.getText().toString())) {
                QBChatMessage chatMessage = IMManager.getInstance().buildTextMessage(dialog.getDialogId(), this.messageLeave.getText().toString());
                IMManager.getInstance().sendTextMessage(chatMessage, new ForwardCreateDialogNoteSendListener(this));
            }
        }
        // The list is cleared only after every dialog has used it. Left full, it would be
        // forwarded again on the next confirm.
        this.activity.mergeMessageList.clear();
        this.mDialog.dismiss();
        // When the screen was opened from another app, this path returns without setting a result
        // or finishing.
        if (this.activity.isOtherApp) {
            this.activity.showSuccessDialog();
            return;
        }
        Log.d("MyToast---", "111111");
        MyToast.makeText(this.activity.context, "发送成功", 2000, R.drawable.icon_success).show();
        App.getInstance().getMainActivity().refreshDialog();
        this.activity.setResult(Activity.RESULT_OK, new Intent());
        this.activity.finish();
    }
}
