// Stand-in for the WebRTC media engine (a renderer and a device): an audio track; setEnabled mutes or unmutes it.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id, AudioSource source) {
        super(id);
    }
}
