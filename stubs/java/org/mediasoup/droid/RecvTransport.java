// Stand-in for org.mediasoup.droid.RecvTransport of the mediasoup client library (native code, can't
// run on the JVM): consume makes a Consumer with a remote track of the given kind.
package org.mediasoup.droid;

import org.webrtc.AudioTrack;
import org.webrtc.VideoTrack;

public class RecvTransport extends Transport {
    public interface Listener extends Transport.Listener {
    }

    RecvTransport(Listener listener, String id, String rtpCapabilities) {
        super(listener, id, rtpCapabilities);
    }

    public Consumer consume(Consumer.Listener consumerListener, String id, String producerId, String kind,
            String rtpParameters) {
        connectOnce();
        String trackId = "remote-" + id;
        return new Consumer(id, producerId, "video".equals(kind) ? new VideoTrack(trackId) : new AudioTrack(trackId));
    }
}
