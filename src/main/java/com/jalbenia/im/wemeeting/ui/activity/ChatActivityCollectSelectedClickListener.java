/*
 * Saves each selected message as its own favorite. For each one it builds a list of search
 * keywords from the sender and the content, chosen by message type. The sender's full name and
 * memo come from the activity's user database. Types 1, 4 and 9 also add the body, 9 adds the
 * address detail, and 10 adds the article title and description. A message that ends with no
 * keywords is not sent. The selection is cleared once all requests are issued, and the results
 * arrive later through ChatActivityCollectSelectedCallback.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.text.TextUtils;
import android.view.View;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.WMUserFavoritesData;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

import java.util.ArrayList;
import java.util.List;

class ChatActivityCollectSelectedClickListener implements View.OnClickListener {
    final ChatActivity activity;
    final CommonDialog dialog;

    ChatActivityCollectSelectedClickListener(ChatActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Edit mode is left before any check, so an empty selection still ends multi-select.
        activity.setEditMode(false);
        // With a null or empty selection nothing is sent, but the dialog is still dismissed.
        if (SelectMessagesHodler.getInstance().getMessages() != null && SelectMessagesHodler.getInstance().getMessages().size() > 0) {
            List<QBChatMessage> list = new ArrayList<>();
            // The loop runs over this copy, so clearing the holder afterwards does not affect it.
            list.addAll(SelectMessagesHodler.getInstance().getMessages());
            for (QBChatMessage qbChatMessage : list) {
                WMUserFavoritesData wmUserFavoritesData = new WMUserFavoritesData();
                wmUserFavoritesData.setMessage(qbChatMessage);

                List list1 = new ArrayList<>();
                // Types with no case here, such as 6, leave the list empty and are skipped without
                // a toast.
                switch (qbChatMessage.getType()) {
                    case 1:
                        // This break only leaves the switch. A sticker keeps an empty keyword list
                        // and is skipped, with one toast per sticker.
                        if (qbChatMessage.getExtra().getStickerData() != null) {
                            Toaster.shortToast("表情收藏无法展示");
                            break;
                        } else {

                            // The sender is looked up again for each field read. Name and memo are
                            // added in that order, each only if non-empty.
                            if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName())) {
                                list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName());
                            }
                            if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo())) {
                                list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo());
                            }
                            // The body is added even when empty, unlike types 4 and 9, which check
                            // it first.
                            list1.add(qbChatMessage.getBody());
                        }
                        break;
                    // Types 2, 3, 5 and 8 use only the sender's name and memo as keywords.
                    case 2:
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName());
                        }
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo());
                        }
                        break;
                    case 3:
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName());
                        }
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo());
                        }
                        break;
                    case 4:
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName());
                        }
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo());
                        }
                        if (!TextUtils.isEmpty(qbChatMessage.getBody())) {
                            list1.add(qbChatMessage.getBody());
                        }
                        break;
                    case 5:
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName());
                        }
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo());
                        }
                        break;
                    // Cards keep an empty list, so only the toast results and nothing is saved.
                    case 7:
                        Toaster.shortToast("名片收藏无法展示");
                        break;
                    case 8:
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName());
                        }
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo());
                        }
                        break;
                    case 9:
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName());
                        }
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo());
                        }
                        if (!TextUtils.isEmpty(qbChatMessage.getBody())) {
                            list1.add(qbChatMessage.getBody());
                        }
                        // The address detail is added only when an extra exists and its detail is
                        // non-empty.
                        if (qbChatMessage.getExtra() != null && !TextUtils.isEmpty(qbChatMessage.getExtra().getAddressDetail())) {
                            list1.add(qbChatMessage.getExtra().getAddressDetail());
                        }
                        break;
                    case 10:
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getFullName());
                        }
                        if (!TextUtils.isEmpty(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo())) {
                            list1.add(activity.usersDbManager.getUserById1(qbChatMessage.getSenderId()).getMemo());
                        }
                        // The article title and description are each added only if non-empty.
                        if (!TextUtils.isEmpty(qbChatMessage.getExtra().getArticleTitle())) {
                            list1.add(qbChatMessage.getExtra().getArticleTitle());
                        }
                        if (!TextUtils.isEmpty(qbChatMessage.getExtra().getArticleDescription())) {
                            list1.add(qbChatMessage.getExtra().getArticleDescription());
                        }
                        break;
                }
                // The size check is what skips messages with no keywords. Example: selecting one
                // text message and one card sends one request, for the text.
                if (list1 != null && list1.size() > 0) {
                    // Each request carries the message's own type and the key "message" plus its
                    // id, with a fresh callback per message.
                    WMUser.saveUserFavorites(IMManager.getCurrentUserSp().getId(), qbChatMessage, qbChatMessage.getType(), list1, "message" + qbChatMessage.getId(), new ChatActivityCollectSelectedCallback(this));
                }

            }
            // The selection is cleared right after the requests are issued, before any reply
            // arrives.
            SelectMessagesHodler.getInstance().clearMessages();
        }
        dialog.dismiss();
    }
}
