// Stand-in for the Speech SDK's ResultReason: only the reasons a synthesis ends with.
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    SynthesizingAudioCompleted,
    Canceled
}
