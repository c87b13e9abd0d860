/*
 * Declares per-peer connection events of a session, each naming the peer by a String id. onError
 * differs from the others: it reports a failure as a QBRTCException rather than naming a peer.
 */
package com.jalbenia.im.videochat.webrtc.callbacks;

import com.jalbenia.im.videochat.webrtc.QBRTCSession;
import com.jalbenia.im.videochat.webrtc.exception.QBRTCException;

/**
 * Media connection state per peer (a user, or "kurento" for the media server).
 */
public interface QBRTCSessionConnectionCallbacks {

    void onStartConnectToUser(QBRTCSession session, String userId);

    void onConnectedToUser(QBRTCSession session, String userId);

    void onConnectionClosedForUser(QBRTCSession session, String userId);

    void onDisconnectedFromUser(QBRTCSession session, String userId);

    void onConnectionFailedWithUser(QBRTCSession session, String userId);

    /**
     * Kept apart from onDisconnectedFromUser, so a listener can tell a timed-out disconnect from a
     * plain one.
     */
    void onDisconnectedTimeoutFromUser(QBRTCSession session, String userId);

    void onError(QBRTCSession session, QBRTCException e);
}
