// Stand-in for the WebRTC media engine (a renderer and a device): receiver of PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
