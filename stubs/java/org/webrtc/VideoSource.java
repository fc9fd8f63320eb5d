// Stand-in for org.webrtc.VideoSource of WebRTC (native media engine, can't run on the JVM): a source
// whose capturer reports to its observer.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
