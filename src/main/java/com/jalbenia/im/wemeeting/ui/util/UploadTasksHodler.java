/*
 * Tracks in-progress uploads by message id: each id maps to the cancel handles of its requests,
 * and cancelTask cancels them all and forgets the id. A second map keeps the chat message for each
 * id, and stopUpload marks the one message whose remaining chunks should not be sent.
 */
package com.jalbenia.im.wemeeting.ui.util;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;

import com.jalbenia.im.appInternet.QBRequestCanceler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 该类用于记录文件上传任务，可按id取消
 */
public class UploadTasksHodler {
    private Map<String, List<QBRequestCanceler>> uploadTasks = new HashMap<>();
    private Map<String, QBChatMessage> fileMessagesMap = new HashMap<>();
    /**
     * Id of the message whose chunked upload was stopped; chunks not yet started for it are not
     * sent. Null when no upload is stopped.
     */
    private volatile String stopUpload;
    private static UploadTasksHodler instance;

    private UploadTasksHodler() {
    }

    public static synchronized UploadTasksHodler getInstance(){
        if (instance == null){
            instance = new UploadTasksHodler();
        }
        return instance;
    }

    /**
     * Stores the given list object itself, so later single-handle putTask calls for this id append
     * to it unless it is empty.
     */
    public void putTask(String id, List<QBRequestCanceler> task){
        uploadTasks.put(id, task);
    }

    public void putTask(String id, QBRequestCanceler task){
        List<QBRequestCanceler> taskslist = uploadTasks.get(id);
        // An empty stored list is replaced by a new one, so the caller's empty list is left
        // untouched.
        if (taskslist == null || taskslist.size() == 0){
            taskslist = new ArrayList<>();
        }
        taskslist.add(task);
        uploadTasks.put(id, taskslist);
    }

    /**
     * Handles are cancelled in list order before the id is removed; an unknown id only triggers
     * the removal.
     */
    public void cancelTask(String id){
        Set<Map.Entry<String, List<QBRequestCanceler>>> tasksSet = uploadTasks.entrySet();
        for(Map.Entry<String, List<QBRequestCanceler>> entry : tasksSet){
            String key = entry.getKey();
            if (key.equals(id)){
                List<QBRequestCanceler> value = entry.getValue();
                 for(int i = 0; i < value.size(); i ++){
                    Log.d("UploadTasksHodler---2","取消了一个任务");
                    QBRequestCanceler requestCanceler = value.get(i);
                    requestCanceler.cancel();
                }
            }
        }
        uploadTasks.remove(id);
    }

    public void removeTask(String id){
        uploadTasks.remove(id);
    }

    /**
     * Drops the handles without cancelling them, and leaves the message map and stopUpload as they
     * are.
     */
    public void clear(){
        uploadTasks.clear();
    }

    public void addFileMessageMap(QBChatMessage qbChatMessage){
        fileMessagesMap.put(qbChatMessage.getId(),qbChatMessage);
    }

    public QBChatMessage getTaskFileMessage (String fileId){
       return  fileMessagesMap.get(fileId);
    }
    public void clearFileMessage(){
        fileMessagesMap.clear();
    }

    public String getStopUpload() {
        return stopUpload;
    }

    /**
     * The field is volatile, so a value set here is seen by other threads reading getStopUpload.
     */
    public void setStopUpload(String messageId) {
        this.stopUpload = messageId;
    }

}
