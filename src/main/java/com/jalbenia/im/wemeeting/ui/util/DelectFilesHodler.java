/*
 * Keeps one process-wide selection of user files keyed by file id, with a running total of their
 * sizes. putFile and removeFile update the map and the total first, then pass the new count to the
 * size listener and the given file to the file listener; putFiles and removeFiles just loop over
 * them. clear() also drops both listeners, so screens must set them again afterwards.
 */
package com.jalbenia.im.wemeeting.ui.util;

import android.util.Log;

import com.jalbenia.im.users.model.QBUserFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 该类用于记录被选择的文件
 */
public class DelectFilesHodler {
    /**
     * At most one entry per file id; a second put with the same id replaces the first.
     */
    private HashMap<String, QBUserFile> qbFileSparseArray = new HashMap<>();
    private static DelectFilesHodler instance;
    /**
     * Kept in step with the map by putFile and removeFile instead of being recomputed.
     */
    private long selectedFileSize = 0;
    private OnSizeChangeListener onSizeChangeListener;
    private OnFileChangeListener onFileChangeListener;

    private DelectFilesHodler() {
    }

    public static synchronized DelectFilesHodler getInstance(){
        if (instance == null){
            instance = new DelectFilesHodler();
        }
        return instance;
    }

    /**
     * Compares ids only, so another object with the same file id counts as selected.
     */
    public boolean contains(QBUserFile qbFile){
        QBUserFile file = getFileByFileId(qbFile.getFileId());
        return (file != null);
    }

    public void putFiles(List<QBUserFile> qbFiles){
        for(QBUserFile file : qbFiles){
            putFile(file);
        }
    }

    public void putFile(QBUserFile qbFile){
        // Taking off the replaced file's size keeps a re-selection from being counted twice: 100
        // stored, put again as 120, gives 100 - 100 + 120 = 120.
        QBUserFile previous = qbFileSparseArray.put(qbFile.getFileId(), qbFile);
        if (previous != null){
            selectedFileSize -= previous.getFileSize();
        }
        selectedFileSize += qbFile.getFileSize();
        Log.w("putfile","size==="+qbFileSparseArray.size());
        Log.w("putfile","isNUll?==="+(onSizeChangeListener == null));
        // Listeners run after the update, so size() and getSelectedFileSize() already show the new
        // state inside them.
        if (onSizeChangeListener != null){
            onSizeChangeListener.onSizeChange(DelectFilesHodler.this.size());
        }
        if (onFileChangeListener != null){
            onFileChangeListener.onFileAdd(qbFile);
        }
    }

    public void removeFiles(List<QBUserFile> qbFiles){
        if (qbFiles != null && qbFiles.size() > 0){
            for(int i = 0; i < qbFiles.size(); i ++){
                QBUserFile qbFile = qbFiles.get(i);
                removeFile(qbFile);
            }
        }
    }

    public void removeFile(QBUserFile qbFile){
        // Listeners are called even if no file had this id, and they receive the argument, not the
        // stored file.
        QBUserFile removed = qbFileSparseArray.remove(qbFile.getFileId());
        // The total is only reduced for a stored file while it is positive, so removals after clear() leave it at 0.
        if (removed != null && selectedFileSize > 0){
            // Clamped at zero: a total of 50 minus a removed size of 80 becomes 0, not -30.
            selectedFileSize = Math.max(0, selectedFileSize - removed.getFileSize());
        }
        Log.w("putfile","2size==="+qbFileSparseArray.size());
        Log.w("putfile","2isNUll?==="+(onSizeChangeListener == null));
        if (onSizeChangeListener != null){
            onSizeChangeListener.onSizeChange(DelectFilesHodler.this.size());
        }
        if (onFileChangeListener != null){
            onFileChangeListener.onFileRemove(qbFile);
        }
    }

    public QBUserFile getFileByFileId(String fileId) {
        return qbFileSparseArray.get(fileId);
    }

    /**
     * Skips ids with no stored file and keeps the order of the given ids.
     */
    public List<QBUserFile> getFilesByFileIds(List<String> fileIds){
        List<QBUserFile> filelist = new ArrayList<>();
        for(String id : fileIds){
            QBUserFile file = getFileByFileId(id);
            if (file != null){
                filelist.add(file);
            }
        }
        return filelist;
    }

    /**
     * Builds a new list on each call, in HashMap iteration order rather than selection order.
     */
    public List<QBUserFile> getSelectedFiles(){
        List<QBUserFile> files = new ArrayList<>();
        Set<Map.Entry<String, QBUserFile>> qbFilesSet = qbFileSparseArray.entrySet();
        for(Map.Entry<String, QBUserFile> entry : qbFilesSet){
            String key = entry.getKey();
            QBUserFile file = entry.getValue();
            if (file != null){
                files.add(file);
            }
        }
        return files;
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
     * Only the map is emptied; the running total and both listeners stay as they were.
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
        void onFileAdd(QBUserFile qbFile);
        void onFileRemove(QBUserFile qbFile);
    }
}
