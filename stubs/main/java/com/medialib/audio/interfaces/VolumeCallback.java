package com.medialib.audio.interfaces;

/**
 * Stand-in for the voice library's volume callback (com.medialib, outside code that no registry
 * serves): the level, 0 to 100, of a room member on the mic, for each member the client pulls.
 */
public interface VolumeCallback {

    void onVolumeLevel(String userId, int volume);
}
