/*
 * Holds a Gson-parsed "dialogs" array; getEntity returns its first dialog, or null when the array
 * is empty.
 */
package com.jalbenia.im.dialog.model;

import com.jalbenia.im.core.model.QBEntityWrap;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QBChatDialogWrap implements QBEntityWrap {
    @SerializedName("dialogs")
    ArrayList<QBChatDialog> dialogs;

    public QBChatDialog getEntity() {
        return this.dialogs.isEmpty() ? null : this.dialogs.get(0);
    }
}
