package com.jalbenia.im.videochat.webrtc;

/**
 * The call signalling protocol. Signals travel over the chat socket as chat envelopes
 * <pre>{"msgType":"signaling","targetRoom":"&lt;dialogId&gt;","msgData":{...}}</pre>
 * sent under the socket's message event with an ack, and arrive inside the server's message
 * batches with "senderEasyrtcid" set to the user the signal comes from (or is about). The keys of
 * msgData are the {@link QBSignalField} values; "signalType" is one of the {@link QBSignalCMD}
 * values.
 */
public final class QBSignalingSpec {

    public static final String MSG_TYPE_SIGNALING = "signaling";
    public static final String MODULE_IDENTIFIER = "WebRTCVideoChat";
    public static final String PLATFORM = "android";
    /**
     * Pseudo participant standing for the media server of non-P2P conferences.
     */
    public static final String KURENTO = "kurento";

    private QBSignalingSpec() {
    }

    public enum QBSignalCMD {
        /** offer: a new call to opponentsIDs, with the caller's sdp */
        CALL("call"),
        /** the callee takes the call; P2P: answer sdp to the caller, other types: offer to the media server */
        ACCEPT("accept"),
        REJECT("reject"),
        HANG_UP("hangUp"),
        ICE_CANDIDATES("iceCandidates"),
        UPDATE("update"),
        /** a running meeting asks for newOpponentsIDs to be called */
        INVITE("invite"),
        /** a dialog member joins a running meeting, with an offer to the media server */
        JOIN("join"),
        /** a member who was called declines a running meeting from the chat banner */
        LEAVE("leave"),
        /** server: the user is in another call */
        BUSY("busy"),
        /** server: the user did not answer in time */
        OUT_TIME("outTime"),
        /** server: the user's media reached the session; the call time counts from here */
        START_COUNT("startCount"),
        /** server: new participants were invited (newOpponentsIDs) */
        INFORM("inform"),
        /** server: state of a dialog's meeting (onlineOpponentsIDs, isEnd) */
        SESSION_INFO("sessionInfo");

        private final String value;

        QBSignalCMD(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static QBSignalCMD fromValue(String value) {
            for (QBSignalCMD cmd : values()) {
                if (cmd.value.equals(value)) {
                    return cmd;
                }
            }
            return null;
        }
    }

    public enum QBSignalField {
        MODULE_IDENTIFIER("moduleIdentifier"),
        SIGNAL_TYPE("signalType"),
        SESSION_ID("sessionID"),
        DIALOG_ID("dialogID"),
        DIALOG_TYPE("dialogType"),
        CALL_TYPE("callType"),
        CALLER("callerID"),
        INVITER("inviterID"),
        OPPONENTS("opponentsIDs"),
        NEW_OPPONENTS("newOpponentsIDs"),
        ONLINE_OPPONENTS("onlineOpponentsIDs"),
        RECIPIENT("recipientID"),
        SDP("sdp"),
        CANDIDATES("iceCandidates"),
        PLATFORM("platform"),
        USER_INFO("userInfo"),
        IS_END("isEnd");

        private final String value;

        QBSignalField(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum QBCandidate {
        SDP_MID("sdpMid"),
        SDP_MLINE_INDEX("sdpMLineIndex"),
        CANDIDATE_DESC("candidate");

        private final String value;

        QBCandidate(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
