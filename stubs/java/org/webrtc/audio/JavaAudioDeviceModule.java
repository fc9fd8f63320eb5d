// Stand-in for org.webrtc.audio.JavaAudioDeviceModule of WebRTC (the microphone and speaker, native,
// can't run on the JVM): keeps the samples callback, and deliverRecordedSamples hands each 16-bit
// microphone buffer to it as the recording thread would.
package org.webrtc.audio;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

public class JavaAudioDeviceModule {
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    /** One buffer of 16-bit PCM samples, interleaved when there is more than one channel. */
    public static class AudioSamples {
        private final int sampleRate;
        private final int channelCount;
        private final byte[] data;

        public AudioSamples(int sampleRate, int channelCount, byte[] data) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.data = data;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class Builder {
        private final Context context;
        private boolean useHardwareAcousticEchoCanceler;
        private boolean useHardwareNoiseSuppressor;
        private SamplesReadyCallback samplesReadyCallback;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            useHardwareAcousticEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            useHardwareNoiseSuppressor = use;
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            samplesReadyCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(samplesReadyCallback);
        }
    }

    private SamplesReadyCallback samplesReadyCallback;

    private JavaAudioDeviceModule(SamplesReadyCallback samplesReadyCallback) {
        this.samplesReadyCallback = samplesReadyCallback;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static boolean isBuiltInAcousticEchoCancelerSupported() {
        return AcousticEchoCanceler.isAvailable();
    }

    public static boolean isBuiltInNoiseSuppressorSupported() {
        return NoiseSuppressor.isAvailable();
    }

    /** Hands one recorded microphone buffer to the samples callback; nothing after release. */
    public void deliverRecordedSamples(AudioSamples samples) {
        SamplesReadyCallback callback = samplesReadyCallback;
        if (callback != null) callback.onWebRtcAudioRecordSamplesReady(samples);
    }

    public void release() {
        samplesReadyCallback = null;
    }
}
