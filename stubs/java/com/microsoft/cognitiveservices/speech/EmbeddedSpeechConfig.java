// Stand-in for the Speech SDK's EmbeddedSpeechConfig: holds the model folder, the voice and its
// licence text as given (no licence is checked or made) and the output format.
package com.microsoft.cognitiveservices.speech;

public final class EmbeddedSpeechConfig implements AutoCloseable {
    final String path;
    String voiceName;
    String license;
    SpeechSynthesisOutputFormat format;

    private EmbeddedSpeechConfig(String path) {
        this.path = path;
    }

    public static EmbeddedSpeechConfig fromPath(String path) {
        return new EmbeddedSpeechConfig(path);
    }

    public void setSpeechSynthesisVoice(String name, String key) {
        voiceName = name;
        license = key;
    }

    public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
        this.format = format;
    }

    @Override
    public void close() {
    }
}
