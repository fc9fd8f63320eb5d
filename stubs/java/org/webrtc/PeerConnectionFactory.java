// Stand-in for org.webrtc.PeerConnectionFactory of WebRTC (native media engine, can't run on the JVM):
// makes the stand-in sources and tracks.
package org.webrtc;

import android.content.Context;

import java.util.UUID;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The builder makes no factory until initialize has run, but initialize only sets a flag and
 * dispose does nothing.
 */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context context;
        final boolean enableInternalTracer;

        InitializationOptions(Context context, boolean enableInternalTracer) {
            this.context = context;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }

        public static class Builder {
            private final Context context;
            private boolean enableInternalTracer;

            Builder(Context context) {
                this.context = context;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(context, enableInternalTracer);
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private Options options;
        private JavaAudioDeviceModule audioDeviceModule;

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    private static boolean initialized;

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The track id gets a random suffix here, unlike WebRTC, where the track keeps the id it
        // was given.
        return new AudioTrack(id + "-" + UUID.randomUUID());
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id + "-" + UUID.randomUUID());
    }

    public void dispose() {
    }
}
