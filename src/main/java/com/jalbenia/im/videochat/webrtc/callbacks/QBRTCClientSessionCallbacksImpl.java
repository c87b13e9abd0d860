/*
 * Every method of QBRTCClientSessionCallbacks has an empty body here, so any event a subclass does
 * not override has no effect at all. The class holds no state of its own.
 */
package com.jalbenia.im.videochat.webrtc.callbacks;

import com.jalbenia.im.videochat.webrtc.QBRTCSession;

import java.util.Map;

/**
 * Empty implementation, so that a listener overrides only the events it needs.
 */
public class QBRTCClientSessionCallbacksImpl implements QBRTCClientSessionCallbacks {

    /**
     * A subclass that does not override this ignores new sessions entirely.
     */
    @Override
    public void onReceiveNewSession(QBRTCSession session) {
    }

    /**
     * The isEnd string is dropped here, so a subclass sees no meeting state unless it overrides
     * this method.
     */
    @Override
    public void onReceiveNewSessionInfo(QBRTCSession session, String isEnd) {
    }

    @Override
    public void onUserNoActions(QBRTCSession session, String userId) {
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, String userId) {
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
    }

    @Override
    public void onReceiveBusyFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
    }

    @Override
    public void onReceiveOutTimeFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
    }

    @Override
    public void onStartCountFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
    }

    @Override
    public void onReceiveInformFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
    }

    @Override
    public void onReceiveJoin(QBRTCSession session, String userId, Map<String, String> userInfo) {
    }

    /**
     * Also empty, so a subclass built on this class learns of a closed session only by overriding
     * this method.
     */
    @Override
    public void onSessionClosed(QBRTCSession session) {
    }
}
