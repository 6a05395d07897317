package com.tds.tapsupport;

/**
 * Stand-in for TapSDK's customer-support settings (TapSDK is not served).
 */
public class TapSupportConfig {
    final String serverUrl;
    final String clientId;
    final TapSupportCallback callback;

    public TapSupportConfig(String serverUrl, String clientId, TapSupportCallback callback) {
        this.serverUrl = serverUrl;
        this.clientId = clientId;
        this.callback = callback;
    }
}
