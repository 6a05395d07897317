package com.quadatra.voice.lib.interfaces;

import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

/**
 * Stand-in for the voice library's recording callback (outside code that no registry serves),
 * called by VoiceFileService on the main thread; onVolume is the microphone's peak, 0 to 1.
 */
public interface RecordCallback {

    void onStart(RecordParam param);

    void onFinish(VoiceFileInfo info);

    void onError(int errorCode, String errorInfo, RecordParam param);

    void onVolume(int mode, float volume);
}
