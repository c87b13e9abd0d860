/*
 * Holds the optional extra payload of a chat message: media metadata, call info, location, article
 * preview, mentions, sticker data and merged forwarded messages. When Gson handles the class by
 * reflection, fields map to their @SerializedName keys. Merged messages are kept in two forms, a
 * JSON string and a list of QBChatMessage. Each of the two merge getters rebuilds its own form
 * from the other when its form is empty, so either form can be filled first.
 */
package com.jalbenia.im.chat.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageExtra implements Serializable {
    /**
     * Whole seconds; ChatMessageExtraDeserializer rounds a fractional value before storing it.
     */
    private int seconds;
    private String name;
    private long size;
    private String url;
    @SerializedName(value = "fileToken_own")
    private String fileToken_own;
    @SerializedName(value = "fileToken_friend")
    private String fileToken_friend;
    @SerializedName(value = "file_type")
    private String fileType;
    @SerializedName(value = "file_path")
    private String filePath;
    private int width;  //图片宽度
    private int height; //图片高度
    @SerializedName(value = "call_type")
    private String callType;  //语音通话的类型
    @SerializedName(value = "session_id")
    private String sessionId;  //语音通话的会话ID
    /**
     * Starts non-null because setAtList appends into this list instead of replacing it.
     */
    @SerializedName(value = "at_list")
    private List<String> atList=new ArrayList<>();

    private String recommend_user_id;
    private String recommend_user_avatar;
    private String lat;  //纬度
    private String lng; // 经度
    private String thumb;
    private String memo; // 备注

    //表情数据
    @SerializedName(value = "msg_data")
    private String stickerData;  //表情数据
    //是否为欢迎语
    private boolean isWelcome;
    //语音消息是否已经阅读
    private boolean voiceRead;

    /**
     * Like memo, isWelcome and voiceRead, this field has no branch in
     * ChatMessageExtraDeserializer, so it keeps its default when parsed through it.
     */
    private String oppcantId;
    /**
     * Starts as an empty string, which both merge getters treat as no JSON; this is the form the
     * deserializer fills.
     */
    @SerializedName(value = "mergeJsonMessages")
    private String mergeJsonMessages = "";
    /**
     * List form of the merged messages; it stays empty until set directly or parsed from
     * mergeJsonMessages by getMergeMessageList.
     */
    private List<QBChatMessage> mergeMessageList = new ArrayList<>();
    @SerializedName(value = "address")
    private String addressDetail; //LBS对应的Address

    @SerializedName(value = "senderAvatar")
    private String senderAvatar;  //发送方的avatar

    @SerializedName(value = "senderName")
    private String senderName;   //发送方的userName

    @SerializedName(value = "title")
    private String articleTitle;  //文章列表的title

    @SerializedName(value = "article_desc")
    private String articleDescription;  //文章列表的desc

    @SerializedName(value = "image_url")
    private String articleImageUrl;  //文章的图片地址
    /**
     * Returns the cached string when it is non-empty. Otherwise it serializes a non-empty list and
     * keeps the result: an empty string plus a two-message list yields a JSON array that later
     * calls return without serializing again. Once cached, the string no longer follows changes
     * made directly to the list returned by getMergeMessageList; only the setters replace it. With
     * both forms empty it returns the empty string, or null if null was set.
     */
    public String getMergeJsonMessages() {
        if (!TextUtils.isEmpty(mergeJsonMessages)) {
            return mergeJsonMessages;
        } else if (mergeMessageList != null && mergeMessageList.size() > 0) {
            mergeJsonMessages = new Gson().toJson(mergeMessageList);
            return mergeJsonMessages;
        }
        return mergeJsonMessages;
    }

    public void setMergeJsonMessages(String mergeJsonMessages) {
        this.mergeJsonMessages = mergeJsonMessages;
    }

    /**
     * Returns the live list, not a copy. When the list is empty but the JSON string is not, it
     * parses the string with a TypeToken, since a bare List.class would lose the QBChatMessage
     * element type. It appends the result to the list so later calls skip parsing.
     */
    public List<QBChatMessage> getMergeMessageList() {
        if (mergeMessageList != null && mergeMessageList.size() > 0) {
            return mergeMessageList;
        } else if (!TextUtils.isEmpty(mergeJsonMessages)) {
            try {
                List<QBChatMessage> list = new Gson().<List<QBChatMessage>>fromJson(mergeJsonMessages.toString(), new TypeToken<List<QBChatMessage>>() {
                }.getType());
                mergeMessageList.addAll(list);
            } catch (Exception e) {
                Log.d("合并转发出错", "json解析出错");
            }
            return mergeMessageList;
        }
        return mergeMessageList;
    }

    /**
     * Replaces the list with a copy of the argument and rebuilds the JSON from the argument.
     * A null argument throws NullPointerException.
     */
    public void setMergeMessageList(List<QBChatMessage> mergeMessageList) {

        this.mergeMessageList = new ArrayList<>(mergeMessageList);
        // Overwriting the string here keeps getMergeJsonMessages from returning JSON of the
        // previous list.
        this.mergeJsonMessages = new Gson().toJson(mergeMessageList);
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getAddressDetail() {
        return addressDetail;
    }

    public void setAddressDetail(String addressDetail) {
        this.addressDetail = addressDetail;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getRecommend_user_id() {
        return recommend_user_id;
    }

    public void setRecommend_user_id(String recommend_user_id) {
        this.recommend_user_id = recommend_user_id;
    }

    public String getRecommend_user_avatar() {
        return recommend_user_avatar;
    }

    public void setRecommend_user_avatar(String recommend_user_avatar) {
        this.recommend_user_avatar = recommend_user_avatar;
    }

    public String getStickerData() {
        return stickerData;
    }

    public void setStickerData(String stickerData) {
        this.stickerData = stickerData;
    }

    public boolean isWelcome() {
        return isWelcome;
    }

    public void setWelcome(boolean welcome) {
        isWelcome = welcome;
    }

    public boolean isVoiceRead() {
        return voiceRead;
    }

    public void setVoiceRead(boolean voiceRead) {
        this.voiceRead = voiceRead;
    }

    public String getOppcantId() {
        return oppcantId;
    }

    public void setOppcantId(String oppcantId) {
        this.oppcantId = oppcantId;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileToken_friend() {
        return fileToken_friend;
    }

    public void setFileToken_friend(String fileToken_friend) {
        this.fileToken_friend = fileToken_friend;
    }

    public String getFileToken_own() {
        return fileToken_own;
    }

    public void setFileToken_own(String fileToken_own) {
        this.fileToken_own = fileToken_own;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getCallType() {
        return callType;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public List<String> getAtList() {
        return atList;
    }

    /**
     * Appends to the current list instead of replacing it, so two calls with [a] and [b] leave [a,
     * b]. getAtList returns that same list, not a copy, and a null argument throws
     * NullPointerException.
     */
    public void setAtList(List<String> atList) {
        this.atList.addAll(atList);
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getArticleDescription() {
        return articleDescription;
    }

    public void setArticleDescription(String articleDescription) {
        this.articleDescription = articleDescription;
    }

    public String getArticleImageUrl() {
        return articleImageUrl;
    }

    public void setArticleImageUrl(String articleImageUrl) {
        this.articleImageUrl = articleImageUrl;
    }

    @Override
    public String toString() {
        // Lists only seconds, name, size, fileToken_own, width and height, as in
        // ChatMessageExtra{seconds=3 ,name=a.jpg ,size=1024 ,fileToken_own=null ,imgWidth=0
        // ,imgHeight=0}; merged messages, location and the rest are left out.
        StringBuilder str = new StringBuilder(getClass().getSimpleName());
        str.append("{");
        str.append("seconds").append("=").append(getSeconds());
        str.append(" ,name").append("=").append(getName());
        str.append(" ,size").append("=").append(getSize());
        str.append(" ,fileToken_own").append("=").append(getFileToken_own());
        str.append(" ,imgWidth=").append(getWidth());
        str.append(" ,imgHeight=").append(getHeight());
        str.append("}");
        return str.toString();
    }

}
