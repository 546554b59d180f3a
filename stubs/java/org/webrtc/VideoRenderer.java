// Stand-in for the WebRTC media engine (a renderer and a device): a renderer that hands frames to its callbacks.
package org.webrtc;

public class VideoRenderer {
    /** Where frames go; this engine decodes no frames, so nothing is called on it. */
    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
