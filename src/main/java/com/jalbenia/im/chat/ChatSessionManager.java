package com.jalbenia.im.chat;

import com.jalbenia.im.contacts.model.QBUser;

import internet.callback.QBEntityCallback;

/**
 * Opens the chat socket for a signed-in user and tells whether it is up.
 */
public class ChatSessionManager {

    private static ChatSessionManager instance;

    public static synchronized ChatSessionManager getInstance() {
        if (instance == null) {
            instance = new ChatSessionManager();
        }
        return instance;
    }

    private ChatSessionManager() {
    }

    /**
     * Connects the socket with the IM token, the user and the device id; the callback hears that the
     * connection was started (or that the chat endpoint is not a valid URI).
     */
    public void connect(String token, QBUser user, String deviceUuid, QBEntityCallback<Void> callback) {
        QBChatService.getInstance().login(token, user, deviceUuid, callback);
    }

    public boolean isConnected() {
        return QBChatService.getInstance().isSocketAlive();
    }

    public static QBUser getCurrentUser() {
        return ChatSession.getCurrentUser();
    }
}
