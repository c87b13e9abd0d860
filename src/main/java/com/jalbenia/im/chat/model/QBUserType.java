package com.jalbenia.im.chat.model;

/**
 * How a user relates to the signed-in user, stored in the database by its code. The codes 0, 1
 * and 2 are also the contact states the contact lists show (add, added, waiting for
 * verification).
 */
public enum QBUserType {
    STRANGER(0),
    FRIEND(1),
    WAITING(2),
    APPLYING(3),
    SELF(4);

    private final int code;

    QBUserType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Code 0, and any unknown code, gives STRANGER.
     */
    public static QBUserType parseByCode(int code) {
        for (QBUserType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return STRANGER;
    }
}
