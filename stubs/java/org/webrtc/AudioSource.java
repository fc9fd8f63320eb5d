// Stand-in for org.webrtc.AudioSource of WebRTC (native media engine, can't run on the JVM): the
// microphone source with its constraints.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
    }
}
