/*
 * Holds the metadata of one call session: ids, dialog details, caller and opponent lists,
 * conference and offer types, and free-form user info. The main constructor builds a deduplicated
 * list of every participant from the caller plus the opponents. The shorter constructor delegates
 * to it with a random UUID as the session id. The remaining methods plainly read and replace
 * fields, and toDebugString renders a subset of them for logging.
 */
package com.jalbenia.im.videochat.webrtc;

import com.jalbenia.im.dialog.model.QBChatDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class QBRTCSessionDescription implements Serializable {

    private String sessionId;
    private String dialogID;
    private String callerID;
    private String inviterID, isEnd;
    /**
     * Only used inside the constructor, so that a caller who also appears among the opponents is
     * counted once.
     */
    private Set<String> opponentSet = new HashSet<>();
    private List<String> opponents;
    private List<String> newOpponents;
    private List<String> oldOpponents;
    private List<String> allOpponents;
    private List<String> onlineOpponents;
    private QBRTCTypes.QBConferenceType conferenceType;

    private String dialogType;
    private Map<String,String> userInfo;

    private QBRTCTypes.QBOfferType offerType;

    private QBChatDialog qbDialog;


    public QBRTCSessionDescription(String sessionId, String dialogID,String dialogType, String callerID, List<String> opponents,
            QBRTCTypes.QBConferenceType conferenceType) {
        this.sessionId = sessionId;
        this.callerID = callerID;
        this.dialogID = dialogID;
        this.dialogType = dialogType;
        // The list is stored by reference, so later changes to the caller's list show through
        // getOpponents.
        this.opponents = opponents;
        // New and old opponent lists start empty, while onlineOpponents stays null until
        // setOnlineOpponents is called.
        newOpponents = new ArrayList<>();
        oldOpponents = new ArrayList<>();
        // Added before the opponents; a null callerID becomes a null entry in the set and in
        // allOpponents.
        opponentSet.add(this.callerID);
        // Null opponents are accepted, leaving allOpponents holding just the caller.
        if (opponents != null) {
            opponentSet.addAll(this.opponents);
        }
        // Snapshot taken once, in HashSet iteration order rather than input order; for example
        // caller "1" with opponents ["2","1"] yields two entries, "1" and "2", in unspecified
        // order. Later setCallerID or setOpponents calls do not refresh it.
        allOpponents = new ArrayList<>(opponentSet);
        this.conferenceType = conferenceType;
        userInfo = new HashMap<>();
        // Every description starts as a call offer until setOfferType changes it.
        offerType = QBRTCTypes.QBOfferType.QB_OFFER_TYPE_CALL;
    }

    public QBRTCSessionDescription(String dialogID,String dialogType, String callerID, List<String> opponents,
            QBRTCTypes.QBConferenceType conferenceType) {
        // Each call produces a fresh random session id, so two descriptions built this way never
        // share one by design.
        this(UUID.randomUUID().toString(),dialogID,dialogType, callerID, opponents, conferenceType);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionID(String sessionID) {
        this.sessionId = sessionID;
    }

    public String getDialogID() {
        return dialogID;
    }

    public void setDialogID(String dialogID) {
        this.dialogID = dialogID;
    }

    public String getDialogType() {
        return dialogType;
    }

    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }

    public QBChatDialog getQbDialog() {
        return qbDialog;
    }

    public void setQbDialog(QBChatDialog qbDialog) {
        this.qbDialog = qbDialog;
    }

    public String getCallerID() {
        return callerID;
    }

    public void setCallerID(String callerID) {
        this.callerID = callerID;
    }

    /**
     * Returns an empty string instead of null when no inviter was set, unlike toDebugString, which
     * prints the raw value.
     */
    public String getInviterID() {
        return (inviterID != null) ? inviterID : "";
    }

    public void setInviterID(String inviterID) {
        this.inviterID = inviterID;
    }

    public String getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(String isEnd) {
        this.isEnd = isEnd;
    }

    public List<String> getOpponents() {
        return opponents;
    }

    public void setOpponents(List<String> opponents) {
        this.opponents = opponents;
    }

    /**
     * There is no setter; the list is fixed by the constructor as described above.
     */
    public List<String> getAllOpponents() {
        return allOpponents;
    }

    public List<String> getOnlineOpponents() {
        return onlineOpponents;
    }

    public void setOnlineOpponents(List<String> onlineOpponents) {
        this.onlineOpponents = onlineOpponents;
    }

    public List<String> getNewOpponents() {
        return newOpponents;
    }

    public void setNewOpponents(List<String> newOpponents) {
        this.newOpponents = newOpponents;
    }

    public List<String> getOldOpponents() {
        return oldOpponents;
    }

    public void setOldOpponents(List<String> oldOpponents) {
        this.oldOpponents = oldOpponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    public void setConferenceType(QBRTCTypes.QBConferenceType conferenceType) {
        this.conferenceType = conferenceType;
    }

    public QBRTCTypes.QBOfferType getOfferType() {
        return offerType;
    }

    public void setOfferType(QBRTCTypes.QBOfferType offerType) {
        this.offerType = offerType;
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(Map<String, String> userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Leaves out dialog id and type, isEnd, allOpponents, onlineOpponents and offerType.
     */
    public String toDebugString() {
        return "QBRTCSessionDescription{" + "sessionID='" + sessionId + '\'' + ", callerID='"
                + callerID + '\'' + ", inviterID='" + inviterID + '\'' + ", opponents=" + opponents
                + ", newOpponents=" + newOpponents + ", oldOpponents=" + oldOpponents
                + ", conferenceType=" + conferenceType + ", userInfo=" + userInfo + '}';
    }
}
