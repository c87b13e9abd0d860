// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): renderer scaling types.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
