// Stand-in for org.webrtc.VideoTrack of WebRTC (native media engine, can't run on the JVM).
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    public VideoTrack(String id) {
        super(id, "video");
    }
}
