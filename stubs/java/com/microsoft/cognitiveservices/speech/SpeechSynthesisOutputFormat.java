// Stand-in for the Speech SDK's SpeechSynthesisOutputFormat: only the format MsSynth asks for.
package com.microsoft.cognitiveservices.speech;

public enum SpeechSynthesisOutputFormat {
    Raw24Khz16BitMonoPcm
}
