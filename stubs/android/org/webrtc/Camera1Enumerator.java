// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): lists the device's cameras (android.hardware.Camera) and makes capturers that deliver no frames.
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            names.add(nameOf(i));
        }
        return names.toArray(new String[names.size()]);
    }

    public boolean isFrontFacing(String deviceName) {
        return infoOf(deviceName).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(this, deviceName);
    }

    static String nameOf(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    private Camera.CameraInfo infoOf(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (nameOf(i).equals(deviceName)) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                return info;
            }
        }
        throw new IllegalArgumentException("No such camera: " + deviceName);
    }

    /**
     * Keeps which camera is in use; switching moves to the next device.
     */
    static class Camera1Capturer implements CameraVideoCapturer {
        private final Camera1Enumerator enumerator;
        private String deviceName;
        private boolean capturing;

        Camera1Capturer(Camera1Enumerator enumerator, String deviceName) {
            this.enumerator = enumerator;
            this.deviceName = deviceName;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            // Only sets a flag: no camera is opened and no frames reach a source, unlike WebRTC's
            // capturer.
            capturing = true;
        }

        @Override
        public void stopCapture() {
            capturing = false;
        }

        @Override
        public void dispose() {
            capturing = false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            // Switches even when not capturing and calls the handler at once on the caller's
            // thread; WebRTC reports an error when the camera is not running and answers from its
            // camera thread.
            String[] names = enumerator.getDeviceNames();
            if (names.length < 2) {
                if (handler != null) {
                    handler.onCameraSwitchError("No camera to switch to.");
                }
                return;
            }
            int index = 0;
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(deviceName)) {
                    index = i;
                }
            }
            deviceName = names[(index + 1) % names.length];
            if (handler != null) {
                handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
            }
        }
    }
}
