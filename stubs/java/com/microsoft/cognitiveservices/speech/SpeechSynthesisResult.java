// Stand-in for the Speech SDK's SpeechSynthesisResult: the reason, the audio and, when canceled,
// the error details.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisResult implements AutoCloseable {
    private final ResultReason reason;
    private final byte[] audio;
    final String errorDetails;

    SpeechSynthesisResult(ResultReason reason, byte[] audio, String errorDetails) {
        this.reason = reason;
        this.audio = audio;
        this.errorDetails = errorDetails;
    }

    public ResultReason getReason() {
        return reason;
    }

    public byte[] getAudioData() {
        return audio;
    }

    @Override
    public void close() {
    }
}
