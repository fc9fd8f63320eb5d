// Stand-in for org.mediasoup.droid.Producer of the mediasoup client library (native code, can't run on
// the JVM): keeps its id and RTP parameters, and whether it is paused or closed.
package org.mediasoup.droid;

public class Producer {
    public interface Listener {
        void onTransportClose(Producer producer);
    }

    private final String id;
    private final String rtpParameters;
    private boolean paused;
    private boolean closed;

    Producer(String id, String rtpParameters) {
        this.id = id;
        this.rtpParameters = rtpParameters;
    }

    public String getId() {
        return id;
    }

    public String getRtpParameters() {
        return rtpParameters;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isClosed() {
        return closed;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void close() {
        closed = true;
    }
}
