// Stand-in for the WebRTC media engine (a renderer and a device): the GL renderer, here a no-op that only keeps its view.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {
    private static GLSurfaceView view;

    public static synchronized void setView(GLSurfaceView surface) {
        view = surface;
    }

    /** A render area at x, y with the given width and height, in percent of the view. */
    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height) {
        if (view == null) {
            throw new IllegalStateException("setView() has not been called");
        }
        return new VideoRenderer.Callbacks() {
        };
    }
}
