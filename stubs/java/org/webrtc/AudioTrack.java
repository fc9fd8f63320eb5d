// Stand-in for org.webrtc.AudioTrack of WebRTC (native media engine, can't run on the JVM).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) {
        super(id, "audio");
    }
}
