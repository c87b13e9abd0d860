/*
 * Runs one call's state machine (NEW, ACTIVE, CLOSED) and turns local actions and incoming signals
 * into peer channels, outgoing signals and manager dispatches. Local actions activate the session,
 * which builds the media stream manager, and then open channels keyed by opponent id, or one
 * channel under the media-server key for meetings. Channels report back through the
 * PeerChannelListener methods, which send their local descriptions and ICE candidates as signals.
 * Incoming signals go through onCall and processSignal, which update the pending and participant
 * sets, buffer offers and candidates for channels not yet created, and may close the session. A
 * main-looper handler runs the answer timeout, and close tears down channels and media before
 * telling the manager.
 */
package com.jalbenia.im.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.videochat.webrtc.exception.QBRTCException;
import com.jalbenia.im.videochat.webrtc.peer.PeerState;
import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

/**
 * One call or meeting. P2P calls keep a peer channel per opponent; the other conference types
 * keep one channel to the media server ("kurento"). All methods run on the main thread.
 */
public class QBRTCSession implements PeerChannelListener {

    static final String TAG = "QBRTCSession";

    /**
     * The state only moves forward: activate's callers run only before CLOSED, and close sets
     * CLOSED, so nothing leaves CLOSED.
     */
    private enum State {
        /** received (ringing) or known from the server's meeting info */
        NEW,
        /** this user takes part */
        ACTIVE,
        CLOSED
    }

    /**
     * Receives every outgoing signal and every event dispatch of this session, and builds the peer
     * connection factory used for channels and media.
     */
    private final WeMeetingRTCManager manager;
    private final QBRTCSessionDescription sessionDescription;
    private final String currentUserId;
    /**
     * Keyed by opponent id in P2P calls and by the media-server key otherwise; insertion order is
     * kept, and close walks a copy of the values.
     */
    private final Map<String, QBPeerChannel> channels = new LinkedHashMap<>();
    /**
     * Offers and candidates that came from peers before this side took the call.
     */
    private final Map<String, SessionDescription> remoteOffers = new HashMap<>();
    /**
     * Lists per sender in arrival order; ICE candidates for any sender without a channel land
     * here, and acceptCall hands the caller's list to the new channel.
     */
    private final Map<String, List<IceCandidate>> remoteCandidates = new HashMap<>();
    /**
     * Opponents called but not answered yet, and the users who are in the call.
     */
    private final Set<String> pendingOpponents = new LinkedHashSet<>();
    /**
     * closeIfAlone leaves the current user and the media-server key out when it counts
     * participants.
     */
    private final Set<String> participants = new LinkedHashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private QBMediaStreamManager mediaStreamManager;
    private State state = State.NEW;
    /**
     * Set once a call signal for this session came in.
     */
    private boolean called;

    /**
     * One Runnable instance is posted and removed, so removeCallbacks in restartAnswerTimer,
     * acceptCall and close can cancel the pending timeout.
     */
    private final Runnable answerTimeout = new Runnable() {
        @Override
        public void run() {
            onAnswerTimeout();
        }
    };

    QBRTCSession(WeMeetingRTCManager manager, QBRTCSessionDescription sessionDescription, String currentUserId) {
        this.manager = manager;
        this.sessionDescription = sessionDescription;
        this.currentUserId = currentUserId;
    }

    public String getSessionID() {
        return sessionDescription.getSessionId();
    }

    public String getDialogID() {
        return sessionDescription.getDialogID();
    }

    public QBChatDialog getDialog() {
        return sessionDescription.getQbDialog();
    }

    public String getCallerID() {
        return sessionDescription.getCallerID();
    }

    public List<String> getOpponents() {
        return sessionDescription.getOpponents();
    }

    public List<String> getAllOpponents() {
        return sessionDescription.getAllOpponents();
    }

    public List<String> getNewOpponents() {
        return sessionDescription.getNewOpponents();
    }

    public List<String> getOnlineOpponents() {
        return sessionDescription.getOnlineOpponents();
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return sessionDescription.getConferenceType();
    }

    public String getIsEnd() {
        return sessionDescription.getIsEnd();
    }

    public QBRTCSessionDescription getSessionDescription() {
        return sessionDescription;
    }

    /**
     * Null until this user takes part in the call.
     */
    public QBMediaStreamManager getMediaStreamManager() {
        return mediaStreamManager;
    }

    public boolean isSameSession(QBRTCSession session) {
        // Compares session ids; a null argument gives false.
        return session != null && getSessionID().equals(session.getSessionID());
    }

    boolean isClosed() {
        return state == State.CLOSED;
    }

    boolean isActive() {
        return state == State.ACTIVE;
    }

    boolean isCalled() {
        return called;
    }

    private boolean isCaller() {
        return currentUserId.equals(getCallerID());
    }

    // ---------------------------------------------------------------- local actions

    /**
     * The caller calls the opponents; a callee of a meeting connects to the media server.
     */
    void startCall(Map<String, String> userInfo) {
        if (state == State.CLOSED) {
            return;
        }
        // A callee is routed to acceptCall, which acts only while the session is NEW.
        if (!isCaller()) {
            acceptCall(userInfo);
            return;
        }
        setUserInfo(userInfo);
        activate();
        // Every opponent other than this user who is not yet a participant becomes pending, e.g.
        // opponents [a, b, me] with a already participating leaves only b pending.
        for (String opponent : getOpponents()) {
            if (!opponent.equals(currentUserId) && !participants.contains(opponent)) {
                pendingOpponents.add(opponent);
            }
        }
        if (getConferenceType().isP2P()) {
            // Iterates over a copy; an existing channel for a re-called opponent is closed before
            // createChannel replaces it in the map, so each pending opponent gets a fresh offer.
            for (String opponent : new ArrayList<>(pendingOpponents)) {
                QBPeerChannel channel = channels.get(opponent);
                if (channel != null) {
                    channel.close();
                }
                createChannel(opponent).startOffer(QBSignalingSpec.QBSignalCMD.CALL);
            }
        } else {
            QBPeerChannel channel = channels.get(QBSignalingSpec.KURENTO);
            // At most one media-server channel exists; when it is already open, a CALL without SDP
            // goes out instead of a new offer.
            if (channel == null) {
                createChannel(QBSignalingSpec.KURENTO).startOffer(QBSignalingSpec.QBSignalCMD.CALL);
            } else {
                sendCall(QBSignalingSpec.KURENTO, null);
            }
        }
        // Each call restarts the full answer interval for everyone pending.
        restartAnswerTimer();
    }

    void acceptCall(Map<String, String> userInfo) {
        // Only from NEW, so a second accept, or one after join or close, does nothing.
        if (state != State.NEW) {
            return;
        }
        setUserInfo(userInfo);
        // Cancels the ringing timeout armed by onCall, so a callee who accepted is not dropped as
        // having taken no action.
        handler.removeCallbacks(answerTimeout);
        activate();
        // Counting the caller as a participant keeps closeIfAlone from ending the call while only
        // this user is present.
        participants.add(getCallerID());
        if (getConferenceType().isP2P()) {
            // The buffered offer and candidates are taken out; candidates are added first, so the
            // channel queues them until the offer is set and then applies them.
            SessionDescription offer = remoteOffers.remove(getCallerID());
            QBPeerChannel channel = createChannel(getCallerID());
            List<IceCandidate> candidates = remoteCandidates.remove(getCallerID());
            if (candidates != null) {
                channel.addRemoteCandidates(candidates);
            }
            if (offer != null) {
                channel.setRemoteSessionDescription(offer, QBSignalingSpec.QBSignalCMD.ACCEPT);
            } else {
                // With no buffered offer the callee makes its own offer and sends it with ACCEPT.
                channel.startOffer(QBSignalingSpec.QBSignalCMD.ACCEPT);
            }
        } else {
            createChannel(QBSignalingSpec.KURENTO).startOffer(QBSignalingSpec.QBSignalCMD.ACCEPT);
        }
    }

    /**
     * Takes part in a meeting that runs in the dialog without having been called.
     */
    void join() {
        if (state != State.NEW) {
            return;
        }
        activate();
        // Online opponents from the meeting info count as participants at once.
        if (sessionDescription.getOnlineOpponents() != null) {
            participants.addAll(sessionDescription.getOnlineOpponents());
        }
        createChannel(QBSignalingSpec.KURENTO).startOffer(QBSignalingSpec.QBSignalCMD.JOIN);
    }

    void invite(List<String> userIds) {
        // Invites go out only from an active session.
        if (state != State.ACTIVE) {
            return;
        }
        List<String> newOpponents = new ArrayList<>();
        // This user is skipped; every other id becomes pending and is added to both opponent
        // lists, keeping the input order in newOpponents.
        for (String id : userIds) {
            if (!id.equals(currentUserId)) {
                newOpponents.add(id);
                pendingOpponents.add(id);
                addOpponent(id);
            }
        }
        // The inviter and the new opponents are recorded on the description before the INVITE is
        // sent.
        sessionDescription.setInviterID(currentUserId);
        sessionDescription.setNewOpponents(newOpponents);
        JSONObject data = new JSONObject();
        put(data, QBSignalingSpec.QBSignalField.NEW_OPPONENTS, new JSONArray(newOpponents));
        manager.sendSignal(this, QBSignalingSpec.QBSignalCMD.INVITE, null, data);
        restartAnswerTimer();
    }

    public void rejectCall(Map<String, String> userInfo) {
        if (state == State.CLOSED) {
            return;
        }
        setUserInfo(userInfo);
        // REJECT is addressed to the caller, and the session closes right after.
        manager.sendSignal(this, QBSignalingSpec.QBSignalCMD.REJECT, getCallerID(), new JSONObject());
        close();
    }

    void hangUp(Map<String, String> userInfo) {
        if (state == State.CLOSED) {
            return;
        }
        setUserInfo(userInfo);
        manager.sendSignal(this, QBSignalingSpec.QBSignalCMD.HANG_UP, null, new JSONObject());
        close();
    }

    /**
     * Declines a meeting running in the dialog (the chat's meeting banner); the session is
     * forgotten.
     */
    public void leave() {
        // LEAVE is sent and the manager forgets the session by dialog id in every state; an ACTIVE
        // session is not closed here and keeps its channels.
        manager.sendSignal(this, QBSignalingSpec.QBSignalCMD.LEAVE, null, new JSONObject());
        manager.removeSessionByDialogId(getDialogID());
        if (state != State.ACTIVE) {
            close();
        }
    }

    private void activate() {
        // A second activation leaves the state and the media stream manager unchanged.
        if (state == State.ACTIVE) {
            return;
        }
        state = State.ACTIVE;
        // The media stream manager is built once per session, with video only for video conference
        // types, and its local video track, if any, is dispatched then.
        if (mediaStreamManager == null) {
            mediaStreamManager = new QBMediaStreamManager(manager.getPeerConnectionFactory(),
                    getConferenceType().isVideo());
            QBRTCVideoTrack localVideoTrack = mediaStreamManager.getLocalVideoTrack();
            if (localVideoTrack != null) {
                manager.dispatchLocalVideoTrack(this, localVideoTrack);
            }
        }
    }

    private QBPeerChannel createChannel(String opponentId) {
        // Needs mediaStreamManager, so activate must run first, as it does in startCall,
        // acceptCall and join; put replaces an earlier channel under the same id without closing
        // it.
        QBPeerChannel channel = new QBPeerChannel(manager.getPeerConnectionFactory(), this, opponentId,
                mediaStreamManager.getLocalMediaStream());
        channels.put(opponentId, channel);
        return channel;
    }

    private void restartAnswerTimer() {
        handler.removeCallbacks(answerTimeout);
        // The interval is in seconds, e.g. the default 60 posts the timeout 60000 ms later;
        // removing first keeps at most one timeout pending.
        handler.postDelayed(answerTimeout, QBRTCConfig.getAnswerTimeInterval() * 1000L);
    }

    /**
     * Ringing with no answer: the caller reports each silent opponent and hangs up when nobody is
     * left; a callee that did nothing drops the call.
     */
    private void onAnswerTimeout() {
        // NEW means the call rang here with no answer: the manager is told this user took no
        // action and the session closes.
        if (state == State.NEW) {
            manager.dispatchUserNoActions(this, currentUserId);
            close();
            return;
        }
        if (state != State.ACTIVE) {
            return;
        }
        // Walks a copy because it empties the set; each silent opponent is reported once.
        for (String userId : new ArrayList<>(pendingOpponents)) {
            pendingOpponents.remove(userId);
            manager.dispatchUserNotAnswer(this, userId);
        }
        closeIfAlone();
    }

    private void closeIfAlone() {
        if (state != State.ACTIVE) {
            return;
        }
        // Counts the others only, e.g. participants {me, media server} with nobody pending leads
        // to a hang-up.
        Set<String> others = new LinkedHashSet<>(participants);
        others.remove(currentUserId);
        others.remove(QBSignalingSpec.KURENTO);
        if (others.isEmpty() && pendingOpponents.isEmpty()) {
            // A null map keeps the user info already stored for the HANG_UP.
            hangUp(null);
        }
    }

    private void close() {
        if (state == State.CLOSED) {
            return;
        }
        // Set first so that re-entrant calls through hangUp or closeIfAlone return at once.
        state = State.CLOSED;
        handler.removeCallbacks(answerTimeout);
        manager.dispatchSessionStartClose(this);
        // Channels close before the media stream manager, since each channel first detaches the
        // shared local stream; the manager hears onSessionClosed last.
        for (QBPeerChannel channel : new ArrayList<>(channels.values())) {
            channel.close();
        }
        channels.clear();
        if (mediaStreamManager != null) {
            mediaStreamManager.close();
        }
        manager.onSessionClosed(this);
    }

    // ---------------------------------------------------------------- incoming signals

    /**
     * A call for this session: a new callee rings; a caller's repeated offer is taken as the new
     * offer.
     */
    void onCall(String userId, JSONObject msgData) {
        // Marked in every state, closed sessions included.
        called = true;
        // A missing or empty SDP keeps any earlier offer from this sender; a new one replaces it.
        SessionDescription sdp = readSdp(msgData, SessionDescription.Type.OFFER);
        if (sdp != null) {
            remoteOffers.put(userId, sdp);
        }
        // Only a ringing session restarts the timer; an active one keeps the caller's timer.
        if (state == State.NEW) {
            restartAnswerTimer();
        }
    }

    void processSignal(QBSignalingSpec.QBSignalCMD cmd, String userId, JSONObject msgData) {
        if (state == State.CLOSED) {
            return;
        }
        // Read once for every command; an absent USER_INFO yields an empty map.
        Map<String, String> userInfo = readUserInfo(msgData);
        switch (cmd) {
            case ACCEPT: {
                pendingOpponents.remove(userId);
                participants.add(userId);
                QBPeerChannel channel = channels.get(userId);
                SessionDescription sdp = readSdp(msgData, SessionDescription.Type.ANSWER);
                if (channel != null && sdp != null) {
                    // The answer is applied with a null command, so onSessionDescription sends
                    // nothing more for this channel.
                    channel.setRemoteSessionDescription(sdp, null);
                }
                // Dispatched even when there is no channel or no SDP.
                manager.dispatchCallAccept(this, userId, userInfo);
                break;
            }
            case REJECT:
            case LEAVE:
                pendingOpponents.remove(userId);
                participants.remove(userId);
                closeChannel(userId);
                manager.dispatchCallReject(this, userId, userInfo);
                closeIfAlone();
                break;
            case HANG_UP:
                // A missing flag stores null and replaces an earlier value.
                sessionDescription.setIsEnd(msgData.optString(QBSignalingSpec.QBSignalField.IS_END.getValue(), null));
                pendingOpponents.remove(userId);
                participants.remove(userId);
                closeChannel(userId);
                manager.dispatchHangUp(this, userId, userInfo);
                // A ringing session ends when the caller hangs up or the call is marked ended;
                // otherwise an ended call or a hang-up from the media server closes it, and any
                // other hang-up closes it only once nobody else is left.
                if (state == State.NEW && (userId.equals(getCallerID()) || "true".equals(getIsEnd()))) {
                    close();
                } else if ("true".equals(getIsEnd()) || QBSignalingSpec.KURENTO.equals(userId)) {
                    close();
                } else {
                    closeIfAlone();
                }
                break;
            case BUSY:
                // A busy opponent stops being pending, while the participant set stays as it is.
                pendingOpponents.remove(userId);
                closeChannel(userId);
                manager.dispatchBusy(this, userId, userInfo);
                closeIfAlone();
                break;
            case OUT_TIME:
                pendingOpponents.remove(userId);
                closeChannel(userId);
                manager.dispatchOutTime(this, userId, userInfo);
                // An out-time for this user while still ringing ends the session; for anyone else
                // it only drops that opponent.
                if (userId.equals(currentUserId) && state == State.NEW) {
                    close();
                } else {
                    closeIfAlone();
                }
                break;
            case START_COUNT:
                // The counting user becomes a participant, and in a video meeting the media
                // server's video is dispatched for them.
                pendingOpponents.remove(userId);
                participants.add(userId);
                dispatchMeetingVideoTrack(userId);
                manager.dispatchStartCount(this, userId, userInfo);
                break;
            case INFORM: {
                List<String> newOpponents = readIds(msgData, QBSignalingSpec.QBSignalField.NEW_OPPONENTS);
                sessionDescription.setNewOpponents(newOpponents);
                // New ids join both opponent lists; only an active session waits for them as
                // pending, and never for this user.
                for (String id : newOpponents) {
                    addOpponent(id);
                    if (state == State.ACTIVE && !id.equals(currentUserId)) {
                        pendingOpponents.add(id);
                    }
                }
                manager.dispatchInform(this, userId, userInfo);
                break;
            }
            case JOIN:
                pendingOpponents.remove(userId);
                participants.add(userId);
                addOpponent(userId);
                manager.dispatchJoin(this, userId, userInfo);
                break;
            // Candidates for a user without a channel are buffered by sender; an existing channel
            // queues them itself until it has a remote description.
            case ICE_CANDIDATES: {
                List<IceCandidate> candidates = readCandidates(msgData);
                QBPeerChannel channel = channels.get(userId);
                if (channel != null) {
                    channel.addRemoteCandidates(candidates);
                } else {
                    List<IceCandidate> queued = remoteCandidates.get(userId);
                    if (queued == null) {
                        queued = new LinkedList<>();
                        remoteCandidates.put(userId, queued);
                    }
                    queued.addAll(candidates);
                }
                break;
            }
            case UPDATE: {
                QBPeerChannel channel = channels.get(userId);
                SessionDescription offer = readSdp(msgData, SessionDescription.Type.OFFER);
                // A peer's re-offer is answered on its existing channel with UPDATE; without a
                // channel or SDP it is ignored.
                if (channel != null && offer != null) {
                    channel.setRemoteSessionDescription(offer, QBSignalingSpec.QBSignalCMD.UPDATE);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * In a video meeting the media server forwards each participant's video once it counts.
     */
    private void dispatchMeetingVideoTrack(String userId) {
        // Applies only to an active video meeting and to other users.
        if (state != State.ACTIVE || getConferenceType().isP2P() || !getConferenceType().isVideo()
                || userId.equals(currentUserId)) {
            return;
        }
        QBPeerChannel channel = channels.get(QBSignalingSpec.KURENTO);
        // Relies on the remote stream stored by the channel's onAddStream; its first video track
        // is dispatched under the given user id.
        MediaStream stream = channel != null ? channel.getRemoteStream() : null;
        if (stream != null && !stream.videoTracks.isEmpty()) {
            manager.dispatchRemoteVideoTrack(this, new QBRTCVideoTrack(stream.videoTracks.get(0)), userId);
        }
    }

    private void closeChannel(String userId) {
        // Also drops any buffered offer and candidates from that user.
        QBPeerChannel channel = channels.remove(userId);
        if (channel != null) {
            channel.close();
        }
        remoteOffers.remove(userId);
        remoteCandidates.remove(userId);
    }

    private void addOpponent(String id) {
        // Each list gains the id only if absent, so repeated signals add no duplicates.
        if (!getOpponents().contains(id)) {
            getOpponents().add(id);
        }
        if (!getAllOpponents().contains(id)) {
            getAllOpponents().add(id);
        }
    }

    private void setUserInfo(Map<String, String> userInfo) {
        // A null map keeps the info already stored.
        if (userInfo != null) {
            sessionDescription.setUserInfo(userInfo);
        }
    }

    // ---------------------------------------------------------------- peer channel events

    @Override
    public void onPeerStarted(QBPeerChannel peerChannel) {
        manager.dispatchStartConnect(this, peerChannel.getOpponentId());
    }

    @Override
    public void onPeerRestored(QBPeerChannel peerChannel) {
        // A restored connection is reported with the same connected event as a first connection.
        manager.dispatchConnected(this, peerChannel.getOpponentId());
    }

    @Override
    public void onPeerStatus(PeerState peerState, QBPeerChannel qbPeerChannel) {
        Log.d(TAG, qbPeerChannel.getOpponentId() + " " + peerState);
    }

    @Override
    public void onPeerConnecting(QBPeerChannel peerChannel) {
    }

    @Override
    public void onPeerConnected(QBPeerChannel peerChannel) {
        manager.dispatchConnected(this, peerChannel.getOpponentId());
    }

    @Override
    public void onPeerReady(QBPeerChannel peerChannel) {
    }

    @Override
    public void onPeerDisconnected(QBPeerChannel peerChannel) {
        manager.dispatchDisconnected(this, peerChannel.getOpponentId());
    }

    @Override
    public void onPeerClosed(QBPeerChannel peerChannel) {
        manager.dispatchConnectionClosed(this, peerChannel.getOpponentId());
    }

    @Override
    public QBRTCTypes.QBConferenceType getConferenceType(QBPeerChannel peerChannel) {
        return getConferenceType();
    }

    @Override
    public void onPeerError(QBPeerChannel peerChannel, QBRTCException e) {
        Log.e(TAG, peerChannel.getOpponentId() + " " + e.getMessage());
        // Each channel error yields a connection-failed event for that opponent and a session
        // error.
        manager.dispatchConnectionFailed(this, peerChannel.getOpponentId());
        manager.dispatchError(this, e);
    }

    @Override
    public void onRemoteVideoTrack(QBPeerChannel peerConnection, QBRTCVideoTrack remoteVideoTrack) {
        // Media-server video is not dispatched here; dispatchMeetingVideoTrack sends it per
        // participant when START_COUNT arrives.
        if (!QBSignalingSpec.KURENTO.equals(peerConnection.getOpponentId())) {
            manager.dispatchRemoteVideoTrack(this, remoteVideoTrack, peerConnection.getOpponentId());
        }
    }

    @Override
    public void onIceCandidates(QBPeerChannel peerChannel, List iceCandidates) {
        // Candidates gathered after close are dropped.
        if (state == State.CLOSED) {
            return;
        }
        JSONObject data = new JSONObject();
        put(data, QBSignalingSpec.QBSignalField.CANDIDATES, new IceCandidateConverter().convert(iceCandidates));
        manager.sendSignal(this, QBSignalingSpec.QBSignalCMD.ICE_CANDIDATES, peerChannel.getOpponentId(), data);
    }

    @Override
    public void onSessionDescription(QBPeerChannel peerChannel, SessionDescription sessionDescription) {
        // A channel whose latest command is null sends nothing.
        if (state == State.CLOSED || peerChannel.getSignalCMD() == null) {
            return;
        }
        // CALL goes through sendCall; any other command sends the SDP text to the channel's
        // opponent under its own command.
        if (peerChannel.getSignalCMD() == QBSignalingSpec.QBSignalCMD.CALL) {
            sendCall(peerChannel.getOpponentId(), sessionDescription);
            return;
        }
        JSONObject data = new JSONObject();
        put(data, QBSignalingSpec.QBSignalField.SDP, sessionDescription.description);
        manager.sendSignal(this, peerChannel.getSignalCMD(), peerChannel.getOpponentId(), data);
    }

    @Override
    public MediaStream getRemoteStream(QBPeerChannel peerChannel) {
        return peerChannel.getRemoteStream();
    }

    private void sendCall(String recipientId, SessionDescription sdp) {
        JSONObject data = new JSONObject();
        // A null SDP sends CALL with empty data, as startCall does on an existing media-server
        // channel.
        if (sdp != null) {
            put(data, QBSignalingSpec.QBSignalField.SDP, sdp.description);
        }
        manager.sendSignal(this, QBSignalingSpec.QBSignalCMD.CALL, recipientId, data);
    }

    // ---------------------------------------------------------------- JSON helpers

    static void put(JSONObject data, QBSignalingSpec.QBSignalField field, Object value) {
        // A JSON error is logged and the field is left out.
        try {
            data.put(field.getValue(), value);
        } catch (JSONException e) {
            Log.e(TAG, "put " + field.getValue() + ": " + e.getMessage());
        }
    }

    static List<String> readIds(JSONObject msgData, QBSignalingSpec.QBSignalField field) {
        // Always returns a fresh list, empty when the array is absent or the conversion yields
        // null.
        JSONArray array = msgData.optJSONArray(field.getValue());
        if (array != null) {
            Object ids = new OpponentsConverter().fromJson(array);
            if (ids != null) {
                return new ArrayList<>((List<String>) ids);
            }
        }
        return new ArrayList<>();
    }

    static Map<String, String> readUserInfo(JSONObject msgData) {
        Map<String, String> userInfo = new HashMap<>();
        JSONObject json = msgData.optJSONObject(QBSignalingSpec.QBSignalField.USER_INFO.getValue());
        if (json != null) {
            JSONArray names = json.names();
            // Every key of the user-info object is copied, with its value read through optString.
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.optString(i);
                userInfo.put(key, json.optString(key));
            }
        }
        return userInfo;
    }

    private static SessionDescription readSdp(JSONObject msgData, SessionDescription.Type type) {
        // Missing or empty SDP gives null; the caller supplies the type, since only the text is
        // read.
        String sdp = msgData.optString(QBSignalingSpec.QBSignalField.SDP.getValue(), null);
        return sdp == null || sdp.isEmpty() ? null : new SessionDescription(type, sdp);
    }

    private static List<IceCandidate> readCandidates(JSONObject msgData) {
        JSONArray array = msgData.optJSONArray(QBSignalingSpec.QBSignalField.CANDIDATES.getValue());
        // A missing candidate array gives an empty list.
        if (array == null) {
            return new ArrayList<>();
        }
        return (List<IceCandidate>) new IceCandidateConverter().fromJson(array);
    }
}
