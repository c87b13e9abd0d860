/*
 * Holds one process-wide list of selected chat messages plus the forward screen's multi-select
 * flag and forward kind. Messages are added and removed one at a time, and getMessages hands out
 * that same list, so changes callers make to it go straight into the selection.
 */
package com.jalbenia.im.wemeeting.ui.util;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类用于记录被选择的消息
 */
public class SelectMessagesHodler {



    private static SelectMessagesHodler instance;
    private List<QBChatMessage> messages = new ArrayList<>();
    /**
     * Whether the forward screen is in multi-select mode, and its forward kind (1 merged, 2 one by
     * one).
     */
    private boolean showCheckBoxForward;
    private int isMergeForward;

    private SelectMessagesHodler() {
    }

    public static synchronized SelectMessagesHodler getInstance(){
        if (instance == null){
            instance = new SelectMessagesHodler();
        }
        return instance;
    }

    /**
     * Uses the message's equals, so the result depends on how QBChatMessage compares.
     */
    public boolean containsMessage(QBChatMessage qbChatMessage){
        boolean flag = false;
        if (messages != null&&messages .size()>0){
           flag=  messages.contains(qbChatMessage);
        }
        return flag;
    }

    /**
     * No duplicate check: adding the same message twice stores two entries, and one removeMessage
     * call takes out only the first.
     */
    public void putMessage(QBChatMessage qbChatMessage){
        Log.e("SelectMessagesHodler--",qbChatMessage.toString());
        messages.add(qbChatMessage);
    }

    public void removeMessage(QBChatMessage qbChatMessage){
        if (messages != null&&messages .size()>0){
            messages.remove(qbChatMessage);
        }
    }

    /**
     * The parameter shadows the field, hence this.messages below; once the stored list is empty,
     * the remaining items are skipped.
     */
    public void removeMessages(List<QBChatMessage> messages){

        for(QBChatMessage qbChatMessage : messages){
            if (this.messages != null&&this.messages .size()>0) {
                Log.e("SelectMessagesHodler--", "removemessages-=-=-==-"+qbChatMessage.toString());
                removeMessage(qbChatMessage);
            }
        }
    }

    public List<QBChatMessage> getMessages(){
        return messages;
    }

    public boolean getShowCheckBoxForward() {
        return showCheckBoxForward;
    }

    public void setShowCheckBoxForward(boolean showCheckBoxForward) {
        this.showCheckBoxForward = showCheckBoxForward;
    }

    public void setIsMergeForward(int isMergeForward) {
        this.isMergeForward = isMergeForward;
    }

    public void clearMessages(){
        if(messages!=null){
            messages.clear();
        }
    }

}
