// Stand-in for org.webrtc.CameraEnumerator of WebRTC (camera capture, native, can't run on the JVM):
// lists cameras and makes a capturer for one of them.
package org.webrtc;

import android.content.Context;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    VideoCapturer createCapturer(String deviceName, Object eventsHandler);

    /** A capturer for a named camera; it keeps its state, as no frame can be captured here. */
    class CameraCapturer implements VideoCapturer {
        private final String deviceName;
        private CapturerObserver observer;
        private boolean capturing;

        CameraCapturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            if (observer == null) throw new IllegalStateException("Capturer not initialized: " + deviceName);
            capturing = true;
        }

        @Override
        public void stopCapture() {
            capturing = false;
        }

        @Override
        public void dispose() {
            capturing = false;
            observer = null;
        }
    }
}
