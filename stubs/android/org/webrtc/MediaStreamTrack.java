// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): a track that keeps its enabled state and carries no media.
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id) {
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) {
            return false;
        }
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
