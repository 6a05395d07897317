package com.lib.commonlib.dispatch;

/**
 * Stand-in for the voice library's message callback (com.lib.commonlib, outside code that no
 * registry serves). QuadaTraLib calls it on the main thread: onStatus for init (1 not init,
 * 3 init done, 5 the microphone cannot be opened), onSend for each message sent with its command
 * code, onMessage for each reply or room event with its code.
 */
public interface MessageCallback {

    void onError(int errorCode, Object object);

    void onMessage(int msgType, Object t);

    void onSend(boolean isSuccess, int iCmd, Object t);

    void onStatus(int status, Object aStatusInfo);
}
