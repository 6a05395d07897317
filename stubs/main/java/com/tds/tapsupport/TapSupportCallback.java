package com.tds.tapsupport;

/**
 * Stand-in for TapSDK's customer-support callback (TapSDK is not served).
 */
public interface TapSupportCallback {
    void onGetUnreadStatusError(Throwable throwable);

    void onUnreadStatusChanged(boolean hasUnread);
}
