/*
 * Wraps one WebRTC peer connection, created from the given factory with the session's local stream
 * attached, and drives one offer/answer exchange on it. A call begins either with startOffer,
 * which creates an offer, or with setRemoteSessionDescription, which applies a remote description
 * and answers it when it is an offer. In both paths LocalSdpObserver sets the created description
 * locally, moves the state to CONNECTING and hands it to the listener, which sends it with the
 * stored signal command. Remote candidates wait in a queue until a remote description exists, and
 * ICE connection changes become PeerState values and listener callbacks.
 */
package com.jalbenia.im.videochat.webrtc;

import android.util.Log;

import com.jalbenia.im.videochat.webrtc.exception.QBRTCException;
import com.jalbenia.im.videochat.webrtc.peer.PeerState;
import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The media connection of a session with one peer: an opponent in P2P calls, the media server
 * ("kurento") otherwise. It runs the offer/answer exchange and reports its state, local session
 * descriptions and ICE candidates to its {@link PeerChannelListener}.
 */
class QBPeerChannel implements PeerConnection.Observer {

    static final String TAG = "QBPeerChannel";

    private final PeerChannelListener listener;
    private final String opponentId;
    private final PeerConnection peerConnection;
    /**
     * Remote candidates that came before the remote description.
     */
    private final List<IceCandidate> queuedRemoteCandidates = new LinkedList<>();
    /**
     * Changed only through setState, which reports each change to the listener;
     * setRemoteSessionDescription reads NEW to tell a first start from a renegotiation.
     */
    private PeerState state = PeerState.NEW;
    /**
     * Null until startOffer or setRemoteSessionDescription stores a value; each of those calls
     * replaces it, null included.
     */
    private QBSignalingSpec.QBSignalCMD signalCMD;
    /**
     * Set by onAddStream and cleared by onRemoveStream; the session reads it to forward
     * media-server video per participant.
     */
    private MediaStream remoteStream;
    private final MediaStream localStream;

    QBPeerChannel(PeerConnectionFactory factory, PeerChannelListener listener, String opponentId, MediaStream localStream) {
        this.listener = listener;
        this.opponentId = opponentId;
        // The connection gets an empty ICE server list and empty constraints, and this channel is
        // its observer, so the overridden callbacks below drive the channel's state.
        this.peerConnection = factory.createPeerConnection(new LinkedList<PeerConnection.IceServer>(),
                new MediaConstraints(), this);
        // Added before any offer or answer is created, so the local tracks take part in the
        // negotiated session.
        peerConnection.addStream(localStream);
        this.localStream = localStream;
    }

    String getOpponentId() {
        return opponentId;
    }

    PeerState getState() {
        return state;
    }

    /**
     * The signal that carries this channel's local description (call, accept, join or update).
     */
    QBSignalingSpec.QBSignalCMD getSignalCMD() {
        return signalCMD;
    }

    MediaStream getRemoteStream() {
        return remoteStream;
    }

    /**
     * Creates the local offer; it goes out with the given signal.
     */
    void startOffer(QBSignalingSpec.QBSignalCMD cmd) {
        // Stored before the asynchronous createOffer, because the listener reads it only once the
        // local description has been set.
        signalCMD = cmd;
        // Reported before createOffer, so the start event comes ahead of any description or
        // candidate from this channel.
        listener.onPeerStarted(this);
        peerConnection.createOffer(new LocalSdpObserver(), constraints());
    }

    /**
     * An offer is answered (the answer goes out with the given signal); an answer completes this
     * side's offer.
     */
    void setRemoteSessionDescription(final SessionDescription sdp, QBSignalingSpec.QBSignalCMD answerCmd) {
        signalCMD = answerCmd;
        // Only a fresh channel reports a start; a re-offer on a channel already past NEW does not
        // report it again.
        if (state == PeerState.NEW) {
            listener.onPeerStarted(this);
        }
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
            }

            @Override
            public void onSetSuccess() {
                // Candidates queued by addRemoteCandidates while no remote description existed are
                // applied in arrival order once it is set, then dropped from the queue.
                for (IceCandidate candidate : queuedRemoteCandidates) {
                    peerConnection.addIceCandidate(candidate);
                }
                queuedRemoteCandidates.clear();
                // Only an offer needs a reply; an answer completes this side's offer once it is
                // set.
                if (sdp.type == SessionDescription.Type.OFFER) {
                    peerConnection.createAnswer(new LocalSdpObserver(), constraints());
                }
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
                listener.onPeerError(QBPeerChannel.this, new QBRTCException("setRemoteDescription: " + error));
            }
        }, sdp);
    }

    void addRemoteCandidates(List<IceCandidate> candidates) {
        for (IceCandidate candidate : candidates) {
            // Checked per candidate: getRemoteDescription stays null until setRemoteDescription
            // succeeds, so candidates arriving in between are queued instead of added.
            if (peerConnection.getRemoteDescription() == null) {
                queuedRemoteCandidates.add(candidate);
            } else {
                peerConnection.addIceCandidate(candidate);
            }
        }
    }

    void close() {
        // The local stream is shared by every channel of the session, so it is taken off before
        // dispose, which would otherwise free it with the connection.
        peerConnection.removeStream(localStream);
        // Dispose follows close, after which the connection cannot be used again, so a closed
        // channel is not reused.
        peerConnection.close();
        peerConnection.dispose();
    }

    private MediaConstraints constraints() {
        MediaConstraints constraints = new MediaConstraints();
        // Used for both offers and answers: audio is always requested, video only for a video
        // conference type, so an audio call yields OfferToReceiveVideo "false".
        boolean video = listener.getConferenceType(this).isVideo();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(video)));
        return constraints;
    }

    private void setState(PeerState newState) {
        state = newState;
        listener.onPeerStatus(newState, this);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.d(TAG, opponentId + " ice " + newState);
        switch (newState) {
            case CHECKING:
                setState(PeerState.CHECKING);
                listener.onPeerConnecting(this);
                break;
            case CONNECTED:
            case COMPLETED:
                // Repeated CONNECTED or COMPLETED events while already CONNECTED are ignored, so
                // the connected or restored callbacks fire once per transition.
                if (state == PeerState.CONNECTED) {
                    break;
                }
                // Reaching CONNECTED from DISCONNECTED counts as a restore; from any other state,
                // such as CHECKING, it reports a first connection followed by readiness.
                boolean restored = state == PeerState.DISCONNECTED;
                setState(PeerState.CONNECTED);
                if (restored) {
                    listener.onPeerRestored(this);
                } else {
                    listener.onPeerConnected(this);
                    listener.onPeerReady(this);
                }
                break;
            case DISCONNECTED:
                setState(PeerState.DISCONNECTED);
                listener.onPeerDisconnected(this);
                break;
            case FAILED:
                setState(PeerState.FAILED);
                // A failed ICE connection is reported through the listener's error path.
                listener.onPeerError(this, new QBRTCException("ICE connection failed"));
                break;
            case CLOSED:
                setState(PeerState.CLOSED);
                listener.onPeerClosed(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Each locally gathered candidate goes out on its own as a one-element list.
        listener.onIceCandidates(this, Collections.singletonList(candidate));
    }

    @Override
    public void onAddStream(MediaStream stream) {
        remoteStream = stream;
        // Only the first remote video track is reported; an audio-only stream is stored without a
        // callback.
        if (!stream.videoTracks.isEmpty()) {
            listener.onRemoteVideoTrack(this, new QBRTCVideoTrack(stream.videoTracks.get(0)));
        }
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        remoteStream = null;
    }

    /**
     * Sets a created description as the local one and hands it to the listener to be sent.
     */
    private class LocalSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            peerConnection.setLocalDescription(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                }

                @Override
                public void onSetSuccess() {
                    // The state becomes CONNECTING only after the local description is set, for
                    // offers and answers alike, and the description is handed over after that.
                    setState(PeerState.CONNECTING);
                    listener.onSessionDescription(QBPeerChannel.this, sdp);
                }

                @Override
                public void onCreateFailure(String error) {
                }

                @Override
                public void onSetFailure(String error) {
                    listener.onPeerError(QBPeerChannel.this, new QBRTCException("setLocalDescription: " + error));
                }
            }, sdp);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // A failure to create the offer or answer is reported as a channel error.
            listener.onPeerError(QBPeerChannel.this, new QBRTCException("create sdp: " + error));
        }

        @Override
        public void onSetFailure(String error) {
        }
    }
}
