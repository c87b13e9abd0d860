/*
 * Declares how a session hands over video tracks: the local track with just the session, and each
 * remote track with the id of its user.
 */
package com.jalbenia.im.videochat.webrtc.callbacks;

import com.jalbenia.im.videochat.webrtc.QBRTCSession;
import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;

public interface QBRTCClientVideoTracksCallbacks {

    void onLocalVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack);

    void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack, String userId);
}
