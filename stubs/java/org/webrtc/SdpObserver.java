// Stand-in for the WebRTC media engine (a renderer and a device): results of creating and setting SDPs.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
