/*
 * Synthesises one voice of the "microsoft" group offline through the embedded Speech SDK and hands
 * the raw PCM to a caller-supplied sink. The constructor points the SDK at the voice's model
 * folder, sets voice name, license and output format, and creates a synthesizer without audio
 * output. speak wraps the text in SSML with relative rate and pitch, blocks until the result
 * arrives and reports either the whole audio or an error. cancel may run on another thread during
 * speak, and release closes the SDK objects once the synthesizer is no longer needed.
 */
package cn.alrorio.pittytts.synth;

import android.content.Context;

import cn.alrorio.pittytts.data.Voice;

import com.microsoft.cognitiveservices.speech.EmbeddedSpeechConfig;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.File;
import java.util.Locale;

/**
 * 一个 microsoft 组音色的离线合成器：模型在 filesDir/microsoft/&lt;code&gt;/，
 * 输出 24 kHz、16 bit 单声道 PCM。
 */
public class MsSynth {

    /** 接收合成结果。 */
    public interface PcmSink {
        /**
         * Called once per speak with the whole utterance; in this class len is always the array's
         * full length.
         */
        void onPcm(byte[] data, int len);
        /**
         * t is null when the engine reports a non-completed result instead of throwing.
         */
        void onError(String msg, Throwable t);
    }

    private final Voice voice;
    private final EmbeddedSpeechConfig config;
    private final SpeechSynthesizer synthesizer;

    public MsSynth(Context ctx, Voice voice) {
        this.voice = voice;
        // The model folder is filesDir/microsoft/ followed by the voice code, the layout the
        // importer unpacks to.
        File model = new File(ctx.getFilesDir(), "microsoft/" + voice.code);
        config = EmbeddedSpeechConfig.fromPath(model.getAbsolutePath());
        config.setSpeechSynthesisVoice(voice.voiceName(), voice.license());
        config.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw24Khz16BitMonoPcm);
        // 不给 AudioConfig：音频以数据形式返回，不直接播放
        synthesizer = new SpeechSynthesizer(config, (AudioConfig) null);
    }

    /** 在调用线程上同步合成；speed、pitch 为倍数，1.0 = 不变。 */
    public void speak(String text, float speed, float pitch, PcmSink sink) {
        // Text and attribute values are escaped before being inserted; a voice without a locale
        // gets "zh-CN" as the xml:lang.
        String ssml = "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xml:lang=\""
                + escapeXml(voice.locale == null ? "zh-CN" : voice.locale) + "\">"
                + "<voice name=\"" + escapeXml(voice.voiceName()) + "\">"
                + "<prosody rate=\"" + percent(speed) + "\" pitch=\"" + percent(pitch) + "\">"
                + escapeXml(text) + "</prosody></voice></speak>";
        try (SpeechSynthesisResult result = synthesizer.SpeakSsml(ssml)) {
            // Only a completed result carries audio; any other reason is turned into an error
            // built from the cancellation details.
            if (result.getReason() == ResultReason.SynthesizingAudioCompleted) {
                byte[] audio = result.getAudioData();
                sink.onPcm(audio, audio.length);
            } else {
                sink.onError(SpeechSynthesisCancellationDetails.fromResult(result).getErrorDetails(), null);
            }
        } catch (Exception e) {
            // Exceptions from the SDK or the sink are reported through onError; the message may be
            // null.
            sink.onError(e.getMessage(), e);
        }
    }

    /** 可从其他线程调用：结束正在进行的 speak。 */
    public void cancel() {
        synthesizer.StopSpeakingAsync();
    }

    /**
     * Closes the synthesizer before the config it was built from; after this the instance cannot
     * speak again.
     */
    public void release() {
        synthesizer.close();
        config.close();
    }

    /** 倍数转 SSML 的相对百分比，例如 1.5 → "+50%"。 */
    private static String percent(float factor) {
        // Examples: 1.5 gives "+50%", 1.0 gives "+0%", 0.5 gives "-50%" and 1.234 rounds to
        // "+23%".
        return String.format(Locale.US, "%+.0f%%", (factor - 1f) * 100f);
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again.
     */
    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
