package com.jalbenia.im.users.model;

import java.io.Serializable;

/**
 * A file the user sent or received, as the file list of the server gives it. The JSON keys are
 * the field names.
 */
public class QBUserFile implements Serializable {

    private String fileId;
    private String fileName;
    private long fileSize;
    private String fileToken;
    private String fileType;
    private String fileUrl;
    private String hashCode;
    /** The owner of the file list. */
    private String userId;
    /** Who sent the file. */
    private String senderId;
    /** Upload time in milliseconds. */
    private long createdTime;
    /** 1 when a local copy was downloaded, otherwise 0. */
    private int downLoad;
    private ParamsBean params;

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileToken() {
        return fileToken;
    }

    public void setFileToken(String fileToken) {
        this.fileToken = fileToken;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSenderId() {
        return senderId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public int isDownLoad() {
        return downLoad;
    }

    public void setDownLoad(int downLoad) {
        this.downLoad = downLoad;
    }

    public ParamsBean getParams() {
        return params;
    }

    public void setParams(ParamsBean params) {
        this.params = params;
    }

    /**
     * Extra data of a media file: the base64 thumbnail and the duration in seconds.
     */
    public static class ParamsBean implements Serializable {

        private String thumb;
        private int duration;

        public String getThumb() {
            return thumb;
        }

        public void setThumb(String thumb) {
            this.thumb = thumb;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }
}
