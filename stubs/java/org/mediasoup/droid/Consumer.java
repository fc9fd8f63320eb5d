// Stand-in for org.mediasoup.droid.Consumer of the mediasoup client library (native code, can't run on
// the JVM): keeps its id and its remote track.
package org.mediasoup.droid;

import org.webrtc.MediaStreamTrack;

public class Consumer {
    public interface Listener {
        void onTransportClose(Consumer consumer);
    }

    private final String id;
    private final MediaStreamTrack track;

    Consumer(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public String getId() {
        return id;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }
}
