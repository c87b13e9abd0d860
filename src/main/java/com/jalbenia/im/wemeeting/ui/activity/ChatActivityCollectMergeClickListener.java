/*
 * Builds one merged-record message out of all selected messages and saves it to the current user's
 * favorites. The message gets type 8, a body naming the chat, the dialog's id and the current user
 * as sender. A sorted copy of the selection goes into its extra. The save request reports to
 * ChatActivityCollectMergeCallback, which clears the selection on success.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.text.TextUtils;
import android.view.View;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.WMUserFavoritesData;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.chat.utils.MergeMessageComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ChatActivityCollectMergeClickListener implements View.OnClickListener {
    final ChatActivity activity;
    final CommonDialog dialog;

    ChatActivityCollectMergeClickListener(ChatActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        activity.setEditMode(false);
        QBChatMessage qbChatMessage = new QBChatMessage();
        qbChatMessage.setType(8);
        // Group chats name only the dialog; other dialog types name the other party, then "和" and
        // the current user's full name.
        if (activity.qbDialog.getType().equals(QBDialogType.GROUP)) {
            qbChatMessage.setBody(QbDialogUtils.getDialogNameExceptSelf(activity.qbDialog) + "的聊天记录");
        } else {
            qbChatMessage.setBody(QbDialogUtils.getDialogNameExceptSelf(activity.qbDialog) + "和" + IMManager.getCurrentUser().getFullName() + "的聊天记录");
        }
        qbChatMessage.setDialogId(activity.qbDialog.getDialogId());
        qbChatMessage.setSenderId(IMManager.getCurrentUserSp().getId());
        List<QBChatMessage> list = new ArrayList<>();
        // Sorting works on this new list, so the holder's own list keeps its order.
        list.addAll(SelectMessagesHodler.getInstance().getMessages());
        MergeMessageComparator mergeMessageComparator = new MergeMessageComparator();
        Collections.sort(list, mergeMessageComparator);
        ChatMessageExtra dataExtra = new ChatMessageExtra();
        dataExtra.setMergeMessageList(list);
        qbChatMessage.setExtra(dataExtra);
        WMUserFavoritesData wmUserFavoritesData = new WMUserFavoritesData();
        wmUserFavoritesData.setMessage(qbChatMessage);

        // Search keywords sent with the favorite: the current user's full name and memo, each only
        // if non-empty; an empty list is still sent.
        List list1 = new ArrayList();
        if (!TextUtils.isEmpty(IMManager.getCurrentUserSp().getFullName())) {
            list1.add(IMManager.getCurrentUserSp().getFullName());
        }
        if (!TextUtils.isEmpty(IMManager.getCurrentUserSp().getMemo())) {
            list1.add(IMManager.getCurrentUserSp().getMemo());
        }
        // Type 8 matches the message type set above, and the key is "message" plus the new
        // message's id.
        WMUser.saveUserFavorites(IMManager.getCurrentUserSp().getId(), qbChatMessage, 8, list1, "message" + qbChatMessage.getId(), new ChatActivityCollectMergeCallback(this));
        // The dialog closes as soon as the request is issued, without waiting for the reply.
        dialog.dismiss();

    }
}
