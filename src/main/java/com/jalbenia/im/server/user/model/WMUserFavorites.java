/*
 * Holds one saved favourite as a plain bean with a getter and setter for each field. The message
 * is kept twice: as JSON text in data and as a parsed QBChatMessage in dataBean, which the holder
 * fills itself through setDataBean; nothing in this class keeps the two in step.
 */
package com.jalbenia.im.server.user.model;

import com.jalbenia.im.chat.model.QBChatMessage;

import java.util.List;

/**
 * One favourite: the collected message as a JSON string (data) and, once parsed, as dataBean.
 */
public class WMUserFavorites {

    private String id;
    private String userId;
    private String senderId;
    private String type;
    /**
     * The collected message as JSON text; setting it does not change dataBean.
     */
    private String data;
    private List<String> keyWord;
    private String keyId;
    private String createdTime;
    private String updatedTime;
    /**
     * Marked transient, so Java serialization skips it, as does Gson with its default settings;
     * after a reply is read it stays null until setDataBean is called.
     */
    private transient QBChatMessage dataBean;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<String> getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(List<String> keyWord) {
        this.keyWord = keyWord;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    public QBChatMessage getDataBean() {
        return dataBean;
    }

    public void setDataBean(QBChatMessage dataBean) {
        this.dataBean = dataBean;
    }
}
