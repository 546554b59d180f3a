// Stand-in for the WebRTC media engine (a renderer and a device): a video track and the renderers it feeds.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    @Override
    public void dispose() {
        renderers.clear();
        super.dispose();
    }
}
