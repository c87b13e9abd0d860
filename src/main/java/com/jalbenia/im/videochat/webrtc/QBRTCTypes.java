package com.jalbenia.im.videochat.webrtc;

/**
 * Call types of a session. The value of a conference type is what travels in the "callType" field
 * of a signal.
 */
public final class QBRTCTypes {

    private QBRTCTypes() {
    }

    public enum QBConferenceType {
        QB_CONFERENCE_TYPE_VIDEO(1),
        QB_CONFERENCE_TYPE_AUDIO(2),
        QB_CONFERENCE_TYPE_P2P_VIDEO(3),
        QB_CONFERENCE_TYPE_P2P_AUDIO(4),
        QB_CONFERENCE_TYPE_MCU_VIDEO(5);

        private final int value;

        QBConferenceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values give null.
         */
        public static QBConferenceType fromValue(int value) {
            for (QBConferenceType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }

        /**
         * P2P calls connect the two users directly; every other type goes through the media
         * server ("kurento").
         */
        public boolean isP2P() {
            return this == QB_CONFERENCE_TYPE_P2P_VIDEO || this == QB_CONFERENCE_TYPE_P2P_AUDIO;
        }

        public boolean isVideo() {
            return this == QB_CONFERENCE_TYPE_VIDEO || this == QB_CONFERENCE_TYPE_P2P_VIDEO
                    || this == QB_CONFERENCE_TYPE_MCU_VIDEO;
        }
    }

    public enum QBOfferType {
        QB_OFFER_TYPE_CALL
    }
}
