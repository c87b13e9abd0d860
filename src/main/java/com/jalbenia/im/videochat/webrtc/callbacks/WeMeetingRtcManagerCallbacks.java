package com.jalbenia.im.videochat.webrtc.callbacks;

/**
 * Told by WebRtcSessionManager when an incoming call is ready to be shown.
 */
public interface WeMeetingRtcManagerCallbacks {

    void onReceiveCall();
}
