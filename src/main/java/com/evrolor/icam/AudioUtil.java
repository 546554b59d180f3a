/*
 * Adds a fixed set of WebRTC audio-processing switches to the given media constraints, turning
 * echo cancellation and the highpass filter on and every other listed stage off.
 */
package com.evrolor.icam;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaConstraints;

public class AudioUtil {

    /**
     * Changes and returns the same instance, so calling it twice appends all nine keys a second
     * time; a null argument fails when the mandatory list is read.
     */
    static public MediaConstraints addAudioProcessingConstraints(MediaConstraints mediaConstraints) {
        List<Pair<String, String>> options = new ArrayList<>();

        options.add(Pair.create("googEchoCancellation", "true"));
        options.add(Pair.create("googEchoCancellation2", "false"));
        options.add(Pair.create("googAutoGainControl", "false"));
        options.add(Pair.create("googAutoGainControl2", "false"));
        options.add(Pair.create("googNoiseSuppression", "false"));
        options.add(Pair.create("googNoiseSuppression2", "false"));
        options.add(Pair.create("googHighpassFilter", "true"));
        options.add(Pair.create("googTypingNoiseDetection", "false"));
        options.add(Pair.create("googAudioMirroring", "false"));
        for (Pair<String, String> option: options) {
            mediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair(option.first, option.second));
        }
        return mediaConstraints;
    }

}
