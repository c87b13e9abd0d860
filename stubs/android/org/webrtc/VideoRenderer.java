// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): binds a track to a view; no frames are drawn.
package org.webrtc;

public class VideoRenderer {

    /**
     * A target that frames would be drawn into.
     */
    public interface Callbacks {
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
