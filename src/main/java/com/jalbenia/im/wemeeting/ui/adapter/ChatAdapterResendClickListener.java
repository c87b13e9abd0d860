package com.jalbenia.im.wemeeting.ui.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;

import java.io.File;

/**
 * Resends a failed message on tap, choosing the path by type and state, then arms a five-second
 * failure check.
 */
class ChatAdapterResendClickListener implements View.OnClickListener {
    final ChatAdapter adapter;
    final QBChatMessage chatMessage;

    ChatAdapterResendClickListener(ChatAdapter chatAdapter, QBChatMessage chatMessage) {
        this.adapter = chatAdapter;
        this.chatMessage = chatMessage;
    }

    @Override
    public void onClick(View v) {
        String urlImage;
        String url = this.chatMessage.getBody();
        // For type 4 in FILEFAILURE, an empty body goes to reSendFileMessage with stopUpload
        // cleared, and a non-empty body goes to sendOldFileMessage.
        if (this.chatMessage.getType() == 4 && this.chatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
            this.chatMessage.setSendState(QBMessageState.SENDING);
            this.adapter.notifyDataSetChanged();
            if (TextUtils.isEmpty(this.chatMessage.getBody())) {
                this.adapter.context.stopUpload = null;
                Log.e("sendNewFileMessage", this.chatMessage.getId());
                this.adapter.context.reSendFileMessage(this.chatMessage);
            } else {
                Log.e("sendOldFileMessage", this.chatMessage.toString());
                this.adapter.context.sendOldFileMessage(this.chatMessage, true);
            }
        } else if (this.chatMessage.getType() == 8 && this.chatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
            Log.e("sendFailureMessage", "yes do this==resendMergeMessage");
            this.chatMessage.setSendState(QBMessageState.SENDING);
            this.adapter.context.resendMergeMessage(this.chatMessage);
        } else {
            Log.e("sendFailureMessage", "yes do this");
            this.chatMessage.setSendState(QBMessageState.SENDING);
            this.adapter.notifyDataSetChanged();
            // A type 3 body that does not start with http is resent from the file at getLocalBody;
            // if that file is missing, no send starts.
            if (this.chatMessage.getType() != 3 || (url != null && url.startsWith("http"))) {
                this.adapter.context.resendMessage(this.chatMessage);
            } else {
                urlImage = this.chatMessage.getLocalBody();
                File file = new File(urlImage);
                if (file.exists()) {
                    this.adapter.context.resendImage(this.chatMessage, file, this.chatMessage.getDialogId());
                }
            }
        }
        // Posted on every tap whatever branch ran; Handler() binds to the calling thread's looper.
        new Handler().postDelayed(new ChatAdapterResendTimeoutRunnable(this), 5000);
    }
}
