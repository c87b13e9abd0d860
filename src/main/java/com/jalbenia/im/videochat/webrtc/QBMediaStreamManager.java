/*
 * Creates a session's local media stream: it always adds a microphone track and, when video is
 * asked for and a camera exists, starts capture and adds a camera track. The setters enable or
 * disable tracks without removing them from the stream, and close releases the capturer, the
 * sources and the stream.
 */
package com.jalbenia.im.videochat.webrtc;

import android.util.Log;

import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The local media of a session: the microphone track and, for video calls, the camera track.
 */
public class QBMediaStreamManager {

    static final String TAG = "QBMediaStreamManager";

    /**
     * Told when the camera switch has finished, with whether the front camera is now in use.
     */
    public interface CameraSwitchHandler extends CameraVideoCapturer.CameraSwitchHandler {
    }

    private final MediaStream localStream;
    private final AudioSource audioSource;
    private final AudioTrack audioTrack;
    private VideoTrack videoTrack;
    private VideoSource videoSource;
    private CameraVideoCapturer videoCapturer;
    private QBRTCVideoTrack localVideoTrack;

    QBMediaStreamManager(PeerConnectionFactory factory, boolean video) {
        localStream = factory.createLocalMediaStream("ARDAMS");
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
        localStream.addTrack(audioTrack);
        if (video) {
            videoCapturer = createCapturer();
            // Without a camera the video fields stay null, so setVideoEnabled does nothing,
            // switchCameraInput reports an error and getLocalVideoTrack returns null.
            if (videoCapturer != null) {
                videoSource = factory.createVideoSource(videoCapturer);
                // Capture is requested at 640 by 480 and 30 frames per second, and it starts here,
                // before any caller asks for the track.
                videoCapturer.startCapture(640, 480, 30);
                videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
                localStream.addTrack(videoTrack);
                localVideoTrack = new QBRTCVideoTrack(videoTrack);
            } else {
                Log.e(TAG, "no camera, the call goes on without local video");
            }
        }
    }

    /**
     * The front camera when there is one, else the first camera; null without a camera.
     */
    private CameraVideoCapturer createCapturer() {
        // The false argument selects capture to byte buffers rather than to textures.
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        String[] names = enumerator.getDeviceNames();
        // Example: if the device names are a back camera followed by a front one, the loop returns
        // a capturer for the front one; with only a back camera, the fallback below uses the first
        // name.
        for (String name : names) {
            if (enumerator.isFrontFacing(name)) {
                return enumerator.createCapturer(name, null);
            }
        }
        return names.length > 0 ? enumerator.createCapturer(names[0], null) : null;
    }

    MediaStream getLocalMediaStream() {
        return localStream;
    }

    QBRTCVideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }

    public void setAudioEnabled(boolean enabled) {
        audioTrack.setEnabled(enabled);
    }

    public void setVideoEnabled(boolean enabled) {
        if (videoTrack != null) {
            videoTrack.setEnabled(enabled);
        }
    }

    public void switchCameraInput(CameraSwitchHandler handler) {
        if (videoCapturer == null) {
            // The handler must not be null, since it is called even when no camera is in use.
            handler.onCameraSwitchError("No camera is in use.");
            return;
        }
        videoCapturer.switchCamera(handler);
    }

    void close() {
        if (videoCapturer != null) {
            try {
                // Capture is stopped before dispose, and an interruption is only logged so that
                // the rest of the cleanup still runs.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, "stopCapture interrupted");
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        localStream.dispose();
        audioSource.dispose();
    }
}
