package com.xd.intl.common.utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process broadcast between the SDK's screens and the code that waits for them: one named
 * channel each, with one receiver (a new one replaces the old).
 */
public class SimpleLocalBroadcastManager {
    private static final Map<String, SimpleLocalBroadcastManager> MANAGERS = new ConcurrentHashMap<>();
    private volatile Receiver receiver;

    public interface Receiver {
        void onReceive(int code, Map<String, Object> data);
    }

    public static SimpleLocalBroadcastManager getBroadCastManager(String name) {
        return MANAGERS.computeIfAbsent(name, n -> new SimpleLocalBroadcastManager());
    }

    public void registerReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public void unRegisterReceiver() {
        receiver = null;
    }

    public void sendBroadcast(int code) {
        sendBroadcast(code, Collections.emptyMap());
    }

    public void sendBroadcast(int code, Map<String, Object> data) {
        Receiver r = receiver;
        if (r == null) {
            TDSLogger.w("broadcast " + code + " has no receiver");
            return;
        }
        r.onReceive(code, data);
    }
}
