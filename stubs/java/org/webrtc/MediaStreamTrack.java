// Stand-in for the WebRTC media engine (a renderer and a device): an audio or video track.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    @Override
    public String toString() {
        return id + (enabled ? " on" : " off");
    }

    /**
     * Only disables; frees nothing.
     */
    public void dispose() {
        enabled = false;
    }
}
