// Stand-in for org.mediasoup.droid.Device of the mediasoup client library (native code, can't run
// on the JVM): keeps the router's RTP capabilities and makes the stand-in transports.
package org.mediasoup.droid;

public class Device {
    private String rtpCapabilities;

    /** Keeps the router's capabilities; they are what getRtpCapabilities returns. */
    public void load(String routerRtpCapabilities, Object peerConnectionOptions) {
        rtpCapabilities = routerRtpCapabilities;
    }

    public String getRtpCapabilities() {
        if (rtpCapabilities == null) throw new IllegalStateException("Device not loaded");
        return rtpCapabilities;
    }

    public SendTransport createSendTransport(SendTransport.Listener listener, String id, String iceParameters,
            String iceCandidates, String dtlsParameters) {
        return new SendTransport(listener, id, getRtpCapabilities());
    }

    public RecvTransport createRecvTransport(RecvTransport.Listener listener, String id, String iceParameters,
            String iceCandidates, String dtlsParameters) {
        return new RecvTransport(listener, id, getRtpCapabilities());
    }

    public void dispose() {
        rtpCapabilities = null;
    }
}
