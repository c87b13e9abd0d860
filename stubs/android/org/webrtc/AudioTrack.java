// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): an audio track with no samples.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
