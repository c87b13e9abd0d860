// Stand-in for the WebRTC Android library (old VideoRenderer API, not served by any registry): a peer connection that writes SDP for its local
// tracks, offers one host candidate per media line, and reports itself connected once both descriptions are set.
// No media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public static class IceServer {
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    private static final Random RANDOM = new Random();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (iceConnectionState == IceConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("PeerConnection is closed.");
            return;
        }
        // The observer is called synchronously inside this call, while the library calls it later
        // from its signaling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp(constraints, null)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                writeSdp(constraints, remoteDescription.description)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (iceConnectionState == IceConnectionState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed.");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // Candidates are made up here: one loopback host candidate per m= line, with a random
        // foundation and port, reported synchronously; the library gathers real addresses
        // asynchronously and may report several per line.
        gatherCandidates(sdp.description);
        checkConnection();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (iceConnectionState == IceConnectionState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed.");
            return;
        }
        // Only the v=0 prefix is checked, while the library parses the whole SDP and rejects
        // malformed lines.
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("Failed to parse SessionDescription.");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        if (remoteStream == null) {
            remoteStream = readRemoteStream(sdp.description);
            if (remoteStream != null) {
                observer.onAddStream(remoteStream);
            }
        }
        checkConnection();
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        // Stored candidates are never read, so they do not change the connection state.
        return remoteCandidates.add(candidate);
    }

    public void close() {
        if (iceConnectionState == IceConnectionState.CLOSED) {
            return;
        }
        if (remoteStream != null) {
            MediaStream stream = remoteStream;
            remoteStream = null;
            observer.onRemoveStream(stream);
        }
        changeState(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
    }

    private void changeState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private void checkConnection() {
        // Moves from NEW through CHECKING to CONNECTED without any connectivity checks once both
        // descriptions are set; the library reaches CONNECTED only after ICE checks succeed.
        if (localDescription != null && remoteDescription != null && iceConnectionState == IceConnectionState.NEW) {
            changeState(IceConnectionState.CHECKING);
            changeState(IceConnectionState.CONNECTED);
        }
    }

    private void gatherCandidates(String sdp) {
        int index = 0;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                String mid = line.substring(2, line.indexOf(' '));
                String candidate = "candidate:" + (1 + RANDOM.nextInt(999999)) + " 1 udp 2122260223 127.0.0.1 "
                        + (10000 + RANDOM.nextInt(50000)) + " typ host generation 0";
                observer.onIceCandidate(new IceCandidate(mid, index, candidate));
                index++;
            }
        }
    }

    /**
     * An answer takes the media lines of the offer that this side also has tracks for.
     */
    private String writeSdp(MediaConstraints constraints, String offer) {
        boolean audio = false;
        boolean video = false;
        for (MediaStream stream : localStreams) {
            audio |= !stream.audioTracks.isEmpty();
            video |= !stream.videoTracks.isEmpty();
        }
        if (constraints != null) {
            audio |= "true".equals(constraints.mandatoryValue("OfferToReceiveAudio"));
            video |= "true".equals(constraints.mandatoryValue("OfferToReceiveVideo"));
        }
        if (offer != null) {
            audio &= offer.contains("m=audio");
            video &= offer.contains("m=video");
        }
        // This SDP has no fingerprint, ssrc or candidate lines, unlike the library's, so it only
        // suits this stub's own reading in readRemoteStream.
        StringBuilder sb = new StringBuilder();
        long sessionId = Math.abs(RANDOM.nextLong());
        sb.append("v=0\r\n");
        sb.append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n");
        sb.append("s=-\r\n");
        sb.append("t=0 0\r\n");
        sb.append("a=group:BUNDLE").append(audio ? " audio" : "").append(video ? " video" : "").append("\r\n");
        sb.append("a=msid-semantic: WMS ARDAMS\r\n");
        String setup = offer == null ? "actpass" : "active";
        if (audio) {
            sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
            appendMediaAttributes(sb, "audio", setup);
            sb.append("a=rtpmap:111 opus/48000/2\r\n");
        }
        if (video) {
            sb.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\n");
            appendMediaAttributes(sb, "video", setup);
            sb.append("a=rtpmap:100 VP8/90000\r\n");
        }
        return sb.toString();
    }

    private void appendMediaAttributes(StringBuilder sb, String mid, String setup) {
        sb.append("c=IN IP4 0.0.0.0\r\n");
        sb.append("a=ice-ufrag:").append(Integer.toHexString(RANDOM.nextInt())).append("\r\n");
        sb.append("a=ice-pwd:").append(Long.toHexString(RANDOM.nextLong())).append(Long.toHexString(RANDOM.nextLong())).append("\r\n");
        sb.append("a=setup:").append(setup).append("\r\n");
        sb.append("a=mid:").append(mid).append("\r\n");
        sb.append("a=sendrecv\r\n");
        sb.append("a=rtcp-mux\r\n");
    }

    private MediaStream readRemoteStream(String sdp) {
        boolean audio = sdp.contains("m=audio");
        boolean video = sdp.contains("m=video");
        if (!audio && !video) {
            return null;
        }
        MediaStream stream = new MediaStream("ARDAMS");
        if (audio) {
            stream.addTrack(new AudioTrack("ARDAMSa0"));
        }
        if (video) {
            stream.addTrack(new VideoTrack("ARDAMSv0"));
        }
        return stream;
    }
}
