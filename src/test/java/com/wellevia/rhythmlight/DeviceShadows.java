package com.wellevia.rhythmlight;

import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVisualizer;

/** Where Robolectric's host differs from a device in ways the music and microphone tabs rely on. */
public final class DeviceShadows {
    private DeviceShadows() {}

    /**
     * Robolectric's SystemClock.sleep only moves the fake clock, so the app's polling threads (the
     * music progress timer, the microphone reader) would spin without pause. Off the main thread
     * this sleeps for real, as a device does; on the main thread it keeps Robolectric's behaviour.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            if (Looper.getMainLooper().isCurrentThread()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
            } else {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** ShadowVisualizer leaves the static capture limits null / 0; these are a device's values. */
    @Implements(value = Visualizer.class, isInAndroidSdk = false)
    public static class VisualizerLimits extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    /**
     * ShadowMediaRecorder has no getMaxAmplitude (it reads 0); this is the microphone's peak. As on a
     * device, start() throws unless prepared, and while denied (no record permission) the setup fails.
     */
    @Implements(value = MediaRecorder.class, isInAndroidSdk = false)
    public static class Microphone extends ShadowMediaRecorder {
        public static volatile int peak;
        public static volatile boolean denied;

        @Implementation
        protected int getMaxAmplitude() {
            return peak;
        }

        @Implementation
        protected void setAudioSource(int source) {
            if (denied) throw new RuntimeException("setAudioSource failed.");
            super.setAudioSource(source);
        }

        @Implementation
        protected void start() {
            if (getState() != STATE_PREPARED) throw new IllegalStateException("start called in state " + getState());
            super.start();
        }
    }
}
