// Stand-in for the WebRTC media engine (a renderer and a device): one call, a plain offer/answer state machine that moves no media.
package org.webrtc;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + "]";
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onError();

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private final List<IceServer> iceServers;
    private final Observer observer;
    // Every callback comes on this thread, as the engine's own signalling thread delivers them.
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "signaling_thread");
            t.setDaemon(true);
            return t;
        }
    });
    private final List<MediaStream> localStreams = new LinkedList<MediaStream>();
    private final List<IceCandidate> remoteCandidates = new LinkedList<IceCandidate>();
    private final Random random = new Random();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean closed = false;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private int localCandidateCount = 0;

    /**
     * The constraints argument is ignored here, unlike WebRTC, which applies the constraints to
     * the connection it creates.
     */
    PeerConnection(List<IceServer> iceServers, MediaConstraints constraints, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addStream(MediaStream stream, MediaConstraints constraints) {
        if (closed) {
            return false;
        }
        synchronized (localStreams) {
            localStreams.add(stream);
        }
        return true;
    }

    /**
     * The candidate is only stored here, while WebRTC parses it, uses it for connectivity checks
     * and rejects one that does not fit the remote description.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) {
            return false;
        }
        synchronized (remoteCandidates) {
            remoteCandidates.add(candidate);
        }
        return true;
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final boolean audio = hasLocalAudio() || (constraints != null && constraints.isTrue("OfferToReceiveAudio"));
        final boolean video = constraints != null && constraints.isTrue("OfferToReceiveVideo");
        post(new Runnable() {
            public void run() {
                if (!audio && !video) {
                    sdpObserver.onCreateFailure("Nothing to offer: no local track and no media to receive");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer(audio, video)));
                }
            }
        });
    }

    /**
     * Every description is accepted and onSetFailure is never called, unlike WebRTC, which rejects
     * malformed SDP or a type the current signalling state forbids; a PRANSWER gives STABLE here
     * instead of HAVE_LOCAL_PRANSWER.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            public void run() {
                localDescription = sdp;
                setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                if (iceGatheringState == IceGatheringState.NEW) {
                    gatherCandidates(sdp.description);
                }
            }
        });
    }

    /**
     * As with the local side, nothing is rejected and a PRANSWER gives STABLE here, where WebRTC
     * enters HAVE_REMOTE_PRANSWER.
     */
    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            public void run() {
                remoteDescription = sdp;
                setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                // An answer to our offer completes the negotiation: the remote media arrives and ICE connects.
                if (sdp.type == SessionDescription.Type.ANSWER && localDescription != null
                        && localDescription.type == SessionDescription.Type.OFFER) {
                    MediaStream remote = new MediaStream("remote");
                    if (hasMediaLine(sdp.description, "audio")) {
                        remote.audioTracks.add(new AudioTrack("remote_a0", null));
                    }
                    if (hasMediaLine(sdp.description, "video")) {
                        remote.videoTracks.add(new VideoTrack("remote_v0"));
                    }
                    if (!remote.audioTracks.isEmpty() || !remote.videoTracks.isEmpty()) {
                        observer.onAddStream(remote);
                    }
                    // ICE jumps to CONNECTED with no connectivity checks, unlike WebRTC, where
                    // these states follow real checks and can end in FAILED.
                    setIceConnectionState(IceConnectionState.CHECKING);
                    setIceConnectionState(IceConnectionState.CONNECTED);
                }
            }
        });
    }

    /**
     * The track argument is ignored and one summary report comes back, unlike WebRTC, which
     * reports per component and narrows the reports to the given track.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        post(new Runnable() {
            public void run() {
                Map<String, String> values = new LinkedHashMap<String, String>();
                values.put("signalingState", String.valueOf(signalingState));
                values.put("iceConnectionState", String.valueOf(iceConnectionState));
                values.put("iceGatheringState", String.valueOf(iceGatheringState));
                values.put("iceServers", String.valueOf(iceServers));
                values.put("localCandidates", String.valueOf(localCandidateCount));
                synchronized (remoteCandidates) {
                    values.put("remoteCandidates", String.valueOf(remoteCandidates.size()));
                }
                statsObserver.onComplete(new StatsReport[] {
                        new StatsReport("conn", "peerConnection", System.currentTimeMillis(), values) });
            }
        });
        return true;
    }

    public void dispose() {
        closed = true;
        signalingThread.shutdownNow();
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
    }

    // Runs a step on the signalling thread, unless the connection has been disposed by then.
    private void post(final Runnable step) {
        if (closed) {
            return;
        }
        signalingThread.execute(new Runnable() {
            public void run() {
                if (!closed) {
                    step.run();
                }
            }
        });
    }

    private boolean hasLocalAudio() {
        synchronized (localStreams) {
            for (MediaStream stream : localStreams) {
                if (!stream.audioTracks.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasMediaLine(String sdp, String media) {
        return sdp.startsWith("m=" + media + " ") || sdp.contains("\nm=" + media + " ");
    }

    private String buildOffer(boolean audio, boolean video) {
        String ufrag = randomToken(4);
        String pwd = randomToken(24);
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(Math.abs(random.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        if (audio) {
            sdp.append("m=audio 9 RTP/SAVPF 111 103 9 0 8\r\n");
            appendMediaAttributes(sdp, "audio", hasLocalAudio() ? "sendrecv" : "recvonly", ufrag, pwd);
            sdp.append("a=rtpmap:111 opus/48000/2\r\n");
            sdp.append("a=rtpmap:103 ISAC/16000\r\n");
            sdp.append("a=rtpmap:9 G722/8000\r\n");
            sdp.append("a=rtpmap:0 PCMU/8000\r\n");
            sdp.append("a=rtpmap:8 PCMA/8000\r\n");
        }
        if (video) {
            sdp.append("m=video 9 RTP/SAVPF 100\r\n");
            appendMediaAttributes(sdp, "video", "recvonly", ufrag, pwd);
            sdp.append("a=rtpmap:100 VP8/90000\r\n");
        }
        return sdp.toString();
    }

    private static void appendMediaAttributes(StringBuilder sdp, String mid, String direction, String ufrag, String pwd) {
        sdp.append("c=IN IP4 0.0.0.0\r\n");
        sdp.append("a=ice-ufrag:").append(ufrag).append("\r\n");
        sdp.append("a=ice-pwd:").append(pwd).append("\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
        sdp.append("a=").append(direction).append("\r\n");
    }

    // One host candidate on this machine for every m-line of the local description.
    private void gatherCandidates(String sdp) {
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(iceGatheringState);
        int index = -1;
        String mid = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (index >= 0) {
                    emitCandidate(mid, index);
                }
                index++;
                mid = line.substring(2, line.indexOf(' ') > 0 ? line.indexOf(' ') : line.length());
            } else if (line.startsWith("a=mid:") && index >= 0) {
                mid = line.substring(6);
            }
        }
        if (index >= 0) {
            emitCandidate(mid, index);
        }
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(iceGatheringState);
    }

    /**
     * Only a loopback host candidate on a random port is made and the ICE servers are never
     * contacted, unlike WebRTC, which gathers from the network interfaces and from STUN and TURN
     * servers.
     */
    private void emitCandidate(String mid, int index) {
        int port = 49152 + random.nextInt(16384);
        localCandidateCount++;
        observer.onIceCandidate(new IceCandidate(mid, index,
                "candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }
}
