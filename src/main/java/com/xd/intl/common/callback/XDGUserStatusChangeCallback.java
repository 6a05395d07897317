package com.xd.intl.common.callback;

public interface XDGUserStatusChangeCallback {
    /** 8193: the user logged out */
    void userStatusChange(int status, String message);
}
