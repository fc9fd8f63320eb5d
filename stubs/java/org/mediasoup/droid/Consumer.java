// Stand-in for org.mediasoup.droid.Consumer of the mediasoup client library (native code, can't run on
// the JVM): keeps its id, its producer's id and its remote track, which ends when it is closed.
package org.mediasoup.droid;

import org.webrtc.MediaStreamTrack;

public class Consumer {
    public interface Listener {
        void onTransportClose(Consumer consumer);
    }

    private final String id;
    private final String producerId;
    private final MediaStreamTrack track;

    Consumer(String id, String producerId, MediaStreamTrack track) {
        this.id = id;
        this.producerId = producerId;
        this.track = track;
    }

    public String getId() {
        return id;
    }

    public String getProducerId() {
        return producerId;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public void close() {
        track.dispose();
    }
}
