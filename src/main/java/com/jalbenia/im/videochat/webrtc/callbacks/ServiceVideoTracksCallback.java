package com.jalbenia.im.videochat.webrtc.callbacks;

import com.jalbenia.im.videochat.webrtc.QBRTCSession;
import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;

/**
 * Video tracks passed on by CallingService to the video screens.
 */
public interface ServiceVideoTracksCallback {

    void onLocalVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack);

    void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack, String userId);
}
