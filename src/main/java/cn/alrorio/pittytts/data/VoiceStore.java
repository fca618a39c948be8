/*
 * Keeps a list of voices as one JSON array string in private SharedPreferences, next to the code
 * of the active voice, the speed, pitch and volume floats, and a parameter-mode int. Each list
 * change reads the whole list, edits it in memory and writes it all back through saveVoices. The
 * list and active-voice methods are synchronized on the instance, so those read-modify-write steps
 * do not interleave within one store. The active code is resolved against the list on every
 * activeVoice call, so a code with no matching entry yields null.
 */
package cn.alrorio.pittytts.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 轻量存储：
 *  - 多音色持久化：用 SharedPreferences 保存一个 JSON 数组
 *  - 当前激活音色 code：K_ACTIVE
 *  - 客户端参数 speed/pitch/volume：K_SPEED / K_PITCH / K_VOLUME
 */
public class VoiceStore {

    private static final String PREFS = "pitty_tts_prefs";
    private static final String K_ACTIVE = "active_voice_code";
    private static final String K_VOICES = "voices_json";
    private static final String K_SPEED = "param_speed";
    private static final String K_PITCH = "param_pitch";
    private static final String K_PARAM_MODE = "param_mode";
    private static final String K_VOLUME = "param_volume";

    /**
     * 参数来源：
     *  LOCAL  —— 用调节页里存的固定值
     *  REQUEST —— 取调用方传入的 speech rate / pitch
     *  BOTH   —— 取两者的几何平均（sqrt(a*b)）
     */
    public static final int PARAM_MODE_LOCAL   = 0;
    public static final int PARAM_MODE_REQUEST = 1;
    public static final int PARAM_MODE_BOTH    = 2;

    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    public VoiceStore(Context ctx) {
        // Uses the application context so the store never holds on to a shorter-lived context.
        this.sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized List<Voice> listVoices() {
        String json = sp.getString(K_VOICES, null);
        // A missing or empty value gives a fresh mutable list, so upsert can append to it
        // directly.
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        Type t = new TypeToken<List<Voice>>() {}.getType();
        // Gson returns null for the JSON literal null, and that case is also turned into an empty
        // list.
        List<Voice> list = gson.fromJson(json, t);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Merges by code: an incoming voice replaces the stored entry with the same code in place, and
     * is appended otherwise. For example, stored [a, b] plus incoming [b', c] gives [a, b', c].
     * Two incoming voices with the same code leave only the later one, because the earlier one is
     * already in the list when the later one is matched.
     */
    public synchronized void upsert(List<Voice> incoming) {
        List<Voice> all = listVoices();
        for (Voice v : incoming) {
            int idx = -1;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).code.equals(v.code)) { idx = i; break; }
            }
            if (idx >= 0) all.set(idx, v);
            else all.add(v);
        }
        saveVoices(all);
    }

    public synchronized void delete(String code) {
        List<Voice> all = listVoices();
        // Removes every entry with this code, not just the first one.
        all.removeIf(v -> v.code.equals(code));
        saveVoices(all);
        String active = sp.getString(K_ACTIVE, null);
        // Drops the active selection only when it pointed at the deleted code, so activeVoice
        // cannot resolve to a removed voice.
        if (code.equals(active)) {
            sp.edit().remove(K_ACTIVE).apply();
        }
    }

    public synchronized Voice activeVoice() {
        String active = sp.getString(K_ACTIVE, null);
        if (active == null) return null;
        for (Voice v : listVoices()) {
            if (v.code.equals(active)) return v;
        }
        return null;
    }

    public synchronized void setActiveCode(String code) {
        sp.edit().putString(K_ACTIVE, code).apply();
    }

    /** 清空全部存储：音色、激活选择以及 speed/pitch/volume/模式参数。 */
    public synchronized void clearAll() {
        // clear() also wipes the speed, pitch and volume values and the mode, so their getters
        // fall back to their defaults afterwards.
        sp.edit().clear().apply();
    }

    /**
     * Each parameter defaults to 1.0 until it has been set.
     */
    public float getSpeed() { return sp.getFloat(K_SPEED, 1.0f); }
    public float getPitch() { return sp.getFloat(K_PITCH, 1.0f); }
    public float getVolume() { return sp.getFloat(K_VOLUME, 1.0f); }
    public void setSpeed(float v) { sp.edit().putFloat(K_SPEED, v).apply(); }
    public void setPitch(float v) { sp.edit().putFloat(K_PITCH, v).apply(); }
    public void setVolume(float v) { sp.edit().putFloat(K_VOLUME, v).apply(); }

    public int getParamMode() { return sp.getInt(K_PARAM_MODE, PARAM_MODE_LOCAL); }
    public void setParamMode(int mode) { sp.edit().putInt(K_PARAM_MODE, mode).apply(); }

    // ------- internal -------

    private void saveVoices(List<Voice> all) {
        // A null list is written as an empty JSON array, which listVoices reads back as an empty
        // list.
        sp.edit().putString(K_VOICES, gson.toJson(all == null ? Collections.emptyList() : all)).apply();
    }
}
