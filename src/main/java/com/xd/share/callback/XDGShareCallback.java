/*
 * Outcome of one share: posted, cancelled by the user, or failed with a message.
 */
package com.xd.share.callback;

public interface XDGShareCallback {
    void shareSuccess();

    void shareCancel();

    void shareFailed(String message);
}
