/*
 * Keeps one process-wide selection of file messages keyed by message id, with a running byte total
 * taken from each message's extra size. putFile and removeFile change the map and the total first,
 * then tell the size listener the new count and the file listener which message was passed in.
 * clear() also drops both listeners, so they must be set again before the next selection.
 */
package com.jalbenia.im.wemeeting.ui.util;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 该类用于记录被选择的文件消息
 */
public class SelectFilesHodler {
    /**
     * One entry per message id; putting a message whose id is already stored replaces it.
     */
    private HashMap<String, QBChatMessage> qbFileSparseArray = new HashMap<>();
    private static SelectFilesHodler instance;
    private long selectedFileSize = 0;
    private OnSizeChangeListener onSizeChangeListener;
    private OnFileChangeListener onFileChangeListener;

    private SelectFilesHodler() {
    }

    public static synchronized SelectFilesHodler getInstance(){
        if (instance == null){
            instance = new SelectFilesHodler();
        }
        return instance;
    }

    /**
     * Matches on id alone, not on the message object.
     */
    public boolean contains(QBChatMessage qbFileMessage){
        QBChatMessage message = getFileById(qbFileMessage.getId());
        return (message != null);
    }

    public void putFiles(List<QBChatMessage> qbFileMessages){
        for(QBChatMessage message : qbFileMessages){
            putFile(message);
        }
    }

    /**
     * Every message passed in must have a non-null getExtra(), or reading its size throws.
     */
    public void putFile(QBChatMessage qbFileMessage){
        // The replaced message's size is taken off before the new one is added, so re-selecting
        // changes the total by the difference: 300 stored, put again as 250, gives 300 - 300 + 250
        // = 250.
        QBChatMessage previous = qbFileSparseArray.put(qbFileMessage.getId(), qbFileMessage);
        if (previous != null){
            selectedFileSize -= previous.getExtra().getSize();
        }
        selectedFileSize += qbFileMessage.getExtra().getSize();
        Log.w("putfile","size==="+qbFileSparseArray.size());
        Log.w("putfile","isNUll?==="+(onSizeChangeListener == null));
        if (onSizeChangeListener != null){
            onSizeChangeListener.onSizeChange(SelectFilesHodler.this.size());
        }
        if (onFileChangeListener != null){
            onFileChangeListener.onFileAdd(qbFileMessage);
        }
    }

    public void removeFile(QBChatMessage qbFileMessage){
        // Listeners are called even if the id was not stored, and they get the argument rather
        // than the stored message.
        QBChatMessage removed = qbFileSparseArray.remove(qbFileMessage.getId());
        // The total is only reduced for a stored message while it is positive, so removals after clear() leave it at 0.
        if (removed != null && selectedFileSize > 0){
            // With a total of 40 and a removed size of 90, Math.max leaves 0 rather than -50.
            selectedFileSize = Math.max(0, selectedFileSize - removed.getExtra().getSize());
        }
        Log.w("putfile","2size==="+qbFileSparseArray.size());
        Log.w("putfile","2isNUll?==="+(onSizeChangeListener == null));
        if (onSizeChangeListener != null){
            onSizeChangeListener.onSizeChange(SelectFilesHodler.this.size());
        }
        if (onFileChangeListener != null){
            onFileChangeListener.onFileRemove(qbFileMessage);
        }
    }

    public QBChatMessage getFileById(String id) {
        return qbFileSparseArray.get(id);
    }

    /**
     * Unknown ids are left out, and the result keeps the order of the ids given.
     */
    public List<QBChatMessage> getFilesByIds(List<String> ids){
        List<QBChatMessage> filelist = new ArrayList<>();
        for(String id : ids){
            QBChatMessage message = getFileById(id);
            if (message != null){
                filelist.add(message);
            }
        }
        return filelist;
    }

    /**
     * Returns a fresh list on each call, ordered as the HashMap iterates, not by selection order.
     */
    public List<QBChatMessage> getSelectedFiles(){
        List<QBChatMessage> messages = new ArrayList<>();
        Set<Map.Entry<String, QBChatMessage>> qbFileMessagesSet = qbFileSparseArray.entrySet();
        for(Map.Entry<String, QBChatMessage> entry : qbFileMessagesSet){
            String key = entry.getKey();
            QBChatMessage message = entry.getValue();
            if (message != null){
                messages.add(message);
            }
        }
        return messages;
    }

    public int size(){
        return getSelectedFiles().size();
    }

    public long getSelectedFileSize(){
        return selectedFileSize;
    }

    public void clear(){
        selectedFileSize = 0;
        qbFileSparseArray.clear();
        onSizeChangeListener = null;
        onFileChangeListener = null;
    }

    /**
     * Leaves the running total and the listeners unchanged; only the map is emptied.
     */
    public void clearFileMessagesSparseArray(){
        qbFileSparseArray.clear();
    }

    public void setOnSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
        this.onSizeChangeListener = onSizeChangeListener;
    }

    public void setOnFileChangeListener(OnFileChangeListener onFileChangeListener){
        this.onFileChangeListener = onFileChangeListener;
    }

    public interface OnSizeChangeListener {
        void onSizeChange(int size);
    }

    public interface OnFileChangeListener{
        void onFileAdd(QBChatMessage qbFileMessage);
        void onFileRemove(QBChatMessage qbFileMessage);
    }
}
