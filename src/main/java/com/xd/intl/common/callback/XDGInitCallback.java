/*
 * Init outcome. XDGSDK passes an empty message when the agreement check gave no error.
 */
package com.xd.intl.common.callback;

public interface XDGInitCallback {
    void initCallback(boolean success, String message);
}
