// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): a media source.
package org.webrtc;

public class MediaSource {
    public void dispose() {
    }
}
