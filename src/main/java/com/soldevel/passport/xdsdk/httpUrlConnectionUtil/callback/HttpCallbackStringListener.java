package com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback;

/**
 * The answer of a request as text, or its error.
 */
public interface HttpCallbackStringListener {
    void onFinish(String response);

    void onError(Exception e);
}
