// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): an audio source with no input.
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
