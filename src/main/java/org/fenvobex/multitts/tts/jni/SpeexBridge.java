package org.fenvobex.multitts.tts.jni;

/**
 * No method takes a handle, so callers cannot pick one resampler or denoiser over another through
 * these calls.
 */
public class SpeexBridge {

    // common interface
    /**
     * 初始化
     */
    public static native String init();

    /**
     * 退出释放资源
     */
    public static native void release();


    // licence interface
    /**
     * 获取授权码
     *
     * @param type 授权码类型
     * @return 授权码
     */
    public static native String getLicense(int type);

    /**
     * 发音人代码转 ID
     *
     * @param personCode 发音人代码
     * @return 发音人 ID
     */
    public static native int code2id(String personCode);


    // resample
    /**
     * 重采样初始化
     *
     * @param in_freq  输入 PCM 采样率
     * @param out_freq 输出 PCM 采样率
     * @param quality  音质
     */
    public native static void resampleInit(int in_freq, int out_freq, int quality);

    /**
     * 重采样处理
     *
     * @param audio_data PCM 数据
     * @return 重采样后的 PCM 数据
     */
    public native static byte[] resampleProcess(byte[] audio_data);

    /**
     * 重采样释放资源
     */
    public native static void resampleDestroy();


    // noise reduction
    /**
     * 降噪初始化
     *
     * @param sampling_rate 采样率
     * @param num_frame     帧大小
     */
    public native static void denoiseInit(int sampling_rate, int num_frame);

    /*
     * 降噪设置参数
     *
     * @param type 参数类型
     * @param request 请求类型
     * @param value 参数值
     */
    public native static void denoiseSetParam(int type, int request, int value);

    /**
     * 降噪处理
     *
     * @param audio_data PCM 数据
     * @return 处理后的 PCM 数据
     */
    public native static byte[] denoiseProcess(byte[] audio_data);

    /**
     * 降噪释放资源
     */
    public native static void denoiseDestroy();


    static {
        // Runs once, when the class is first initialized; if speexdsp cannot be loaded,
        // UnsatisfiedLinkError is thrown there and no native method here can be called.
        System.loadLibrary("speexdsp");
    }
}
