/*
 * Acts as an Android text-to-speech engine. Language queries are answered from the locale of the
 * store's active voice, or its first voice, and only Chinese and English are reported as
 * available. Three fixed system voice names are exposed, but the voice actually used is chosen on
 * each request in onSynthesizeText, following the stored parameter mode. For each request, one
 * MsSynth kept per voice code is reused or replaced. Speed and pitch are worked out and clamped,
 * and PCM from the synth's sink is passed to the callback in chunks no larger than its buffer
 * limit. onStop cancels the current synth and onDestroy releases it.
 */
package cn.alrorio.pittytts.service;

import android.media.AudioFormat;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.text.TextUtils;
import android.util.Log;

import cn.alrorio.pittytts.data.Voice;
import cn.alrorio.pittytts.data.VoiceStore;
import cn.alrorio.pittytts.synth.MsSynth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * 系统 TTS 引擎服务。
 *
 * 本服务持有一份「当前 voice 的 MsSynth 实例」做复用：
 *  - voice 变化时关旧建新
 *  - stop() 时取消当前调用
 *  - 单次失败不影响后续
 */
public class PittyTTSService extends TextToSpeechService {

    private static final String TAG = "PittyTTSService";

    private VoiceStore store;

    /** 当前 MsSynth 对应的 voice code；用于判定是否需要重建 MsSynth。 */
    private String currentCode;
    private volatile MsSynth currentMsSynth;

    /** 默认 voice name；实际音色在 onSynthesizeText 里按 store 选择。 */
    private static final String DEFAULT_VOICE_NAME = "default";

    /** 当前 TTS 引擎绑定的语言 [lang, country, variant]。 */
    private volatile String[] currentLang = new String[]{"", "", ""};

    @Override
    public void onCreate() {
        // The store is assigned before the base onCreate runs, so language callbacks reached from
        // it already have a store; the store null checks cover any earlier call.
        store = new VoiceStore(this);
        super.onCreate();
    }

    @Override
    protected String[] onGetLanguage() {
        // 优先返回「当前激活音色」的 locale，没有则用第一个音色。
        Voice active = (store == null) ? null : store.activeVoice();
        if (active == null) active = firstVoice();
        if (active != null && active.locale != null) {
            Locale l = parseLocale(active.locale);
            if (l != null) {
                // Returns ISO-3 codes with an empty variant, for example "zho", "CHN", "" for
                // zh-CN. An unknown code becomes "" rather than throwing.
                return new String[]{iso3(l::getISO3Language), iso3(l::getISO3Country), ""};
            }
        }
        // 没有激活音色 / 没有任何音色 → 回退到上一次加载的语言
        return currentLang;
    }

    private Voice firstVoice() {
        if (store == null) return null;
        List<Voice> vs = store.listVoices();
        return vs.isEmpty() ? null : vs.get(0);
    }

    @Override
    protected int onIsLanguageAvailable(String lang, String country, String variant) {
        // 始终用 ISO-3 比较：lang 为中文/英文即可用，country 也匹配时报 country 级可用。
        Locale req = makeLocale(lang, country, variant);
        String reqLang = iso3(req::getISO3Language);
        String reqCountry = iso3(req::getISO3Country);

        // Both ISO-3 forms of Chinese are accepted. For example, zh/CN gives
        // LANG_COUNTRY_AVAILABLE, zh/TW gives LANG_AVAILABLE, and fr gives LANG_NOT_SUPPORTED.
        if ("zho".equals(reqLang) || "chi".equals(reqLang)) {
            return "CHN".equals(reqCountry)
                    ? TextToSpeech.LANG_COUNTRY_AVAILABLE
                    : TextToSpeech.LANG_AVAILABLE;
        }
        if ("eng".equals(reqLang)) {
            return "USA".equals(reqCountry)
                    ? TextToSpeech.LANG_COUNTRY_AVAILABLE
                    : TextToSpeech.LANG_AVAILABLE;
        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Override
    protected int onLoadLanguage(String lang, String country, String variant) {
        // 复用 available 判定结果（已 null-safe、ISO-3 适配）
        int result = onIsLanguageAvailable(lang, country, variant);
        // The available levels are LANG_AVAILABLE and above, while missing or unsupported results
        // are negative. The raw arguments are stored, not their ISO-3 forms.
        if (result >= TextToSpeech.LANG_AVAILABLE) {
            // 记下这次加载的语言，供 onGetLanguage 回退使用
            currentLang = new String[]{
                    lang == null ? "" : lang,
                    country == null ? "" : country,
                    variant == null ? "" : variant
            };
        }
        return result;
    }

    @Override
    protected Set<String> onGetFeaturesForLanguage(String lang, String country, String variant) {
        return Collections.emptySet();
    }

    @Override
    public List<android.speech.tts.Voice> onGetVoices() {
        // 这里只需要存在名称可识别的 voice；
        // 真正决定用哪个上游音色的是 onSynthesizeText 里的选择逻辑（matchByLocale / store 激活音色）。
        List<android.speech.tts.Voice> out = new ArrayList<>();
        // default 用系统当前默认 locale
        out.add(buildVoice(DEFAULT_VOICE_NAME, Locale.getDefault()));
        // These names must stay in step with the three names that onIsValidVoiceName accepts.
        out.add(buildVoice("zh-CN", Locale.SIMPLIFIED_CHINESE));
        out.add(buildVoice("en-US", Locale.US));
        return out;
    }

    private static android.speech.tts.Voice buildVoice(String name, Locale locale) {
        // The voices are declared as not needing a network connection.
        return new android.speech.tts.Voice(name, locale, android.speech.tts.Voice.QUALITY_NORMAL,
                android.speech.tts.Voice.LATENCY_NORMAL, false, Collections.emptySet());
    }

    @Override
    public int onIsValidVoiceName(String voiceName) {
        if (DEFAULT_VOICE_NAME.equals(voiceName) || "zh-CN".equals(voiceName) || "en-US".equals(voiceName)) {
            return TextToSpeech.SUCCESS;
        }
        return TextToSpeech.ERROR;
    }

    @Override
    public int onLoadVoice(String voiceName) {
        // Loading a voice only checks its name, because no per-voice resource exists to load.
        return onIsValidVoiceName(voiceName);
    }

    @Override
    public String onGetDefaultVoiceNameFor(String lang, String country, String variant) {
        // 永远返回 DEFAULT_VOICE_NAME；实际音色在 onSynthesizeText 里按 store 选择
        return DEFAULT_VOICE_NAME;
    }

    @Override
    protected void onStop() {
        // Reads the volatile field once, so a concurrent reassignment between the null check and
        // cancel cannot cause a NullPointerException.
        MsSynth ms = currentMsSynth;
        if (ms != null) ms.cancel();
    }

    @Override
    protected void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        // 分两步：先按模式挑音色，再按模式挑参数
        //   MODE_LOCAL    → 音色=store active；参数 = store 存的本地值
        //   MODE_REQUEST  → 音色=request locale 匹配；参数 = TTS 引擎传入的 speech rate / pitch
        //   MODE_BOTH     → 音色=store active；参数 = 本地与请求的几何平均
        // REQUEST 模式下音色若匹配不到 → fallback 到 active
        int mode = (store == null) ? VoiceStore.PARAM_MODE_LOCAL : store.getParamMode();

        // ---- 1) 选音色 ----
        Voice target = null;
        if (mode == VoiceStore.PARAM_MODE_REQUEST) {
            // Only REQUEST mode looks at the request locale. When there is no match, target stays
            // null and falls through to the active voice and then to the first voice.
            target = matchByLocale(request.getLanguage(), request.getCountry(), request.getVariant());
        }
        if (target == null && store != null) target = store.activeVoice();
        if (target == null) target = firstVoice();
        if (target == null) {
            Log.w(TAG, "no voice available");
            // Reports an error without calling start, because no voice exists to synthesize with.
            callback.error();
            return;
        }

        // ---- 2) 复用 / 重建 MsSynth ----
        if (!target.code.equals(currentCode)) {
            if (currentMsSynth != null) {
                currentMsSynth.release();
                currentMsSynth = null;
            }
            currentMsSynth = new MsSynth(this, target);
            currentCode = target.code;
        }

        // ---- 3) 选参数 ----
        float storedSpeed = store.getSpeed();
        float storedPitch = store.getPitch();
        // TTS 引擎传进来的 getSpeechRate() / getPitch()：100 = 1.0
        float reqSpeed = request.getSpeechRate() / 100f;
        float reqPitch = request.getPitch() / 100f;
        if (reqSpeed <= 0) reqSpeed = 1.0f;
        if (reqPitch <= 0) reqPitch = 1.0f;

        float speed;
        float pitch;
        switch (mode) {
            case VoiceStore.PARAM_MODE_REQUEST:
                speed = reqSpeed;
                pitch = reqPitch;
                break;
            case VoiceStore.PARAM_MODE_BOTH:
                // 几何平均：在比例尺度上「介于两者之间」
                speed = (float) Math.sqrt(storedSpeed * reqSpeed);
                pitch = (float) Math.sqrt(storedPitch * reqPitch);
                break;
            case VoiceStore.PARAM_MODE_LOCAL:
            default:
                speed = storedSpeed;
                pitch = storedPitch;
                break;
        }
        // 限制到可用范围
        speed = Math.max(0.5f, Math.min(3.0f, speed));
        pitch = Math.max(0.5f, Math.min(2.0f, pitch));

        String text = request.getCharSequenceText() == null ? "" : request.getCharSequenceText().toString();

        // 以 24 kHz、16 bit 单声道 PCM 上报
        int reportedSr = 24000;

        // 空文本也走完整的 start/done
        if (TextUtils.isEmpty(text)) {
            // Empty text still gets start followed by done, so the caller receives a normal
            // completion instead of an error.
            callback.start(reportedSr, AudioFormat.ENCODING_PCM_16BIT, 1);
            callback.done();
            return;
        }

        callback.start(reportedSr, AudioFormat.ENCODING_PCM_16BIT, 1);
        final int maxBuf = callback.getMaxBufferSize();
        // Volume is clamped to 0–1, so the scaling in applyVolume only attenuates.
        final float vol = Math.max(0f, Math.min(1f, store.getVolume()));

        // 在当前线程上同步 speak
        final boolean[] failed = {false};
        currentMsSynth.speak(text, speed, pitch, new MsSynth.PcmSink() {
            @Override
            public void onPcm(byte[] data, int len) {
                // 应用软件音量
                if (vol != 1f) {
                    applyVolume(data, len, vol);
                }
                int remaining = len;
                int offset = 0;
                // Splits each block into pieces of at most getMaxBufferSize bytes. For example,
                // with a limit of 8192 and len 20000, it sends 8192, 8192 and then 3616.
                while (remaining > 0) {
                    int n = Math.min(maxBuf, remaining);
                    callback.audioAvailable(data, offset, n);
                    remaining -= n;
                    offset += n;
                }
            }

            @Override
            public void onError(String msg, Throwable t) {
                Log.e(TAG, "ms error: " + msg, t);
                failed[0] = true;
            }
        });

        // Any onError call marks the whole request as failed, even if some audio was already
        // delivered.
        if (failed[0]) {
            callback.error();
        } else {
            callback.done();
        }
    }

    /** 按 locale 选音色：完全匹配优先，退化到 language 匹配。 */
    private Voice matchByLocale(String lang, String country, String variant) {
        // Returns the first voice whose language and country both match, and otherwise the first
        // voice whose language matches. For example, a zh-TW request with voices [zh-CN, zh-TW]
        // picks zh-TW. A zh request with no country picks zh-CN. A request with no recognizable
        // language returns null.
        if (store == null) return null;
        Locale req = makeLocale(lang, country, variant);
        String reqLang = iso3(req::getISO3Language);
        String reqCountry = iso3(req::getISO3Country);
        if (reqLang.isEmpty()) return null;

        Voice langOnly = null;
        for (Voice v : store.listVoices()) {
            Locale vl = parseLocale(v.locale);
            if (vl == null) continue;
            String vl3 = iso3(vl::getISO3Language);
            if (!reqLang.equals(vl3)) continue;
            // Keeps the earliest language match as the fallback while the loop goes on looking for
            // a country match.
            if (langOnly == null) langOnly = v;
            // 国家也匹配 → 完美
            String vc3 = iso3(vl::getISO3Country);
            if (!reqCountry.isEmpty() && reqCountry.equals(vc3)) return v;
        }
        return langOnly;
    }

    /** 把音色的 locale 字符串解析成 {@link Locale}。格式：zh-CN / zh_CN / en / en-US / zh-Hans-CN 等。 */
    private static Locale parseLocale(String raw) {
        if (TextUtils.isEmpty(raw)) return null;
        // Underscores become hyphens because forLanguageTag splits only on hyphens, so zh_CN is
        // read as zh-CN.
        String s = raw.replace('_', '-');
        try {
            Locale l = Locale.forLanguageTag(s);
            // An empty language means the tag was not understood, so the split fallback below is
            // tried.
            if (l != null && !l.getLanguage().isEmpty()) return l;
        } catch (Exception ignored) {}
        // forLanguageTag 对不严格合法的 BCP47 可能抛，退而求其次按 split 构造
        String[] parts = s.split("-");
        try {
            // The fallback uses only the first two parts as language and country and ignores
            // anything after them.
            if (parts.length >= 2) return new Locale(parts[0], parts[1]);
            if (parts.length == 1) return new Locale(parts[0]);
        } catch (Exception ignored) {}
        return null;
    }

    /** null-safe 构造 Locale：Locale 构造器不接受 null。 */
    private static Locale makeLocale(String lang, String country, String variant) {
        return new Locale(
                lang == null ? "" : lang,
                country == null ? "" : country,
                variant == null ? "" : variant
        );
    }

    /** 拿 ISO-3 字段（不抛异常，不认识返回空串）。 */
    private static String iso3(StringSupplier s) {
        // getISO3Language and getISO3Country throw MissingResourceException for codes that have no
        // ISO-3 form. Any such exception becomes "", which the callers treat as no match.
        try { String v = s.get(); return v == null ? "" : v; }
        catch (Exception e) { return ""; }
    }
    /**
     * A small local functional interface that allows the l::getISO3Language method references.
     */
    private interface StringSupplier { String get(); }

    /**
     * Treats the buffer as little-endian signed 16-bit samples. The low byte is masked to
     * unsigned, and the high byte keeps its sign through byte-to-int widening. For example, bytes
     * 0x00, 0x80 are −32768, which at volume 0.5 becomes −16384 and is written back as 0x00, 0xC0.
     * An odd trailing byte is left unchanged.
     */
    private static void applyVolume(byte[] buf, int len, float vol) {
        for (int i = 0; i + 1 < len; i += 2) {
            int lo = buf[i] & 0xff;
            int hi = buf[i + 1];
            int sample = (hi << 8) | lo;
            sample = (int) (sample * vol);
            if (sample > Short.MAX_VALUE) sample = Short.MAX_VALUE;
            if (sample < Short.MIN_VALUE) sample = Short.MIN_VALUE;
            buf[i] = (byte) (sample & 0xff);
            buf[i + 1] = (byte) ((sample >> 8) & 0xff);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the synth before the base class tears down the service.
        if (currentMsSynth != null) {
            currentMsSynth.release();
            currentMsSynth = null;
        }
        super.onDestroy();
    }
}
