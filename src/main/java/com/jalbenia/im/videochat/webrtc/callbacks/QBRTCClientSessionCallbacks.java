/*
 * Declares the events one call session reports to a listener. Every method takes the QBRTCSession
 * concerned, and most also take the other user's id as a String. QBRTCClientSessionCallbacksImpl
 * gives each method an empty body, so a listener can extend it instead of implementing every
 * event.
 */
package com.jalbenia.im.videochat.webrtc.callbacks;

import com.jalbenia.im.videochat.webrtc.QBRTCSession;

import java.util.Map;

/**
 * Session events: new calls, answers, rejects, hang-ups, and the server's meeting notices.
 */
public interface QBRTCClientSessionCallbacks {

    void onReceiveNewSession(QBRTCSession session);

    /**
     * The server's state of a dialog's meeting; "false" means it is still running.
     */
    void onReceiveNewSessionInfo(QBRTCSession session, String isEnd);

    /**
     * Like onUserNotAnswer, this passes only the session and a user id, with no userInfo map.
     */
    void onUserNoActions(QBRTCSession session, String userId);

    void onSessionStartClose(QBRTCSession session);

    void onUserNotAnswer(QBRTCSession session, String userId);

    /**
     * From here to onReceiveJoin, each per-user event also passes userInfo, a String-to-String map
     * given with that event.
     */
    void onCallRejectByUser(QBRTCSession session, String userId, Map<String, String> userInfo);

    void onCallAcceptByUser(QBRTCSession session, String userId, Map<String, String> userInfo);

    void onReceiveHangUpFromUser(QBRTCSession session, String userId, Map<String, String> userInfo);

    void onReceiveBusyFromUser(QBRTCSession session, String userId, Map<String, String> userInfo);

    void onReceiveOutTimeFromUser(QBRTCSession session, String userId, Map<String, String> userInfo);

    void onStartCountFromUser(QBRTCSession session, String userId, Map<String, String> userInfo);

    void onReceiveInformFromUser(QBRTCSession session, String userId, Map<String, String> userInfo);

    void onReceiveJoin(QBRTCSession session, String userId, Map<String, String> userInfo);

    void onSessionClosed(QBRTCSession session);
}
