package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.MessageRecords;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.Collections;

class ChatActivityServerHistoryCallback implements QBEntityCallback<MessageRecords> {
    final ChatActivity activity;

    ChatActivityServerHistoryCallback(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * On failure the loading header is hidden and the messages are filled from the local database.
     */
    public void onError(QBResponseException e, Bundle bundle) {
        this.activity.messagesListView.removeHeaderView(this.activity.headViewLoading);
        this.activity.loadMessageFromDB();
        if (e.getErrorCode() == 10004) {
            UserManager.logout(App.context, ChatActivity.TAG + "--6");
        }
        // Falls back to a fixed text when the server gives no message.
        if (TextUtils.isEmpty(e.getMessage())) {
            Toaster.shortToast("服务器异常");
        } else {
            Toaster.shortToast(e.getMessage());
        }
    }

    public void onSuccess(MessageRecords records, Bundle bundle) {
        // Set first; cleared again below when the page is short or empty.
        this.activity.canLoading = true;
        Log.w("pullCount", records.getPullCount() + "");
        Log.w("count", records.getCount() + "");
        ArrayList<QBChatMessage> messageList = records.getMessageList();
        if (messageList != null) {
            // Reversed before saving and display, so index 0 below is the first element after
            // reversal.
            Collections.reverse(messageList);
        }
        if ((messageList != null) && (messageList.size() > 0)) {
            MessageDbManager.getInstance(this.activity).saveAllMessagesRead(messageList);
            this.activity.chatAdapter.addList(messageList);
            this.activity.messagesListView.removeHeaderView(this.activity.headViewLoading);
            // Keeps the view near where the new batch ends, with a 30 dp offset.
            this.activity.messagesListView.setSelectionFromTop(messageList.size() - this.activity.messagesListView.getHeaderViewsCount(), DensityUtils.dp2px(this.activity, 30.0F));
            // Fewer than a full page means there is nothing older to load
            if (messageList.size() < 15) {
                this.activity.canLoading = false;
            }
            // lastMsgId comes from the first message after the reversal.
            this.activity.lastMsgId = messageList.get(0).getId();
            return;
        }
        // A null or empty page stops further loading.
        this.activity.messagesListView.removeHeaderView(this.activity.headViewLoading);
        this.activity.canLoading = false;
    }
}
