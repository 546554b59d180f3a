// Stand-in for the WebRTC media engine (a renderer and a device): one stats report of a connection.
package org.webrtc;

import java.util.Map;

public class StatsReport {
    public final String id;
    public final String type;
    public final double timestamp;
    public final Map<String, String> values;

    public StatsReport(String id, String type, double timestamp, Map<String, String> values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    @Override
    public String toString() {
        return "id: " + id + ", type: " + type + ", timestamp: " + timestamp + ", values: " + values;
    }
}
