/*
 * Handles the collect action in a message's long-press popup. It reads the message and adapter
 * through the long-press listener it was built with, and gathers search keys in a switch on the
 * message type. An empty list ends in a failure toast; otherwise the keys go to
 * WMUser.saveUserFavorites with a ChatAdapterStickerMenuCollectCallback that reports the result.
 * Local collection storage happens only in that callback, after the server answers. The popup
 * stored on the adapter is dismissed at the end of the click.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.text.TextUtils;
import android.view.View;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.WMUserFavoritesData;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a list of strings from the message by type and saves it with saveUserFavorites unless the
 * list ends up empty.
 */
class ChatAdapterStickerMenuCollectClickListener implements View.OnClickListener {
    /**
     * Gives access to the pressed message, the adapter whose context drives the user lookups, and
     * the adapter's popupWindow that this click closes.
     */
    final ChatAdapterStickerLongClickListener menu;

    ChatAdapterStickerMenuCollectClickListener(ChatAdapterStickerLongClickListener menu) {
        this.menu = menu;
    }

    /**
     * The message is the one captured when the long press built the popup, so the click collects
     * that message even if the list has changed since.
     */
    @Override
    public void onClick(View v) {
        WMUserFavoritesData collectionsInfo = new WMUserFavoritesData();
        collectionsInfo.setMessage(this.menu.chatMessage);
        // Keys keep insertion order: full name, nickname, then any type-specific text. Nothing
        // removes duplicates, so a nickname equal to the full name is sent twice.
        List<String> collectionsList = new ArrayList();
        // Every case dereferences getUserById1 for the sender directly, so the sender must have a
        // record in QbUsersDbManager.
        switch (this.menu.chatMessage.getType()) {
            // Example: full name "Ann", empty nickname and body "hi" give ["Ann", "hi"]. With all
            // three empty, the list still holds the lone body entry, so a save request is sent.
            case 1:
                // The check reads the sender's record, and the value added is the sender's
                // full name.
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName())) {
                    // Each check and each add calls getInstance and getUserById1 afresh, so one
                    // case can look up the same sender four times.
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName());
                }
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName());
                }
                // Type 1 adds the body unconditionally, even when empty, so its list is never
                // empty.
                collectionsList.add(this.menu.chatMessage.getBody());
                break;
            // Types 2, 3, 5 and 8 collect only the two sender names. A sender with neither a full
            // name nor a nickname leaves the list empty, and no save is sent.
            case 2:
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName());
                }
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName());
                    // This break inside the if leaves the switch just as the following break does,
                    // so both branches end the case the same way.
                    break;
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName());
                }
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName());
                    break;
                }
                break;
            // Example: full name "Ann", nickname "Annie" and body "x" give ["Ann", "Annie", "x"].
            case 4:
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName());
                }
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName());
                }
                // Type 4 adds the body only when non-empty; with both name checks failing and no
                // body, nothing is saved.
                if (!TextUtils.isEmpty(this.menu.chatMessage.getBody())) {
                    collectionsList.add(this.menu.chatMessage.getBody());
                    break;
                }
                break;
            case 5:
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName());
                }
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName());
                    break;
                }
                break;
            case 7:
                // Type 7 adds nothing, so it also hits the failure toast below and no request is
                // sent.
                Toaster.shortToast("名片收藏无法展示");
                // The break keeps type 7 out of type 8's name checks, so even a sender with names
                // adds no keys.
                break;
            case 8:
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName());
                }
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName());
                    break;
                }
                break;
            // Type 9 can yield up to four keys, each added only when non-empty: full name,
            // nickname, body and the extra's address detail.
            case 9:
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName());
                }
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName());
                }
                // The body and the address are checked separately, so a location with an empty
                // body can still produce a key from its address alone.
                if (!TextUtils.isEmpty(this.menu.chatMessage.getBody())) {
                    collectionsList.add(this.menu.chatMessage.getBody());
                }
                // The address detail is read only when an extra exists.
                if (this.menu.chatMessage.getExtra() != null && !TextUtils.isEmpty(this.menu.chatMessage.getExtra().getAddressDetail())) {
                    collectionsList.add(this.menu.chatMessage.getExtra().getAddressDetail());
                }
                break;
            // Type 10 can yield up to four keys, each added only when non-empty: full name,
            // nickname, article title and article description.
            case 10:
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getFullName());
                }
                if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName())) {
                    collectionsList.add(QbUsersDbManager.getInstance(this.menu.adapter.context).getUserById1(this.menu.chatMessage.getSenderId()).getNickName());
                }
                // Type 10 reads title and description from getExtra() with no null check, so such
                // messages need an extra.
                if (!TextUtils.isEmpty(this.menu.chatMessage.getExtra().getArticleTitle())) {
                    collectionsList.add(this.menu.chatMessage.getExtra().getArticleTitle());
                }
                if (!TextUtils.isEmpty(this.menu.chatMessage.getExtra().getArticleDescription())) {
                    collectionsList.add(this.menu.chatMessage.getExtra().getArticleDescription());
                    break;
                }
                break;
        }
        // Type 6, type 7 and any unlisted type leave the list empty, so no request is sent.
        if (collectionsList == null || collectionsList.size() <= 0) {
            // This path makes no request and creates no callback, so nothing is written to the
            // local collections store.
            Toaster.shortToast("收藏失败！");
        } else {
            // The key is "message" followed by the id, e.g. "message42" for id 42.
            WMUser.saveUserFavorites(IMManager.getCurrentUser().getId(), this.menu.chatMessage, this.menu.chatMessage.getType(), collectionsList, "message" + this.menu.chatMessage.getId(), new ChatAdapterStickerMenuCollectCallback(this));
        }
        // The popup closes on every path, before the asynchronous save answers.
        this.menu.adapter.popupWindow.dismiss();
    }
}
