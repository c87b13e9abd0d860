package com.jalbenia.im.chat.model;

/**
 * Send state of a message, stored in the database by its code.
 */
public enum QBMessageState {
    SENDING(1),
    SUCCESS(2),
    FAILURE(3),
    FILEFAILURE(4);

    private final int code;

    QBMessageState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code counts as SUCCESS, the state of a message that came from the server.
     */
    public static QBMessageState parseByCode(int code) {
        for (QBMessageState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return SUCCESS;
    }
}
