package com.jalbenia.im.contacts.model;

import com.jalbenia.im.chat.model.QBChatMessage;

import java.util.ArrayList;

/**
 * One page of a dialog's message history: {"count":n,"pullCount":n,"messageList":[message...]}.
 */
public class MessageRecords {

    /** How many messages the dialog holds in all. */
    private int count;
    /** How many messages came before this page. */
    private int pullCount;
    private ArrayList<QBChatMessage> messageList;

    public int getCount() {
        return count;
    }

    public int getPullCount() {
        return pullCount;
    }

    public ArrayList<QBChatMessage> getMessageList() {
        return messageList;
    }
}
