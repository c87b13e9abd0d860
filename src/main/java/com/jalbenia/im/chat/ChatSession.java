package com.jalbenia.im.chat;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;

/**
 * The signed-in user of the chat: the one the chat socket was opened for, else the one kept in the
 * preferences (before the socket is up, or after it was closed).
 */
public class ChatSession {

    public static QBUser getCurrentUser() {
        QBUser user = QBChatService.getInstance().currentUser;
        return user != null ? user : SharedPreferencesUtil.getQbUser();
    }
}
