package com.quadatra.voice.lib.interfaces;

/**
 * Stand-in for the voice library's playback callback (outside code that no registry serves),
 * called by VoiceFileService on the main thread.
 */
public interface PlayCallback {

    void onStart();

    void onFinish();

    void onError(int errorCode, String errorInfo);

    void onVolume(int mode, float volume);
}
