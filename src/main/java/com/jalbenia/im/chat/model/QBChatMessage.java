package com.jalbenia.im.chat.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * One chat message. The server fields carry the JSON keys that QBChatMessageDeserializer reads,
 * so a message written with plain Gson (favourites, merged forwards) reads back either way. The
 * remaining fields are local state kept in the messages table. Two messages are equal when their
 * ids are equal.
 */
public class QBChatMessage implements Serializable {

    @SerializedName("_id")
    private String id;

    @SerializedName("chat_dialog_id")
    private String dialogId;

    @SerializedName("type")
    private int type;

    @SerializedName("message")
    private String body;

    @SerializedName("extra")
    private ChatMessageExtra extra;

    @SerializedName("date_sent")
    private long dateSent;

    @SerializedName("sender_id")
    private String senderId;

    @SerializedName("recipient_ids")
    private ArrayList<String> recipientIds = new ArrayList<String>();

    @SerializedName("read_ids")
    private ArrayList<String> readIds = new ArrayList<String>();

    @SerializedName("attachments")
    ArrayList<QBAttachment> attachments;

    /** Path of the local copy (recorded voice, picked image, video thumbnail). */
    private String localBody;

    private QBMessageState sendState = QBMessageState.SUCCESS;

    /** A file message that the current user sent or that was sent to them privately. */
    private boolean aboutMe;

    /** Download state of a file: 0 not downloaded, 1 downloaded, 2 downloading. */
    private int downLoad;

    private boolean delete;

    /** Upload progress of a file message, 0 to 100. */
    private int progress;

    public QBChatMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    /**
     * 1 text, 2 voice, 3 image, 4 file, 5 short video, 6 call record, 7 business card, 8 merged
     * forward, 9 location, 10 article.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLocalBody() {
        return localBody;
    }

    public void setLocalBody(String localBody) {
        this.localBody = localBody;
    }

    public ChatMessageExtra getExtra() {
        return extra;
    }

    public void setExtra(ChatMessageExtra extra) {
        this.extra = extra;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Never null: a missing or null list reads as an empty one.
     */
    public ArrayList<String> getRecipientIds() {
        if (recipientIds == null) {
            recipientIds = new ArrayList<String>();
        }
        return recipientIds;
    }

    public void setRecipientIds(ArrayList<String> recipientIds) {
        this.recipientIds = recipientIds != null ? recipientIds : new ArrayList<String>();
    }

    /**
     * Never null: a missing or null list reads as an empty one.
     */
    public ArrayList<String> getReadIds() {
        if (readIds == null) {
            readIds = new ArrayList<String>();
        }
        return readIds;
    }

    public void setReadIds(ArrayList<String> readIds) {
        this.readIds = readIds != null ? readIds : new ArrayList<String>();
    }

    /**
     * Never null: a missing or null state reads as SUCCESS.
     */
    public QBMessageState getSendState() {
        if (sendState == null) {
            sendState = QBMessageState.SUCCESS;
        }
        return sendState;
    }

    public void setSendState(QBMessageState sendState) {
        this.sendState = sendState != null ? sendState : QBMessageState.SUCCESS;
    }

    public boolean isAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(boolean aboutMe) {
        this.aboutMe = aboutMe;
    }

    public int isDownLoad() {
        return downLoad;
    }

    public int getIsDownLoad() {
        return downLoad;
    }

    public void setDownLoad(int downLoad) {
        this.downLoad = downLoad;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * The attachments the server listed, or null when it listed none.
     */
    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QBChatMessage)) {
            return false;
        }
        QBChatMessage other = (QBChatMessage) o;
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "QBChatMessage{" +
                "id='" + id + '\'' +
                ", dialogId='" + dialogId + '\'' +
                ", type=" + type +
                ", body='" + body + '\'' +
                ", senderId='" + senderId + '\'' +
                ", dateSent=" + dateSent +
                ", recipientIds=" + recipientIds +
                ", readIds=" + readIds +
                ", sendState=" + sendState +
                ", extra=" + extra +
                '}';
    }
}
