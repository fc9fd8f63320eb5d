// Stand-in for org.webrtc.SurfaceTextureHelper of WebRTC (EGL textures, native, can't run on the JVM):
// the named capture thread's texture on a shared EGL context.
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;
    private final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void dispose() {
    }
}
