/*
 * Holds one chat dialog as read from JSON through Gson field names, with top, hide and mute flags
 * and four sets of per-dialog listeners. initForChat must run before chat use: it stores the chat
 * service that getRecipientId reads, checks the type, recipient and id, and sets the room JID.
 * Sending, typing, read and deliver calls then go to currentChat. Private inner classes relay
 * ChatSession2 events to the registered dialog listeners, adding this dialog's id. Equality rests
 * on the dialog id alone, and compareTo puts top dialogs first and then orders by timestamp text,
 * larger first.
 */
package com.jalbenia.im.dialog.model;

import android.text.TextUtils;

import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.chat.ChatSession2;
import com.jalbenia.im.chat.DialogChat;
import com.jalbenia.im.chat.listeners.QBIsTypingListener;
import com.jalbenia.im.chat.listeners.QBMessageListener;
import com.jalbenia.im.chat.listeners.QBMessageSentListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.helper.CollectionUtils;
import com.jalbenia.im.core.helper.StringifyArrayList;
import com.jalbenia.im.core.model.QBEntity;
import com.jalbenia.im.dialog.listeners.QBChatDialogMessageListener;
import com.jalbenia.im.dialog.listeners.QBChatDialogMessageSentListener;
import com.jalbenia.im.dialog.listeners.QBChatDialogParticipantListener;
import com.jalbenia.im.dialog.listeners.QBChatDialogTypingListener;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Transient fields are skipped by Gson, so the listener sets, the chat and the chat service never
 * come from or go to JSON; the constructor creates the four listener sets.
 */
public class QBChatDialog extends QBEntity implements Comparable<QBChatDialog> {

    private transient Set dialogMessageListeners;
    private transient DialogChat currentChat;
    @SerializedName("_id")
    private String dialogId;

    private String name;

    @SerializedName("name_pinyin")
    private String namePinyin;

    /**
     * Kept as the numeric dialog-type code so it matches the JSON "type" value; it is read and
     * written only through QBDialogType.
     */
    private Integer type;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("occupants_ids")
    private List<String> occupantsIds;

    @SerializedName("occupants")
    private List<QBUser> occupants;

    @SerializedName("last_message")
    private String lastMessage;

    @SerializedName("last_message_user_id")
    private String lastMessageUserId;

    @SerializedName("last_message_date_sent")
    private long lastMessageDateSent;

    @SerializedName("unread_messages_count")
    private Integer unreadMessageCount;

    /**
     * Defaults to 0; isHasAt also turns a null from JSON into 0.
     */
    @SerializedName("has_at")
    private Integer hasAt = Integer.valueOf(0);

    @SerializedName("xmpp_room_jid")
    private String roomJid;

    @SerializedName("photo")
    private String photo;

    @SerializedName("data")
    QBDialogCustomData customData;

    private String searchResult;
    private SimpleDateFormat sdf;
    /**
     * Sorts this dialog ahead of non-top dialogs in compareTo.
     */
    private boolean isTop = false;
    private boolean isHide = false;
    private boolean isMute = false;

    /**
     * Maps the stored code back through parseByCode; a fresh dialog holds code 2 until
     * setLastMessageState runs.
     */
    public QBMessageState getLastMessageState() {
        return QBMessageState.parseByCode(this.lastMessageState);
    }

    private Integer lastMessageState = Integer.valueOf(2);

    /**
     * Stores only the state's code; a null state throws NullPointerException.
     */
    public void setLastMessageState(QBMessageState state) {
        this.lastMessageState = Integer.valueOf(state.getCode());

    }

    public String getSearchResult() {
        return this.searchResult;
    }

    public void setSearchResult(String searchResult) {
        this.searchResult = searchResult;
    }


    /**
     * Each set is a CopyOnWriteArraySet made in the constructor, so duplicates collapse and
     * dispatch can iterate while listeners are added or removed.
     */
    private transient Set dialogTypingListeners;
    private transient Set dialogMessageSentListeners;
    private transient Set dialogParticipantListeners;

    public String getDialogId() {
        return this.dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamePinyin() {
        return this.namePinyin;
    }

    public void setNamePinyin(String namePinyin) {
        this.namePinyin = namePinyin;
    }

    /**
     * A dialog whose type was never set, as when JSON had no "type", reports INVALID rather than
     * null, so isPrivate and other callers need no null check.
     */
    public QBDialogType getType() {
        if (this.type == null) {
            return QBDialogType.INVALID;
        }

        return QBDialogType.parseByCode(this.type.intValue());
    }

    /**
     * Requires a non-null type and stores just its code.
     */
    public void setType(QBDialogType type) {
        this.type = Integer.valueOf(type.getCode());
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the stored list itself, possibly null and with untrimmed ids; getOccupantsIds gives
     * a trimmed copy.
     */
    public List<String> getOccupants() {
        return this.occupantsIds;
    }

    public void setOccupantsIds(List<String> occupantsIds) {
        this.occupantsIds = occupantsIds;
    }

    public void setOccupantUsers(List<QBUser> occupants) {
        this.occupants = occupants;
    }

    /**
     * Never returns null, but the empty list made for a null field is not kept, so adding to it
     * leaves the dialog unchanged.
     */
    public List<QBUser> getOccupantUsers() {
        return this.occupants == null ? new ArrayList() : this.occupants;
    }

    /**
     * Builds a new StringifyArrayList on each call with every id trimmed, so [" 5", "7 "] becomes
     * ["5", "7"]. A null list gives an empty result, and a null entry throws on trim.
     */
    public StringifyArrayList<String> getOccupantsIds() {
        StringifyArrayList resultOccupantsIds = new StringifyArrayList();
        if (this.occupantsIds != null) {
            Iterator iterator = this.occupantsIds.iterator();

            while (iterator.hasNext()) {
                String occupantId = (String) iterator.next();
                resultOccupantsIds.add(occupantId.trim());
            }
        }

        return resultOccupantsIds;
    }

    /**
     * A null argument is ignored and the previous list is kept; otherwise the given list object
     * itself is stored.
     */
    public void setStringifyOccupantsIds(StringifyArrayList occupantsIds) {
        if (occupantsIds != null) {
            this.occupantsIds = occupantsIds;
        }

    }

    public String getLastMessage() {
        return this.lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageUserId() {
        return this.lastMessageUserId;
    }

    public void setLastMessageUserId(String lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    public long getLastMessageDateSent() {
        return this.lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    /**
     * Gives only the decimal text of the stored long, so 1500 becomes "1500"; compareTo compares
     * these strings.
     */
    public String getFormatLastMessageDateSent() {
        return String.valueOf(lastMessageDateSent);
    }


    public Integer getUnreadMessageCount() {
        return this.unreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    /**
     * Returns 0 for a null flag, so callers never unbox null.
     */
    public Integer isHasAt() {
        return this.hasAt == null ? 0 : this.hasAt.intValue();
    }

    public void setHasAt(Integer hasAt) {
        this.hasAt = hasAt;
    }


    public String getRoomJid() {
        return this.roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getPhoto() {
        return this.photo;
    }

    /**
     * Appends a fixed query suffix to the stored photo string; a null photo yields text beginning
     * with "null".
     */
    public String getSmallPhoto() {
        return this.photo + "?imageView2/2/w/120/h/120";
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public QBDialogCustomData getCustomData() {
        return this.customData;
    }

    public void setCustomData(QBDialogCustomData customData) {
        this.customData = customData;
    }

    /**
     * Only private dialogs with occupants have a recipient, which is the first occupant id that
     * differs from the current user's id. With occupants ["5", "7"] and a current user id equal to
     * "5", it returns "7". chatService must be set first. While getCurrentUser() is null, every id
     * is skipped and the result is null, as it also is when every id matches.
     */
    public String getRecipientId() {
        if (this.getType() == QBDialogType.PRIVATE && !CollectionUtils.isEmpty(this.occupantsIds)) {
            Iterator iterator = this.occupantsIds.iterator();

            String occupantId;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                occupantId = (String) iterator.next();
            } while (this.chatService.getCurrentUser() == null || occupantId.equals(this.chatService.getCurrentUser().getId()));

            return occupantId;
        } else {
            return null;
        }
    }

    /**
     * Set by initForChat or initChatFromRest; getRecipientId dereferences it, so it must be
     * assigned before that call.
     */
    private transient QBChatService chatService;

    /**
     * Package-private setup that takes the QBChatService singleton in place of a passed-in service
     * and runs none of the checks in initForChat.
     */
    void initChatFromRest() {

        this.chatService = QBChatService.getInstance();


        this.initChat();
        if (!this.isPrivate()) {
            this.chatService.isConnected();
        }

    }

    /**
     * Reuses the stored id and type. Because getType never returns null, an unset type arrives as
     * INVALID and passes the null check.
     */
    public void initForChat(QBChatService chatServiceParameter) {

        this.initForChat(this.getDialogId(), this.getType(), chatServiceParameter);
    }

    /**
     * The service and type are stored before getRecipientId, which reads both. A private dialog
     * needs a recipient among occupantsIds, and every dialog needs a non-empty id. A failed check
     * throws IllegalArgumentException, leaving the service and type already assigned. On success,
     * the id also becomes the room JID.
     */
    public void initForChat(String dialogId, QBDialogType type, QBChatService chatService) {
        this.chatService = chatService;
        if (type == null) {
            throw new IllegalArgumentException("Dialog type can\'t be null");
        } else {
            this.type = Integer.valueOf(type.getCode());
            if (QBDialogType.PRIVATE.equals(type) && this.getRecipientId() == null) {
                throw new IllegalArgumentException("Recipient ID can\'t be null or empty");
            } else if (TextUtils.isEmpty(dialogId)) {
                throw new IllegalArgumentException("Dialog ID can\'t be null or empty");
            } else {
                this.dialogId = dialogId;
                this.roomJid = dialogId;
                this.initChat();
            }
        }
    }

    private void initChat() {
        this.initMessageListeners();
        this.initMessageSentListeners();
        this.initTypingListeners();

    }

    /**
     * Wraps the text in a new message and sends it through the overload below, which stamps this
     * dialog's id on it.
     */
    public void sendMessage(String messageBody) {
        QBChatMessage message = new QBChatMessage();
        message.setBody(messageBody);
        this.sendMessage(message);
    }

    /**
     * Overwrites any dialog id already on the message with this dialog's id before handing it to
     * currentChat.
     */
    public void sendMessage(QBChatMessage message) {
        message.setDialogId(this.getDialogId());
        this.currentChat.sendMessage(message);
    }

    /**
     * Null listeners are ignored, and adding one already present has no effect because the set
     * drops duplicates.
     */
    public void addMessageListener(QBChatDialogMessageListener listener) {
        if (listener != null) {
            this.dialogMessageListeners.add(listener);
        }

    }

    public void removeMessageListrener(QBChatDialogMessageListener listener) {
        this.dialogMessageListeners.remove(listener);
    }

    /**
     * Read-only view of the live set, so later adds and removes show through, and iteration uses
     * the set's snapshot iterator.
     */
    public Collection getMessageListeners() {
        return Collections.unmodifiableCollection(this.dialogMessageListeners);
    }

    public void sendIsTypingNotification() {
        this.currentChat.sendIsTypingNotification();
    }

    public void sendStopTypingNotification() {
        this.currentChat.sendStopTypingNotification();
    }

    public void addIsTypingListener(QBChatDialogTypingListener typingListener) {
        if (typingListener != null) {
            this.dialogTypingListeners.add(typingListener);
        }

    }

    public void removeIsTypingListener(QBChatDialogTypingListener typingListener) {
        this.dialogTypingListeners.remove(typingListener);
    }

    public Collection getIsTypingListeners() {
        return Collections.unmodifiableCollection(this.dialogTypingListeners);
    }

    public void addMessageSentListener(QBChatDialogMessageSentListener listener) {
        if (listener != null) {
            this.dialogMessageSentListeners.add(listener);
        }

    }

    public void removeMessageSentListener(QBChatDialogMessageSentListener listener) {
        this.dialogMessageSentListeners.remove(listener);
    }

    public Collection getMessageSentListeners() {
        return Collections.unmodifiableCollection(this.dialogMessageSentListeners);
    }

    public void readMessage(QBChatMessage message) {
        this.currentChat.readMessage(message);
    }

    public void deliverMessage(QBChatMessage message) {
        this.currentChat.deliverMessage(message);
    }

    public boolean isPrivate() {
        return QBDialogType.PRIVATE.equals(this.getType());
    }

    /**
     * Sends only for non-private dialogs; for a private dialog the message is dropped without any
     * error.
     */
    public void sendMessageWithoutJoin(QBChatMessage message) {
        if (!this.isPrivate()) {
            this.sendMessage(message);
        }

    }

    public Collection getOnlineUsers() {
        return null;
    }

    /**
     * Participant listeners apply only to non-private dialogs. For private ones, add and remove do
     * nothing and getParticipantListeners returns null instead of a collection.
     */
    public void addParticipantListener(QBChatDialogParticipantListener listener) {
        if (!this.isPrivate() && listener != null) {
            this.dialogParticipantListeners.add(listener);
        }

    }

    public void removeParticipantListener(QBChatDialogParticipantListener listener) {
        if (!this.isPrivate()) {
            this.dialogParticipantListeners.remove(listener);
        }

    }

    public Collection getParticipantListeners() {
        return this.isPrivate() ? null : Collections.unmodifiableCollection(this.dialogParticipantListeners);
    }

    public boolean isJoined() {
        return true;
    }

    private void initMessageListeners() {
    }

    private void initMessageSentListeners() {
    }

    private void initTypingListeners() {
    }

    private void initParticipantListeners() {
    }

    /**
     * Two dialogs are equal when their dialog ids match, whatever their other fields;
     * TextUtils.equals also counts two null ids as equal.
     */
    public boolean equals(Object o) {
        return this == o || o instanceof QBChatDialog && TextUtils.equals(((QBChatDialog) o).dialogId, this.dialogId);
    }

    /**
     * Agrees with equals by using the id alone, with 0 for a null id.
     */
    public int hashCode() {
        return this.dialogId != null ? this.dialogId.hashCode() : 0;
    }

    public void sendPresence(Map params) {
    }

    /**
     * Uses the getters, so type shows INVALID when unset and occupants shows an empty list rather
     * than null.
     */
    public String toString() {
        StringBuilder t = new StringBuilder(QBChatDialog.class.getSimpleName()).append("{");
        t.append("id").append("=").append(this.getDialogId()).append(", ");
        t.append("created_at").append("=").append(this.getFCreatedAt()).append(", ");
        t.append("updated_at").append("=").append(this.getFUpdatedAt()).append(", ");
        t.append("last_msg_user_id").append("=").append(this.getLastMessageUserId()).append(", ");
        t.append("occupants_ids").append("=").append(this.getOccupants()).append(", ");
        t.append("occupants").append("=").append(this.getOccupantUsers()).append(", ");
        t.append("last_message").append("=").append(this.getLastMessage()).append(", ");
        t.append("last_message_date_sent").append("=").append(this.getLastMessageDateSent()).append(", ");
        t.append("type").append("=").append(this.getType()).append(", ");
        t.append("name").append("=").append(this.getName()).append(", ");
        t.append("room_jid").append("=").append(this.getRoomJid()).append(", ");
        t.append("user_id").append("=").append(this.getUserId()).append(", ");
        t.append("photo").append("=").append(this.getPhoto()).append(", ");
        t.append("unread_message_count").append("=").append(this.getUnreadMessageCount()).append(", ");
        t.append("userId").append("=").append(this.getUserId()).append(", ");
        t.append("customData").append("=").append(this.getCustomData()).append("}");
        return t.toString();
    }

    /**
     * Delegates with an empty id, so the listener sets always exist; Gson uses this no-argument
     * constructor when it builds a dialog reflectively.
     */
    public QBChatDialog() {
        this("");
    }

    /**
     * Unread count starts at 0; the dialog id is stored as given, without checks.
     */
    public QBChatDialog(String dialogId) {
        this.unreadMessageCount = Integer.valueOf(0);
        this.dialogMessageListeners = new CopyOnWriteArraySet();
        this.dialogTypingListeners = new CopyOnWriteArraySet();
        this.dialogMessageSentListeners = new CopyOnWriteArraySet();
        this.dialogParticipantListeners = new CopyOnWriteArraySet();
        this.dialogId = dialogId;
    }


    /**
     * Returns a negative value when only this dialog is top and a positive value when only the
     * other is, before any timestamps are looked at.
     */
    public int compareTo(QBChatDialog dialog) {
        int result = 0;

        if (isTop() && !dialog.isTop()) {
           result = -1;
        } else if (!isTop() && dialog.isTop()) {
            result = 1;
        }

        // Each side uses its last-message time, or its createdAt when that time is 0, as decimal
        // text, with empty text read as "0". The other dialog's text comes first, so larger values
        // sort first. The comparison is by characters: this 1700 against other 1600 gives
        // "1600".compareTo("1700") < 0, putting this first.
        if (result == 0) {
            String aFormatLastMessageDateSent = dialog.getLastMessageDateSent() != 0 ? dialog.getFormatLastMessageDateSent() : String.valueOf(dialog.createdAt);
            String bFormatLastMessageDateSent = getLastMessageDateSent() != 0 ? getFormatLastMessageDateSent() : String.valueOf(createdAt);

            aFormatLastMessageDateSent = TextUtils.isEmpty(aFormatLastMessageDateSent) ? "0" : aFormatLastMessageDateSent;
            bFormatLastMessageDateSent = TextUtils.isEmpty(bFormatLastMessageDateSent) ? "0" : bFormatLastMessageDateSent;
            result = aFormatLastMessageDateSent.compareTo(bFormatLastMessageDateSent);

        }


        return result;
    }


    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public boolean isHide() {
        return isHide;
    }

    public void setHide(boolean hide) {
        isHide = hide;
    }

    public boolean isMute() {
        return isMute;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }


    /**
     * Relays send success and failure from a ChatSession2 to every dialog sent listener, replacing
     * the session with this dialog's id.
     */
    private class MessageSentListener implements QBMessageSentListener {
        private MessageSentListener() {
        }

        public void processMessageSent(ChatSession2 chatSession2, QBChatMessage chatMessage) {
            Iterator iterator = QBChatDialog.this.getMessageSentListeners().iterator();

            while (iterator.hasNext()) {
                QBChatDialogMessageSentListener listener = (QBChatDialogMessageSentListener) iterator.next();
                listener.processMessageSent(QBChatDialog.this.getDialogId(), chatMessage);
            }

        }

        public void processMessageFailed(ChatSession2 chatSession2, QBChatMessage chatMessage) {
            Iterator iterator = QBChatDialog.this.getMessageSentListeners().iterator();

            while (iterator.hasNext()) {
                QBChatDialogMessageSentListener listener = (QBChatDialogMessageSentListener) iterator.next();
                listener.processMessageFailed(QBChatDialog.this.getDialogId(), chatMessage);
            }

        }
    }

    /**
     * Relays typing start and stop from a ChatSession2 to each dialog typing listener, with this
     * dialog's id and the sender id unchanged.
     */
    private class IsTypingListener implements QBIsTypingListener {
        private IsTypingListener() {
        }

        public void processUserIsTyping(ChatSession2 chatSession2, Integer senderId) {
            Iterator iterator = QBChatDialog.this.getIsTypingListeners().iterator();

            while (iterator.hasNext()) {
                QBChatDialogTypingListener listener = (QBChatDialogTypingListener) iterator.next();
                listener.processUserIsTyping(QBChatDialog.this.getDialogId(), senderId);
            }

        }

        public void processUserStopTyping(ChatSession2 chatSession2, Integer senderId) {
            Iterator iterator = QBChatDialog.this.getIsTypingListeners().iterator();

            while (iterator.hasNext()) {
                QBChatDialogTypingListener listener = (QBChatDialogTypingListener) iterator.next();
                listener.processUserStopTyping(QBChatDialog.this.getDialogId(), senderId);
            }

        }
    }

    /**
     * Relays incoming messages and errors to each dialog message listener, adding this dialog's id
     * and taking the sender id from the message itself.
     */
    private class DialogMessageListener implements QBMessageListener {
        private DialogMessageListener() {
        }

        public void processMessage(ChatSession2 chatSession2, QBChatMessage chatMessage) {
            Iterator iterator = QBChatDialog.this.getMessageListeners().iterator();

            while (iterator.hasNext()) {
                QBChatDialogMessageListener listener = (QBChatDialogMessageListener) iterator.next();
                listener.processMessage(QBChatDialog.this.getDialogId(), chatMessage, chatMessage.getSenderId());
            }

        }

        public void processError(ChatSession2 chatSession2, QBChatMessage chatMessage) {
            Iterator iterator = QBChatDialog.this.getMessageListeners().iterator();

            while (iterator.hasNext()) {
                QBChatDialogMessageListener listener = (QBChatDialogMessageListener) iterator.next();
                listener.processError(QBChatDialog.this.getDialogId(), chatMessage, chatMessage.getSenderId());
            }

        }
    }

}
