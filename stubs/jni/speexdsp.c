/*
 * Stand-in for the native library "speexdsp" that org.fenvobex.multitts.tts.jni.SpeexBridge loads;
 * the original can't be had. Only SpeexBridge's natives, handing the work to Debian's speexdsp:
 * one resampler and one preprocessor (denoise on), 16-bit little-endian mono PCM in byte arrays.
 * getLicense is a licence look-up and always refuses (null); code2id has no mapping it can know
 * and answers -1, unknown, for every person code.
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex_preprocess.h>
#include <speex/speex_resampler.h>

#define BRIDGE(ret, name) JNIEXPORT ret JNICALL Java_org_fenvobex_multitts_tts_jni_SpeexBridge_##name

static SpeexResamplerState *resampler;
static spx_uint32_t resample_in, resample_out;
static SpeexPreprocessState *denoiser;
static int frame_size;

static spx_int16_t *read_pcm(JNIEnv *env, jbyteArray data, jsize *samples) {
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    spx_int16_t *pcm = malloc((len / 2 + 1) * sizeof(spx_int16_t));
    for (jsize i = 0; i < len / 2; i++)
        pcm[i] = (spx_int16_t) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    *samples = len / 2;
    return pcm;
}

static jbyteArray write_pcm(JNIEnv *env, const spx_int16_t *pcm, jsize samples) {
    jbyteArray out = (*env)->NewByteArray(env, samples * 2);
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < samples; i++) {
        bytes[2 * i] = (jbyte) (pcm[i] & 0xff);
        bytes[2 * i + 1] = (jbyte) (pcm[i] >> 8);
    }
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
    return out;
}

static jbyteArray not_ready(JNIEnv *env, const char *what) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), what);
    return NULL;
}

BRIDGE(jstring, init)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "speexdsp: resampler, preprocessor (denoise)");
}

BRIDGE(void, resampleDestroy)(JNIEnv *env, jclass cls) {
    if (resampler) speex_resampler_destroy(resampler);
    resampler = NULL;
}

BRIDGE(void, denoiseDestroy)(JNIEnv *env, jclass cls) {
    if (denoiser) speex_preprocess_state_destroy(denoiser);
    denoiser = NULL;
}

BRIDGE(void, release)(JNIEnv *env, jclass cls) {
    Java_org_fenvobex_multitts_tts_jni_SpeexBridge_resampleDestroy(env, cls);
    Java_org_fenvobex_multitts_tts_jni_SpeexBridge_denoiseDestroy(env, cls);
}

BRIDGE(jstring, getLicense)(JNIEnv *env, jclass cls, jint type) {
    return NULL;
}

BRIDGE(jint, code2id)(JNIEnv *env, jclass cls, jstring person_code) {
    return -1;
}

BRIDGE(void, resampleInit)(JNIEnv *env, jclass cls, jint in_freq, jint out_freq, jint quality) {
    int err;
    Java_org_fenvobex_multitts_tts_jni_SpeexBridge_resampleDestroy(env, cls);
    resampler = speex_resampler_init(1, in_freq, out_freq, quality, &err);
    resample_in = in_freq;
    resample_out = out_freq;
}

BRIDGE(jbyteArray, resampleProcess)(JNIEnv *env, jclass cls, jbyteArray audio_data) {
    if (!resampler) return not_ready(env, "resampleInit first");
    jsize samples;
    spx_int16_t *in = read_pcm(env, audio_data, &samples);
    spx_uint32_t in_len = samples;
    spx_uint32_t out_len = (spx_uint32_t) ((long long) samples * resample_out / resample_in) + 64;
    spx_int16_t *out = malloc(out_len * sizeof(spx_int16_t));
    speex_resampler_process_int(resampler, 0, in, &in_len, out, &out_len);
    jbyteArray result = write_pcm(env, out, out_len);
    free(in);
    free(out);
    return result;
}

BRIDGE(void, denoiseInit)(JNIEnv *env, jclass cls, jint sampling_rate, jint num_frame) {
    int on = 1;
    Java_org_fenvobex_multitts_tts_jni_SpeexBridge_denoiseDestroy(env, cls);
    denoiser = speex_preprocess_state_init(num_frame, sampling_rate);
    speex_preprocess_ctl(denoiser, SPEEX_PREPROCESS_SET_DENOISE, &on);
    frame_size = num_frame;
}

/* type 0 passes value as an integer, any other type as a float. */
BRIDGE(void, denoiseSetParam)(JNIEnv *env, jclass cls, jint type, jint request, jint value) {
    if (!denoiser) {
        not_ready(env, "denoiseInit first");
        return;
    }
    spx_int32_t as_int = value;
    float as_float = (float) value;
    speex_preprocess_ctl(denoiser, request, type == 0 ? (void *) &as_int : (void *) &as_float);
}

/* Runs each whole frame of num_frame samples; a shorter tail is returned as it came. */
BRIDGE(jbyteArray, denoiseProcess)(JNIEnv *env, jclass cls, jbyteArray audio_data) {
    if (!denoiser) return not_ready(env, "denoiseInit first");
    jsize samples;
    spx_int16_t *pcm = read_pcm(env, audio_data, &samples);
    for (jsize off = 0; off + frame_size <= samples; off += frame_size)
        speex_preprocess_run(denoiser, pcm + off);
    jbyteArray result = write_pcm(env, pcm, samples);
    free(pcm);
    return result;
}
