package com.jalbenia.im.videochat.webrtc.view;

import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * A local or remote video track with the one renderer the call screens attach to it.
 */
public class QBRTCVideoTrack {

    private final transient VideoTrack videoTrack;
    private transient VideoRenderer renderer;

    public QBRTCVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }

    public void addRenderer(VideoRenderer renderer) {
        this.renderer = renderer;
        videoTrack.addRenderer(renderer);
    }

    /**
     * Screens pass getRenderer() here, which is null when nothing is attached.
     */
    public void removeRenderer(VideoRenderer renderer) {
        if (renderer == null) {
            return;
        }
        videoTrack.removeRenderer(renderer);
        if (renderer == this.renderer) {
            this.renderer = null;
        }
    }

    public VideoRenderer getRenderer() {
        return renderer;
    }
}
