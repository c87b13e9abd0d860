package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;

import java.util.ArrayList;
import java.util.List;

class ChatActivityCollectButtonClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivityCollectButtonClickListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onClick(View view) {
        // A null or empty selection gets a toast and nothing else happens.
        if (SelectMessagesHodler.getInstance().getMessages() == null || SelectMessagesHodler.getInstance().getMessages().size() <= 0) {
            Toaster.shortToast("消息条数不能为0");
            return;
        }
        List<QBChatMessage> temp1 = new ArrayList();
        List<QBChatMessage> temp2 = new ArrayList();
        // The loop works on a copy, so the holder's own list is not changed while filtering.
        temp1.addAll(SelectMessagesHodler.getInstance().getMessages());
        for (QBChatMessage message : temp1) {
            // Type 1 matches only when it carries sticker data; type 7 always matches.
            if (message.getType() == 1) {
                if (message.getExtra().getStickerData() != null) {
                    temp2.add(message);
                }
            } else if (message.getType() == 7) {
                temp2.add(message);
            }
        }
        // With no matches the type dialog opens; otherwise the tip gets the matched messages.
        if (temp2 == null || temp2.size() <= 0) {
            activity.showCollectionTyPeDialog();
        } else {
            activity.showCollectionTip(temp2);
        }
    }
}
