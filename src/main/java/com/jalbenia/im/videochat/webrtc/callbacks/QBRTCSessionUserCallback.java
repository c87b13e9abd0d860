/*
 * Declares the per-user call events a screen receives. Unlike QBRTCClientSessionCallbacks, only
 * the reject and accept events keep the userInfo map; hang-up, busy, out-time, start-count, inform
 * and join pass just the session and user id, and busy and out-time are named onUserBusy and
 * onUserOutTime here.
 */
package com.jalbenia.im.videochat.webrtc.callbacks;

import com.jalbenia.im.videochat.webrtc.QBRTCSession;

import java.util.Map;

/**
 * What the call screens hear of the other participants, passed on by CallingService.
 */
public interface QBRTCSessionUserCallback {

    void onUserNotAnswer(QBRTCSession session, String userId);

    void onCallRejectByUser(QBRTCSession session, String userId, Map<String, String> userInfo);

    void onCallAcceptByUser(QBRTCSession session, String userId, Map<String, String> userInfo);

    void onReceiveHangUpFromUser(QBRTCSession session, String userId);

    void onUserBusy(QBRTCSession session, String userId);

    void onUserOutTime(QBRTCSession session, String userId);

    void onReceiveStartCount(QBRTCSession session, String userId);

    void onReceiveInformFromUser(QBRTCSession session, String userId);

    void onReceiveJoin(QBRTCSession session, String userId);
}
