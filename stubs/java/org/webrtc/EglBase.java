// Stand-in for org.webrtc.EglBase of WebRTC (EGL, native, can't run on the JVM): a context that video
// capture and rendering share.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
