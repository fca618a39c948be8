// Stand-in for the Speech SDK's SpeechSynthesisCancellationDetails: why a result was canceled.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisCancellationDetails {
    private final String errorDetails;

    private SpeechSynthesisCancellationDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    /**
     * Unlike the SDK, no reason or error code is kept.
     */
    public static SpeechSynthesisCancellationDetails fromResult(SpeechSynthesisResult result) {
        return new SpeechSynthesisCancellationDetails(result.errorDetails);
    }

    public String getErrorDetails() {
        return errorDetails;
    }
}
