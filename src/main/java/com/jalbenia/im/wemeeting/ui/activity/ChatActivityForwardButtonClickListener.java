package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;

class ChatActivityForwardButtonClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivityForwardButtonClickListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onClick(View view) {
        // Same guard as the collection button: a null or empty selection gets a toast and no
        // dialog opens.
        if (SelectMessagesHodler.getInstance().getMessages() == null || SelectMessagesHodler.getInstance().getMessages().size() <= 0) {
            Toaster.shortToast("消息条数不能为0");
        } else {
            activity.showForwardTyPeDialog();
        }
    }
}
