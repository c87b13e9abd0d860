// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): a video source fed by a capturer.
package org.webrtc;

public class VideoSource extends MediaSource {
    private final VideoCapturer capturer;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void dispose() {
        if (capturer != null) {
            capturer.dispose();
        }
    }
}
