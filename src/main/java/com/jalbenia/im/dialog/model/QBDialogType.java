/*
 * Maps the integer dialog type codes used in dialog JSON to enum constants and back.
 */
package com.jalbenia.im.dialog.model;

public enum QBDialogType {
    PUBLIC_GROUP(1), GROUP(2), PRIVATE(3), INVALID(-1);

    private int code;

    private QBDialogType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans every constant in turn; a code with no match returns null, not INVALID.
     */
    public static QBDialogType parseByCode(int code) {
        for (QBDialogType dialogType : QBDialogType.values()) {
            if (dialogType.getCode() == code) {
                return dialogType;
            }
        }
        return null;
    }
}
