/*
 * Serializable search result for one dialog: the dialog's name, id and avatar, its type, the
 * matched messages, and the keyword searched for. The type is stored as its Integer code and is
 * converted back by getType on each call.
 */
package com.jalbenia.im.wemeeting.ui_demo.model;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.dialog.model.QBDialogType;

import java.io.Serializable;
import java.util.List;

public class MessageSearchResult implements Serializable {
    String dialogName;
    String dialogId;
    String dialogAvatar;
    /**
     * Holds QBDialogType.getCode(), not the enum itself; setType and getType convert between the
     * two.
     */
    Integer type;
    List<QBChatMessage> messages;
    String keyword;//搜索的关键字

    public QBDialogType getType() {
        // Parses the stored code on each call, so getType gives a QBDialogType even though only
        // the Integer is stored.
        return QBDialogType.parseByCode(type);
    }

    public void setType(QBDialogType type) {
        this.type = type.getCode();
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public void setMessages(List<QBChatMessage> messages) {
        this.messages = messages;
    }

    public void setDialogAvatar(String dialogAvatar) {
        this.dialogAvatar = dialogAvatar;
    }

    public String getDialogName() {
        return dialogName;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getDialogAvatar() {
        return dialogAvatar;
    }

    public List<QBChatMessage> getMessages() {
        return messages;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
