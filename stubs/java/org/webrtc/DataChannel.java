// Stand-in for the WebRTC media engine (a renderer and a device): a data channel (this engine opens none).
package org.webrtc;

public class DataChannel {
    private final String label;

    public DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
