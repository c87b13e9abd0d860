// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): a frame source.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
