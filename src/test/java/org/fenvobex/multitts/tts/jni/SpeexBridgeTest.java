/*
 * Runs SpeexBridge's static native lifecycle in one test: the resampler is set up, used and
 * destroyed, then the denoiser is set up, tuned, used and released. After release, processing must
 * throw IllegalStateException. A licence id of 0 must give null, and the name "xiaoyan" must give
 * -1. sine builds 16-bit little-endian PCM of a 440 Hz tone at amplitude 10000.
 */
package org.fenvobex.multitts.tts.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SpeexBridgeTest {
    private static byte[] sine(int rate, int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 10000);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Test
    public void resamplesDenoisesAndRefusesLicences() {
        assertNotNull(SpeexBridge.init());
        SpeexBridge.resampleInit(16000, 24000, 5);
        byte[] resampled = SpeexBridge.resampleProcess(sine(16000, 16000));
        // One second at 16 kHz, 16000 samples, should come out as about 24000 samples at 24 kHz,
        // give or take 100.
        assertEquals(24000, resampled.length / 2, 100);
        SpeexBridge.resampleDestroy();

        SpeexBridge.denoiseInit(16000, 320);
        SpeexBridge.denoiseSetParam(0, 8, -30); // SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, an integer
        byte[] frames = sine(16000, 320 * 5);
        // Five 320-sample frames are 3200 bytes, and the same length must come back.
        assertEquals(frames.length, SpeexBridge.denoiseProcess(frames).length);
        SpeexBridge.release();
        assertThrows(IllegalStateException.class, () -> SpeexBridge.denoiseProcess(frames));

        assertNull(SpeexBridge.getLicense(0));
        assertEquals(-1, SpeexBridge.code2id("xiaoyan"));
    }
}
