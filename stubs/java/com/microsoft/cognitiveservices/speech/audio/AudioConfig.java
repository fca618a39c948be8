// Stand-in for the Speech SDK's AudioConfig (the served SDK jar has no embedded synthesis engine):
// only the type, since MsSynth passes none and takes the audio back as data.
package com.microsoft.cognitiveservices.speech.audio;

public final class AudioConfig {
    private AudioConfig() {
    }
}
