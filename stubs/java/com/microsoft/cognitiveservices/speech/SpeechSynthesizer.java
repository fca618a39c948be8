// Stand-in for the Speech SDK's SpeechSynthesizer: the served SDK jar has no embedded synthesis
// engine and no voice model can be had here. It reads the SSML (voice, prosody rate and pitch,
// text) and renders a tone as 24 kHz 16-bit mono little-endian PCM: longer for more text, shorter
// for a higher rate, higher for a higher pitch. A missing model folder, another voice than the
// configured one, bad SSML or a stop during a speak end the result as canceled.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

public final class SpeechSynthesizer implements AutoCloseable {
    private static final int SAMPLE_RATE = 24000;
    private static final int SAMPLES_PER_CHAR = SAMPLE_RATE / 4;
    private static final double BASE_HZ = 200;

    private final EmbeddedSpeechConfig config;
    private volatile boolean stopped;

    public SpeechSynthesizer(EmbeddedSpeechConfig config, AudioConfig audioConfig) {
        this.config = config;
    }

    public SpeechSynthesisResult SpeakSsml(String ssml) {
        stopped = false;
        if (!new File(config.path).isDirectory()) return canceled("voice model not found: " + config.path);
        Element voice;
        Element prosody;
        float rate;
        float pitch;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ssml.getBytes(StandardCharsets.UTF_8)));
            voice = (Element) doc.getElementsByTagName("voice").item(0);
            prosody = (Element) doc.getElementsByTagName("prosody").item(0);
            rate = factor(prosody == null ? "" : prosody.getAttribute("rate"));
            pitch = factor(prosody == null ? "" : prosody.getAttribute("pitch"));
        } catch (Exception e) {
            return canceled("bad ssml: " + e.getMessage());
        }
        if (voice == null || !voice.getAttribute("name").equals(config.voiceName)) {
            return canceled("voice not in this model: " + (voice == null ? "" : voice.getAttribute("name")));
        }
        String text = voice.getTextContent();
        int samples = (int) (text.codePointCount(0, text.length()) * SAMPLES_PER_CHAR / rate);
        byte[] pcm = new byte[samples * 2];
        double step = 2 * Math.PI * BASE_HZ * pitch / SAMPLE_RATE;
        for (int i = 0; i < samples; i++) {
            if (stopped) return canceled("stopped");
            short s = (short) (Math.sin(step * i) * 8000);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return new SpeechSynthesisResult(ResultReason.SynthesizingAudioCompleted, pcm, null);
    }

    public Future<Void> StopSpeakingAsync() {
        stopped = true;
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
    }

    /** A relative SSML value: "+50%" is 1.5, a plain number is the factor itself, none is 1. */
    private static float factor(String value) {
        if (value.isEmpty()) return 1f;
        if (value.endsWith("%")) return 1f + Float.parseFloat(value.substring(0, value.length() - 1)) / 100f;
        return Float.parseFloat(value);
    }

    private static SpeechSynthesisResult canceled(String details) {
        return new SpeechSynthesisResult(ResultReason.Canceled, null, details);
    }
}
