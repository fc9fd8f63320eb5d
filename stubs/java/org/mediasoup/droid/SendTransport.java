// Stand-in for org.mediasoup.droid.SendTransport of the mediasoup client library (native code, can't
// run on the JVM): produce builds the track's RTP parameters from the router's codecs of its kind and a
// fresh SSRC, and takes the producer id from the listener's onProduce.
package org.mediasoup.droid;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;

/**
 * In this stub, produce rejects a null track and throws when the router offers no codec of the
 * track's kind; it never reads the encodings, codec options or producer listener, and mid counts
 * up from 0.
 */
public class SendTransport extends Transport {
    public interface Listener extends Transport.Listener {
        String onProduce(Transport transport, String kind, String rtpParameters, String appData);

        String onProduceData(Transport transport, String sctpStreamParameters, String label, String protocol,
                String appData);
    }

    private final Listener listener;
    private int nextMid;

    SendTransport(Listener listener, String id, String rtpCapabilities) {
        super(listener, id, rtpCapabilities);
        this.listener = listener;
    }

    public Producer produce(Producer.Listener producerListener, MediaStreamTrack track, List<?> encodings,
            String codecOptions, String appData) throws JSONException {
        if (track == null) throw new IllegalArgumentException("No track to produce");
        connectOnce();
        JSONArray codecs = new JSONArray();
        JSONArray routerCodecs = new JSONObject(rtpCapabilities).optJSONArray("codecs");
        for (int i = 0; routerCodecs != null && i < routerCodecs.length(); i++) {
            JSONObject codec = routerCodecs.getJSONObject(i);
            if (track.kind().equals(codec.optString("kind"))) codecs.put(codec);
        }
        if (codecs.length() == 0) throw new IllegalStateException("Router has no " + track.kind() + " codec");
        JSONObject rtpParameters = new JSONObject()
                .put("mid", String.valueOf(nextMid++))
                .put("codecs", codecs)
                .put("encodings", new JSONArray().put(new JSONObject().put("ssrc", 1 + new Random().nextInt(Integer.MAX_VALUE - 1))));
        String producerId = listener.onProduce(this, track.kind(), rtpParameters.toString(), appData);
        return new Producer(producerId, rtpParameters.toString());
    }
}
