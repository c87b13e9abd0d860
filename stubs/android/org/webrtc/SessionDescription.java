// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): a session description, its type and SDP text.
package org.webrtc;

public class SessionDescription {

    public enum Type {
        OFFER, PRANSWER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
