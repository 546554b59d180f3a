// Stand-in for the WebRTC media engine (a renderer and a device): the microphone source (no capture here).
package org.webrtc;

public class AudioSource {
    AudioSource(MediaConstraints constraints) {
    }
}
