/*
 * Acts as the single call manager between the chat socket and the call sessions. Socket batch
 * items of type "signaling" are posted to the main thread and parsed. They are then routed in
 * onSignal by sessionID to the QBRTCSession kept in the sessions map. Sessions send their signals
 * back through sendSignal, which adds the common fields; ack results are reported on the main
 * thread. Session events fan out through the dispatch methods to the registered listener sets. A
 * client calls initQBRTCClient first, then startCall(opponents, ...) followed by startCall(), or
 * acceptCall() for an incoming session.
 */
package com.jalbenia.im.videochat.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalbenia.im.chat.ChatSession;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.chat.listeners.MessageListener;
import com.jalbenia.im.chat.listeners.SignalSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.videochat.webrtc.callbacks.CurrentCallStateCallback;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCSessionUserCallback;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCSignalingCallback;
import com.jalbenia.im.videochat.webrtc.callbacks.ServiceVideoTracksCallback;
import com.jalbenia.im.videochat.webrtc.exception.QBRTCException;
import com.jalbenia.im.videochat.webrtc.exception.QBRTCSignalException;
import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;

/**
 * The app's entry to calls: starts, answers and ends sessions, receives the signals the chat
 * socket brings, and passes session events to the registered callbacks. The current session is
 * the one WebRtcSessionManager holds.
 */
public class WeMeetingRTCManager implements QBVideoChatWebRTCSignalingManager.SignalingListener {

    static final String TAG = "WeMeetingRTCManager";

    /**
     * Created lazily by getInstance() and kept for the life of the process.
     */
    private static WeMeetingRTCManager instance;

    /**
     * Incoming signals and send results are both posted here, so onSignal and onSendResult run on
     * the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps sessionID to session. Only CALL and SESSION_INFO signals can create entries. Any other
     * signal whose sessionID is not here is dropped.
     */
    private final Map<String, QBRTCSession> sessions = new HashMap<>();
    /**
     * These copy-on-write sets ignore duplicate registrations. Because each dispatch loop iterates
     * over a snapshot, a listener may add or remove listeners from inside its callback.
     */
    private final Set<QBRTCClientSessionCallbacks> sessionCallbacks = new CopyOnWriteArraySet<>();
    private final Set<QBRTCSessionConnectionCallbacks> connectionCallbacks = new CopyOnWriteArraySet<>();
    private final Set<QBRTCClientVideoTracksCallbacks> videoTracksCallbacks = new CopyOnWriteArraySet<>();
    private final Set<QBRTCSignalingCallback> signalingCallbacks = new CopyOnWriteArraySet<>();
    /**
     * Built on first request and then shared by every session.
     */
    private PeerConnectionFactory peerConnectionFactory;
    private SignalSendListener signalSendListener;
    /**
     * Single-slot screen callbacks: each add replaces the previous one instead of adding to a
     * list.
     */
    private CurrentCallStateCallback currentCallStateCallback;
    private QBRTCSessionUserCallback rtcSessionUserCallback;
    private ServiceVideoTracksCallback serviceVideoTracksCallback;

    /**
     * Takes the "signaling" items of the chat socket's batches onto the main thread.
     */
    private final MessageListener signalListener = new MessageListener() {
        @Override
        public void onMessage(final String senderId, String msgType, QBChatMessage message, final String dialogId,
                final JSONObject data) {
            // Other message types, and signaling items without a data object, are ignored.
            if (!QBSignalingSpec.MSG_TYPE_SIGNALING.equals(msgType) || data == null) {
                return;
            }
            // The socket delivers on its own thread, so parsing and session handling are moved to
            // the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    QBVideoChatWebRTCSignalingManager.processSignal(senderId, dialogId, data, WeMeetingRTCManager.this);
                }
            });
        }
    };

    private WeMeetingRTCManager() {
    }

    /**
     * Synchronized so that two threads racing on first use cannot create two managers.
     */
    public static synchronized WeMeetingRTCManager getInstance() {
        if (instance == null) {
            instance = new WeMeetingRTCManager();
        }
        return instance;
    }

    private Context getContext() {
        return WMClient.getInstance().getContext();
    }

    private WebRtcSessionManager getSessionManager() {
        return WebRtcSessionManager.getInstance(getContext());
    }

    PeerConnectionFactory getPeerConnectionFactory() {
        if (peerConnectionFactory == null) {
            peerConnectionFactory = new PeerConnectionFactory();
        }
        return peerConnectionFactory;
    }

    // ---------------------------------------------------------------- set-up

    /**
     * Keeps the call service running for the signed-in user.
     */
    public void startCallService(QBUser user) {
        CallService.start(getContext(), user);
    }

    /**
     * Starts taking calls from the chat socket, telling the given listener of sessions.
     */
    public void initQBRTCClientWithOutCamera(QBRTCClientSessionCallbacks callbacks) {
        // This method and initQBRTCClient do the same thing. They register the socket listener and
        // add the session listener, and adding the same listener twice leaves one entry.
        QBChatService.getInstance().addMessageListener(signalListener);
        sessionCallbacks.add(callbacks);
    }

    public void initQBRTCClient(QBRTCClientSessionCallbacks callbacks) {
        QBChatService.getInstance().addMessageListener(signalListener);
        sessionCallbacks.add(callbacks);
    }

    public void removeSessionCallbacksListener(QBRTCClientSessionCallbacks callbacks) {
        sessionCallbacks.remove(callbacks);
    }

    /**
     * Registers the call service's listeners for the current session.
     */
    public void initCurrentSession(QBUser user, QBRTCSessionConnectionCallbacks connectionCallback,
            QBRTCClientVideoTracksCallbacks videoTracksCallback, QBRTCClientSessionCallbacks sessionCallback,
            QBRTCSignalingCallback signalingCallback) {
        Log.d(TAG, "initCurrentSession for " + (user != null ? user.getId() : null));
        // Null arguments are skipped, so a caller can register only some kinds of listeners.
        if (connectionCallback != null) {
            connectionCallbacks.add(connectionCallback);
        }
        if (videoTracksCallback != null) {
            videoTracksCallbacks.add(videoTracksCallback);
        }
        if (sessionCallback != null) {
            sessionCallbacks.add(sessionCallback);
        }
        if (signalingCallback != null) {
            signalingCallbacks.add(signalingCallback);
        }
    }

    /**
     * Removes the given listeners and ends the current session: one in progress is hung up, a
     * ringing one is dropped.
     */
    public void releaseCurrentSession(QBRTCSessionConnectionCallbacks connectionCallback,
            QBRTCClientVideoTracksCallbacks videoTracksCallback, QBRTCClientSessionCallbacks sessionCallback,
            QBRTCSignalingCallback signalingCallback) {
        // Removing a listener that was never added, or null, leaves the sets unchanged.
        connectionCallbacks.remove(connectionCallback);
        videoTracksCallbacks.remove(videoTracksCallback);
        sessionCallbacks.remove(sessionCallback);
        signalingCallbacks.remove(signalingCallback);
        QBRTCSession session = getCurrentSession();
        if (session != null) {
            // The current slot is cleared first, so callbacks fired by hangUp or rejectCall no
            // longer see this session as current.
            setCurrentSession(null);
            if (session.isActive()) {
                session.hangUp(null);
            } else if (!session.isClosed() && sessions.get(session.getSessionID()) == session) {
                session.rejectCall(null);
            }
        }
    }

    // ---------------------------------------------------------------- calls

    /**
     * Makes a new session with this user as caller and makes it the current one; startCall()
     * then calls the opponents. Private dialogs get P2P calls, groups meetings through the media
     * server.
     */
    public void startCall(List<String> opponents, boolean isVideoCall, QBChatDialog dialog) {
        QBRTCTypes.QBConferenceType type;
        // A null dialog counts as private. For example, a private video call gets P2P_VIDEO (3), a
        // group video call MCU_VIDEO (5), and a group audio call AUDIO (2).
        if (dialog == null || dialog.isPrivate()) {
            type = isVideoCall ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_P2P_VIDEO
                    : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_P2P_AUDIO;
        } else {
            type = isVideoCall ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_MCU_VIDEO
                    : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        }
        String dialogId = dialog != null ? dialog.getDialogId() : null;
        // The dialog type travels as the decimal string of its code, and stays null without a
        // dialog.
        String dialogType = dialog != null ? String.valueOf(dialog.getType().getCode()) : null;
        QBRTCSessionDescription description = new QBRTCSessionDescription(dialogId, dialogType,
                currentUserId(), new ArrayList<>(opponents), type);
        description.setQbDialog(dialog);
        QBRTCSession session = new QBRTCSession(this, description, currentUserId());
        // Registered before anything is sent, so answers carrying this sessionID find the session.
        sessions.put(session.getSessionID(), session);
        setCurrentSession(session);
    }

    /**
     * Second step after startCall(opponents, ...): sends the call for the current session. It does
     * nothing when there is none.
     */
    public void startCall() {
        QBRTCSession session = getCurrentSession();
        if (session != null) {
            session.startCall(null);
        }
    }

    public void acceptCall() {
        QBRTCSession session = getCurrentSession();
        if (session != null) {
            session.acceptCall(null);
        }
    }

    public void rejectCall() {
        QBRTCSession session = getCurrentSession();
        if (session != null) {
            session.rejectCall(null);
        }
    }

    /**
     * Joins a running meeting with the current session. The session is registered again so that
     * later signals about it are routed to it.
     */
    public void join() {
        QBRTCSession session = getCurrentSession();
        if (session != null) {
            // A meeting whose call was declined is joined with a fresh session of the same description.
            if (session.isClosed()) {
                // The fresh session reuses the description, and with it the sessionID, of the
                // closed one.
                session = new QBRTCSession(this, session.getSessionDescription(), currentUserId());
                setCurrentSession(session);
            }
            // Stored even when the session is still open, so one built only from a sessionInfo
            // also becomes reachable by signals.
            sessions.put(session.getSessionID(), session);
            session.join();
        }
    }

    public void inviteUser(List<String> userIds) {
        QBRTCSession session = getCurrentSession();
        if (session != null) {
            session.invite(userIds);
        }
    }

    public void hangUpCurrentSession() {
        QBRTCSession session = getCurrentSession();
        if (session != null) {
            session.hangUp(null);
        }
    }

    /**
     * The current session is held by WebRtcSessionManager, separately from the sessions map. After
     * a call closes, it can stay current while no longer being in the map.
     */
    public QBRTCSession getCurrentSession() {
        return getSessionManager().getCurrentSession();
    }

    public void setCurrentSession(QBRTCSession session) {
        getSessionManager().setCurrentSession(session);
    }

    /**
     * The meeting known to be running in a dialog.
     */
    public QBRTCSession getSessionByDialogId(String dialogId) {
        // Looked up by dialog id in WebRtcSessionManager, unlike the sessions map, which is keyed
        // by sessionID.
        return getSessionManager().getSession(dialogId);
    }

    public void removeSessionByDialogId(String dialogId) {
        getSessionManager().removeSession(dialogId);
    }

    public boolean isConversation() {
        return getSessionManager().isConversation();
    }

    // ---------------------------------------------------------------- screen callbacks

    public void setSignalSendListener(SignalSendListener signalSendListener) {
        this.signalSendListener = signalSendListener;
    }

    public void addCurrentCallStateCallback(CurrentCallStateCallback callback) {
        currentCallStateCallback = callback;
    }

    public void removeCurrentCallStateCallback(CurrentCallStateCallback callback) {
        // Cleared only if the given callback is still the registered one. A screen that leaves
        // late therefore does not remove the callback of a screen that replaced it.
        if (currentCallStateCallback == callback) {
            currentCallStateCallback = null;
        }
    }

    public CurrentCallStateCallback getCurrentCallStateCallback() {
        return currentCallStateCallback;
    }

    public void addRTCSessionUserCallback(QBRTCSessionUserCallback callback) {
        rtcSessionUserCallback = callback;
    }

    public void removeRTCSessionUserCallback(QBRTCSessionUserCallback callback) {
        if (rtcSessionUserCallback == callback) {
            rtcSessionUserCallback = null;
        }
    }

    public QBRTCSessionUserCallback getRTCSessionUserCallback() {
        return rtcSessionUserCallback;
    }

    public void addServiceVideoTracksCallback(ServiceVideoTracksCallback callback) {
        serviceVideoTracksCallback = callback;
    }

    public void removeServiceVideoTracksCallback(ServiceVideoTracksCallback callback) {
        if (serviceVideoTracksCallback == callback) {
            serviceVideoTracksCallback = null;
        }
    }

    public ServiceVideoTracksCallback getServiceVideoTracksCallback() {
        return serviceVideoTracksCallback;
    }

    // ---------------------------------------------------------------- signalling

    private String currentUserId() {
        // Null when nobody is signed in, in which case sessions are created with a null own id.
        QBUser user = ChatSession.getCurrentUser();
        return user != null ? user.getId() : null;
    }

    @Override
    public void onSignal(QBSignalingSpec.QBSignalCMD cmd, String userId, String dialogId, JSONObject msgData) {
        // A signal without a sessionID gives "", which is then used as the map key.
        String sessionId = msgData.optString(QBSignalingSpec.QBSignalField.SESSION_ID.getValue());
        Log.d(TAG, "signal " + cmd.getValue() + " from " + userId + " session " + sessionId);
        QBRTCSession session = sessions.get(sessionId);
        if (cmd == QBSignalingSpec.QBSignalCMD.CALL) {
            // A CALL for a known session that is open and already active or ringing is passed to
            // that session, for example an offer from another participant, instead of creating a
            // second session.
            if (session != null && !session.isClosed() && (session.isActive() || session.isCalled())) {
                session.onCall(userId, msgData);
                return;
            }
            // Otherwise a new session is built from the signal and replaces any closed entry with
            // the same ID. Listeners hear about it only after it has seen the offer.
            session = new QBRTCSession(this, readDescription(sessionId, dialogId, userId, msgData), currentUserId());
            sessions.put(sessionId, session);
            session.onCall(userId, msgData);
            for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
                callbacks.onReceiveNewSession(session);
            }
            return;
        }
        if (cmd == QBSignalingSpec.QBSignalCMD.SESSION_INFO) {
            // Stays null when the signal has no isEnd field.
            String isEnd = msgData.optString(QBSignalingSpec.QBSignalField.IS_END.getValue(), null);
            // With no usable session, a fresh one is built from the info. It is stored only if the
            // meeting is reported as still running.
            if (session == null || session.isClosed()) {
                session = new QBRTCSession(this, readDescription(sessionId, dialogId, userId, msgData), currentUserId());
            }
            session.getSessionDescription().setOnlineOpponents(
                    QBRTCSession.readIds(msgData, QBSignalingSpec.QBSignalField.ONLINE_OPPONENTS));
            session.getSessionDescription().setIsEnd(isEnd);
            // "false" means the meeting is still running, so the session is kept for later
            // signals. Any other value, including a missing field, drops the entry unless this
            // device is active in the call.
            if ("false".equals(isEnd)) {
                sessions.put(sessionId, session);
            } else if (!session.isActive()) {
                sessions.remove(sessionId);
            }
            // Listeners get the raw isEnd string in every case, including null.
            for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
                callbacks.onReceiveNewSessionInfo(session, isEnd);
            }
            return;
        }
        // Every other command needs a session already known by its sessionID.
        if (session == null) {
            Log.d(TAG, "no session " + sessionId + " for " + cmd.getValue());
            return;
        }
        session.processSignal(cmd, userId, msgData);
    }

    private QBRTCSessionDescription readDescription(String sessionId, String dialogId, String userId, JSONObject msgData) {
        // An unknown or missing callType gives a null type. sendSignal then leaves callType out of
        // this session's signals.
        QBRTCTypes.QBConferenceType type = QBRTCTypes.QBConferenceType.fromValue(
                msgData.optInt(QBSignalingSpec.QBSignalField.CALL_TYPE.getValue()));
        // Without a callerID, the sender of the signal is taken as the caller.
        String callerId = msgData.optString(QBSignalingSpec.QBSignalField.CALLER.getValue(), userId);
        QBRTCSessionDescription description = new QBRTCSessionDescription(sessionId, dialogId,
                msgData.optString(QBSignalingSpec.QBSignalField.DIALOG_TYPE.getValue(), null), callerId,
                QBRTCSession.readIds(msgData, QBSignalingSpec.QBSignalField.OPPONENTS), type);
        description.setInviterID(msgData.optString(QBSignalingSpec.QBSignalField.INVITER.getValue(), null));
        description.setNewOpponents(QBRTCSession.readIds(msgData, QBSignalingSpec.QBSignalField.NEW_OPPONENTS));
        description.setUserInfo(QBRTCSession.readUserInfo(msgData));
        // Online opponents are set only when the signal carries them.
        if (msgData.has(QBSignalingSpec.QBSignalField.ONLINE_OPPONENTS.getValue())) {
            description.setOnlineOpponents(QBRTCSession.readIds(msgData, QBSignalingSpec.QBSignalField.ONLINE_OPPONENTS));
        }
        // The dialog comes from the local dialog database and may be absent.
        description.setQbDialog(QbDialogDbManager.getInstance(getContext()).getDialogById(dialogId));
        return description;
    }

    /**
     * Sends a signal of the session; recipientId is the peer it is meant for, or null for every
     * participant.
     */
    void sendSignal(QBRTCSession session, final QBSignalingSpec.QBSignalCMD cmd, final String recipientId,
            JSONObject data) {
        QBRTCSessionDescription description = session.getSessionDescription();
        // The common fields are written into the caller's own data object, so the session's
        // payload is filled in place and sent as it is.
        QBRTCSession.put(data, QBSignalingSpec.QBSignalField.MODULE_IDENTIFIER, QBSignalingSpec.MODULE_IDENTIFIER);
        QBRTCSession.put(data, QBSignalingSpec.QBSignalField.SIGNAL_TYPE, cmd.getValue());
        QBRTCSession.put(data, QBSignalingSpec.QBSignalField.SESSION_ID, description.getSessionId());
        QBRTCSession.put(data, QBSignalingSpec.QBSignalField.DIALOG_ID, description.getDialogID());
        QBRTCSession.put(data, QBSignalingSpec.QBSignalField.DIALOG_TYPE, description.getDialogType());
        // A null conference type is left out rather than sent as a value.
        if (description.getConferenceType() != null) {
            QBRTCSession.put(data, QBSignalingSpec.QBSignalField.CALL_TYPE, description.getConferenceType().getValue());
        }
        QBRTCSession.put(data, QBSignalingSpec.QBSignalField.CALLER, description.getCallerID());
        QBRTCSession.put(data, QBSignalingSpec.QBSignalField.INVITER, description.getInviterID());
        QBRTCSession.put(data, QBSignalingSpec.QBSignalField.OPPONENTS,
                new OpponentsConverter().convert(description.getOpponents()));
        QBRTCSession.put(data, QBSignalingSpec.QBSignalField.PLATFORM, QBSignalingSpec.PLATFORM);
        QBRTCSession.put(data, QBSignalingSpec.QBSignalField.USER_INFO, new JSONObject(description.getUserInfo()));
        // Without a recipient the signal carries no recipientID and is addressed only to the
        // dialog's room.
        if (recipientId != null) {
            QBRTCSession.put(data, QBSignalingSpec.QBSignalField.RECIPIENT, recipientId);
        }
        QBVideoChatWebRTCSignalingManager signalingManager = QBChatService.getInstance().getSignalingManager();
        // Without a socket the failure is reported at once on the calling thread, not posted like
        // an ack result.
        if (signalingManager == null) {
            onSendResult(cmd, recipientId, new QBRTCSignalException("The chat socket is not connected."));
            return;
        }
        // The dialog id is the target room of the envelope.
        signalingManager.sendSignal(description.getDialogID(), data, new QBVideoChatWebRTCSignalingManager.SendCallback() {
            @Override
            public void onSuccess() {
                postSendResult(cmd, recipientId, null);
            }

            @Override
            public void onError(QBRTCSignalException e) {
                postSendResult(cmd, recipientId, e);
            }
        });
    }

    /**
     * Ack results arrive on the socket's thread and are moved to the main thread before any
     * listener hears them.
     */
    private void postSendResult(final QBSignalingSpec.QBSignalCMD cmd, final String recipientId,
            final QBRTCSignalException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSendResult(cmd, recipientId, e);
            }
        });
    }

    /**
     * A refused call or invitation is also reported to the screen's SignalSendListener.
     */
    private void onSendResult(QBSignalingSpec.QBSignalCMD cmd, String recipientId, QBRTCSignalException e) {
        // Each signaling callback hears about every send, whether it succeeded or failed.
        for (QBRTCSignalingCallback callback : signalingCallbacks) {
            if (e == null) {
                callback.onSuccessSendingPacket(cmd, recipientId);
            } else {
                callback.onErrorSendingPacket(cmd, recipientId, e);
            }
        }
        if (e != null) {
            Log.e(TAG, "sending " + cmd.getValue() + " failed: " + e.getMessage());
            // Only failures of CALL and INVITE reach the screen. Failures of answers, ICE
            // candidates and the like are only logged and passed to the signaling callbacks.
            if ((cmd == QBSignalingSpec.QBSignalCMD.CALL || cmd == QBSignalingSpec.QBSignalCMD.INVITE)
                    && signalSendListener != null) {
                signalSendListener.onSendFailure();
            }
        }
    }

    // ---------------------------------------------------------------- session events

    void onSessionClosed(QBRTCSession session) {
        // The entry is removed only if it is this instance. Closing an older session does not drop
        // a newer one with the same ID, such as the one join() creates.
        if (sessions.get(session.getSessionID()) == session) {
            sessions.remove(session.getSessionID());
        }
        // Session listeners are told even when the session was not in the map.
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onSessionClosed(session);
        }
    }

    /**
     * The dispatch methods below are called by the sessions. Each one passes one event to every
     * listener of the matching set, in set order.
     */
    void dispatchSessionStartClose(QBRTCSession session) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onSessionStartClose(session);
        }
    }

    /**
     * These two are reported per user, with no user info.
     */
    void dispatchUserNoActions(QBRTCSession session, String userId) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onUserNoActions(session, userId);
        }
    }

    void dispatchUserNotAnswer(QBRTCSession session, String userId) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onUserNotAnswer(session, userId);
        }
    }

    /**
     * Accept, reject and hang-up carry the user info the session read from the peer's signal.
     */
    void dispatchCallAccept(QBRTCSession session, String userId, Map<String, String> userInfo) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onCallAcceptByUser(session, userId, userInfo);
        }
    }

    void dispatchCallReject(QBRTCSession session, String userId, Map<String, String> userInfo) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onCallRejectByUser(session, userId, userInfo);
        }
    }

    void dispatchHangUp(QBRTCSession session, String userId, Map<String, String> userInfo) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onReceiveHangUpFromUser(session, userId, userInfo);
        }
    }

    /**
     * Server-side signals (busy, outTime, startCount, inform) reach the same session listeners as
     * peer signals.
     */
    void dispatchBusy(QBRTCSession session, String userId, Map<String, String> userInfo) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onReceiveBusyFromUser(session, userId, userInfo);
        }
    }

    void dispatchOutTime(QBRTCSession session, String userId, Map<String, String> userInfo) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onReceiveOutTimeFromUser(session, userId, userInfo);
        }
    }

    void dispatchStartCount(QBRTCSession session, String userId, Map<String, String> userInfo) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onStartCountFromUser(session, userId, userInfo);
        }
    }

    void dispatchInform(QBRTCSession session, String userId, Map<String, String> userInfo) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onReceiveInformFromUser(session, userId, userInfo);
        }
    }

    /**
     * A member joining the running meeting.
     */
    void dispatchJoin(QBRTCSession session, String userId, Map<String, String> userInfo) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onReceiveJoin(session, userId, userInfo);
        }
    }

    /**
     * Tracks go only to the registered track listeners, not to the single
     * serviceVideoTracksCallback slot.
     */
    void dispatchLocalVideoTrack(QBRTCSession session, QBRTCVideoTrack videoTrack) {
        for (QBRTCClientVideoTracksCallbacks callbacks : videoTracksCallbacks) {
            callbacks.onLocalVideoTrackReceive(session, videoTrack);
        }
    }

    void dispatchRemoteVideoTrack(QBRTCSession session, QBRTCVideoTrack videoTrack, String userId) {
        for (QBRTCClientVideoTracksCallbacks callbacks : videoTracksCallbacks) {
            callbacks.onRemoteVideoTrackReceive(session, videoTrack, userId);
        }
    }

    /**
     * Connection progress for one peer goes to the connection listeners.
     */
    void dispatchStartConnect(QBRTCSession session, String userId) {
        for (QBRTCSessionConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onStartConnectToUser(session, userId);
        }
    }

    void dispatchConnected(QBRTCSession session, String userId) {
        for (QBRTCSessionConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnectedToUser(session, userId);
        }
    }

    void dispatchDisconnected(QBRTCSession session, String userId) {
        for (QBRTCSessionConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onDisconnectedFromUser(session, userId);
        }
    }

    /**
     * Closed and failed connections are reported as separate events for the same peer.
     */
    void dispatchConnectionClosed(QBRTCSession session, String userId) {
        for (QBRTCSessionConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnectionClosedForUser(session, userId);
        }
    }

    void dispatchConnectionFailed(QBRTCSession session, String userId) {
        for (QBRTCSessionConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnectionFailedWithUser(session, userId);
        }
    }

    /**
     * Session errors are reported to the connection listeners only.
     */
    void dispatchError(QBRTCSession session, QBRTCException e) {
        for (QBRTCSessionConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onError(session, e);
        }
    }
}
