package com.jalbenia.im.videochat.webrtc.callbacks;

import com.jalbenia.im.videochat.webrtc.QBSignalingSpec;
import com.jalbenia.im.videochat.webrtc.exception.QBRTCSignalException;

/**
 * Result of each signal sent; the String is the user the signal was for.
 */
public interface QBRTCSignalingCallback {

    void onSuccessSendingPacket(QBSignalingSpec.QBSignalCMD cmd, String userId);

    void onErrorSendingPacket(QBSignalingSpec.QBSignalCMD cmd, String userId, QBRTCSignalException e);
}
