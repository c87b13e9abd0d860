package com.jalbenia.im.videochat.webrtc.peer;

/**
 * Life cycle of one peer channel.
 */
public enum PeerState {
    NEW,
    CONNECTING,
    CHECKING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
}
