/*
 * Robolectric tests that drive PittyTTSService through its TextToSpeechService callbacks with a
 * recording SynthesisCallback. They check the audio format and chunking, the error paths,
 * cancellation, and the language and voice queries. Each test builds a fresh service and a
 * VoiceStore on that same service context, so voices, the active code, speed, volume and parameter
 * mode written through the store are expected to reach the service. Whether addVoice made a
 * voice's model folder decides if speaking with that voice succeeds. Synthesis runs on the test
 * thread, except in the stop test.
 */
package cn.alrorio.pittytts.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import cn.alrorio.pittytts.data.Voice;
import cn.alrorio.pittytts.data.VoiceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PittyTTSServiceTest {
    private PittyTTSService service;
    private VoiceStore store;

    @Before
    public void setUp() {
        // create() runs the service's onCreate before any test touches it.
        service = Robolectric.buildService(PittyTTSService.class).create().get();
        store = new VoiceStore(service);
    }

    /**
     * The model folder is files/microsoft/<code>; the assertion fails the test if mkdirs reports
     * false, for example when the folder already exists. The param holds the code, a newline, then
     * licence text.
     */
    private void addVoice(String code, String locale, boolean withModel) {
        Voice v = new Voice();
        v.code = code;
        v.name = code;
        v.group = "microsoft";
        v.locale = locale;
        v.param = code + "\nlicence text";
        if (withModel) assertTrue(new File(service.getFilesDir(), "microsoft/" + code).mkdirs());
        store.upsert(List.of(v));
    }

    /**
     * SynthesisRequest's language and rate setters are not public, so reflection sets them; a rate
     * of 100 is Android's normal speed.
     */
    private static SynthesisRequest request(String text, String lang, String country, int rate) throws Exception {
        SynthesisRequest r = new SynthesisRequest(text, new Bundle());
        Method setLanguage = SynthesisRequest.class.getDeclaredMethod("setLanguage", String.class, String.class, String.class);
        setLanguage.setAccessible(true);
        setLanguage.invoke(r, lang, country, "");
        Method setRate = SynthesisRequest.class.getDeclaredMethod("setSpeechRate", int.class);
        setRate.setAccessible(true);
        setRate.invoke(r, rate);
        return r;
    }

    private Recorder speak(String text) throws Exception {
        return speak(request(text, "zho", "CHN", 100));
    }

    private Recorder speak(SynthesisRequest request) {
        Recorder rec = new Recorder();
        // The call is synchronous here, so every callback has been recorded when it returns.
        service.onSynthesizeText(request, rec);
        return rec;
    }

    /**
     * Keeps the start format, appends each chunk and tracks the chunk count and the largest chunk;
     * 4096 is the buffer limit that largestChunk is checked against.
     */
    static class Recorder implements SynthesisCallback {
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        int sampleRate, format, channels, chunks, largestChunk;
        /**
         * Volatile because the stop test writes these flags on a second thread and reads them on
         * the test thread.
         */
        volatile boolean done, error;

        @Override public int getMaxBufferSize() { return 4096; }
        @Override public int start(int sampleRateInHz, int audioFormat, int channelCount) {
            sampleRate = sampleRateInHz;
            format = audioFormat;
            channels = channelCount;
            return TextToSpeech.SUCCESS;
        }
        @Override public int audioAvailable(byte[] buffer, int offset, int length) {
            audio.write(buffer, offset, length);
            chunks++;
            largestChunk = Math.max(largestChunk, length);
            return TextToSpeech.SUCCESS;
        }
        @Override public int done() { done = true; return TextToSpeech.SUCCESS; }
        @Override public void error() { error = true; }
        @Override public void error(int errorCode) { error = true; }
        /**
         * Counts as started only once start has stored a nonzero rate.
         */
        @Override public boolean hasStarted() { return sampleRate != 0; }
        @Override public boolean hasFinished() { return done || error; }

        /**
         * Decodes little-endian signed 16-bit samples; masking the low byte stops sign extension,
         * and a trailing odd byte is skipped. Bytes 0x10, 0xE0 give 0xE010, which is -8176, so the
         * peak is 8176.
         */
        int peak() {
            byte[] b = audio.toByteArray();
            int peak = 0;
            for (int i = 0; i + 1 < b.length; i += 2) peak = Math.max(peak, Math.abs((short) ((b[i] & 0xff) | (b[i + 1] << 8))));
            return peak;
        }
    }

    @Test
    public void synthesizesTheActiveVoiceIn24kPcmChunks() throws Exception {
        addVoice("zh-CN-XiaoxiaoNeural", "zh-CN", true);
        store.setActiveCode("zh-CN-XiaoxiaoNeural");
        Recorder rec = speak("你好，世界");
        assertEquals(24000, rec.sampleRate);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, rec.format);
        assertEquals(1, rec.channels);
        // Needs more than one audioAvailable call, none over the 4096-byte limit.
        assertTrue(rec.chunks > 1);
        assertTrue(rec.largestChunk <= 4096);
        assertTrue(rec.done);
        assertFalse(rec.error);
    }

    @Test
    public void storedSpeedAndVolumeShapeTheAudio() throws Exception {
        addVoice("zh-CN-XiaoxiaoNeural", "zh-CN", true);
        // setActiveCode is not called, so this relies on the only stored voice being used.
        Recorder normal = speak("你好");
        store.setSpeed(2f);
        store.setVolume(0.5f);
        Recorder changed = speak("你好");
        assertTrue(changed.audio.size() < normal.audio.size());
        // Integer halving plus a delta of 1 allows for rounding: a normal peak of 8000 expects
        // 3999 to 4001.
        assertEquals(normal.peak() / 2, changed.peak(), 1);
    }

    @Test
    public void requestModeTakesVoiceAndRateFromTheRequest() throws Exception {
        // The active voice has no model, so only the English one can speak.
        addVoice("zh-CN-XiaoxiaoNeural", "zh-CN", false);
        addVoice("en-US-JennyNeural", "en-US", true);
        store.setActiveCode("zh-CN-XiaoxiaoNeural");
        store.setParamMode(VoiceStore.PARAM_MODE_REQUEST);
        Recorder normal = speak(request("hello", "eng", "USA", 100));
        Recorder fast = speak(request("hello", "eng", "USA", 200));
        assertTrue(normal.done);
        assertTrue(fast.audio.size() < normal.audio.size());
        // The Chinese request must end in error rather than be spoken by the English voice that
        // does have a model.
        assertTrue(speak(request("hello", "zho", "CHN", 100)).error);
    }

    @Test
    public void emptyTextStartsAndFinishesWithoutAudio() throws Exception {
        addVoice("zh-CN-XiaoxiaoNeural", "zh-CN", true);
        // An empty text still calls start at 24000 Hz and done, with zero bytes written.
        Recorder rec = speak("");
        assertEquals(24000, rec.sampleRate);
        assertEquals(0, rec.audio.size());
        assertTrue(rec.done);
    }

    @Test
    public void missingVoiceOrModelGivesError() throws Exception {
        // With no voice stored, start is never called before the error.
        Recorder none = speak("你好");
        assertTrue(none.error);
        assertFalse(none.hasStarted());

        addVoice("zh-CN-XiaoxiaoNeural", "zh-CN", true);
        addVoice("zh-CN-YunxiNeural", "zh-CN", false);
        assertTrue(speak("你好").done);
        store.setActiveCode("zh-CN-YunxiNeural");
        Recorder missing = speak("你好");
        assertTrue(missing.error);
        assertFalse(missing.done);
        store.setActiveCode("zh-CN-XiaoxiaoNeural");
        // Switching back to the voice that has a model succeeds again, so a failed request leaves
        // no state behind.
        assertTrue(speak("你好").done);
    }

    @Test
    public void stopCancelsTheRunningSynthesis() throws Exception {
        addVoice("zh-CN-XiaoxiaoNeural", "zh-CN", true);
        Recorder rec = new Recorder();
        // 4000 characters keep synthesis running long enough for a stop to land mid-speech.
        SynthesisRequest longText = request("长".repeat(4000), "zho", "CHN", 100);
        Thread t = new Thread(() -> service.onSynthesizeText(longText, rec));
        t.start();
        // onStop repeats until the thread ends, because a single call could come before synthesis
        // has begun.
        while (t.isAlive()) {
            service.onStop();
            Thread.sleep(1);
        }
        assertTrue(rec.error);
        assertFalse(rec.done);
        // A later request still finishes, so the stop does not carry over.
        assertTrue(speak("你好").done);
    }

    @Test
    public void languageQueries() {
        // The JVM's Locale, unlike Android's, knows no ISO-3 country passed in, so countries are
        // given as two letters here.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("zh", "CN", ""));
        assertEquals(TextToSpeech.LANG_AVAILABLE, service.onIsLanguageAvailable("zho", "", ""));
        assertEquals(TextToSpeech.LANG_AVAILABLE, service.onIsLanguageAvailable("zh", "TW", ""));
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("en", "US", ""));
        assertEquals(TextToSpeech.LANG_AVAILABLE, service.onIsLanguageAvailable("eng", "", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("fra", "FRA", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable(null, null, null));

        assertEquals(TextToSpeech.LANG_AVAILABLE, service.onLoadLanguage("eng", "GB", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onLoadLanguage("fra", "FRA", ""));
        assertArrayEquals(new String[]{"eng", "GB", ""}, service.onGetLanguage());

        // The locale uses an underscore here, and the stored voice then decides onGetLanguage,
        // which answers in three-letter codes.
        addVoice("zh-CN-XiaoxiaoNeural", "zh_CN", true);
        assertArrayEquals(new String[]{"zho", "CHN", ""}, service.onGetLanguage());
    }

    @Test
    public void voiceQueries() {
        List<android.speech.tts.Voice> voices = service.onGetVoices();
        assertEquals(3, voices.size());
        for (android.speech.tts.Voice v : voices) {
            assertEquals(TextToSpeech.SUCCESS, service.onIsValidVoiceName(v.getName()));
            assertEquals(TextToSpeech.SUCCESS, service.onLoadVoice(v.getName()));
        }
        assertEquals(TextToSpeech.ERROR, service.onLoadVoice("fr-FR"));
        assertEquals("default", service.onGetDefaultVoiceNameFor("zho", "CHN", ""));
    }
}
