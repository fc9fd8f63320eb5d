// Stand-in for org.webrtc.CapturerObserver of WebRTC (native media engine, can't run on the JVM):
// where a capturer delivers frames; no frame reaches it here.
package org.webrtc;

public interface CapturerObserver {
}
