// Stand-in for the WebRTC media engine (a renderer and a device): an audio track; setEnabled mutes or unmutes it.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }
}
