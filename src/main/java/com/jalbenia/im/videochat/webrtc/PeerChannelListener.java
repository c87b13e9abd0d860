/*
 * Callback interface that a QBPeerChannel uses to report its connection lifecycle and errors to
 * its owner. It also hands up signaling data (ICE candidates and session descriptions) and remote
 * video. Every method receives the channel, so one listener can serve several peers.
 */
package com.jalbenia.im.videochat.webrtc;

import com.jalbenia.im.videochat.webrtc.exception.QBRTCException;
import com.jalbenia.im.videochat.webrtc.peer.PeerState;
import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.List;

import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

interface PeerChannelListener {
    void onPeerStarted(QBPeerChannel peerChannel);

    void onPeerRestored(QBPeerChannel peerChannel);

    void onPeerStatus(PeerState peerState, QBPeerChannel qbPeerChannel);

    void onPeerConnecting(QBPeerChannel peerChannel);

    void onPeerConnected(QBPeerChannel peerChannel);

    void onPeerReady(QBPeerChannel peerChannel);

    void onPeerDisconnected(QBPeerChannel peerChannel);

    void onPeerClosed(QBPeerChannel peerChannel);

    /**
     * Unlike the notification methods, this method and getRemoteStream return values that the
     * channel reads from its owner.
     */
    QBRTCTypes.QBConferenceType getConferenceType(QBPeerChannel peerChannel);

    void onPeerError(QBPeerChannel peerChannel, QBRTCException e);


    public void onRemoteVideoTrack(QBPeerChannel peerConnection, QBRTCVideoTrack remoteVideoTrack);

    void onIceCandidates(QBPeerChannel peerChannel, List iceCandidates);

    void onSessionDescription(QBPeerChannel peerChannel, SessionDescription sessionDescription);

    MediaStream getRemoteStream(QBPeerChannel peerChannel);
}
