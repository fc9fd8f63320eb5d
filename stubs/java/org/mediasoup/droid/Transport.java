// Stand-in for org.mediasoup.droid.Transport of the mediasoup client library (native code, can't run
// on the JVM): on first use it has its listener connect it with local DTLS parameters; its stats are
// what a caller set with setStats.
package org.mediasoup.droid;

import java.security.SecureRandom;

public abstract class Transport {
    public interface Listener {
        void onConnect(Transport transport, String dtlsParameters);

        void onConnectionStateChange(Transport transport, String connectionState);
    }

    private final Listener listener;
    private final String id;
    final String rtpCapabilities;
    private boolean connected;
    private boolean closed;
    private String stats = "[]";

    Transport(Listener listener, String id, String rtpCapabilities) {
        this.listener = listener;
        this.id = id;
        this.rtpCapabilities = rtpCapabilities;
    }

    public String getId() {
        return id;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getStats() {
        return stats;
    }

    /** Sets the stats JSON array that getStats returns, as the media engine would measure it. */
    public void setStats(String statsJson) {
        stats = statsJson;
    }

    public void close() {
        if (closed) return;
        closed = true;
        listener.onConnectionStateChange(this, "closed");
    }

    /** Connects once, before the first produce or consume. */
    synchronized void connectOnce() {
        if (closed) throw new IllegalStateException("Transport closed");
        if (connected) return;
        connected = true;
        byte[] fp = new byte[32];
        new SecureRandom().nextBytes(fp);
        StringBuilder hex = new StringBuilder();
        for (byte b : fp) hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
        listener.onConnect(this, "{\"role\":\"client\",\"fingerprints\":[{\"algorithm\":\"sha-256\",\"value\":\""
                + hex + "\"}]}");
        listener.onConnectionStateChange(this, "connected");
    }
}
