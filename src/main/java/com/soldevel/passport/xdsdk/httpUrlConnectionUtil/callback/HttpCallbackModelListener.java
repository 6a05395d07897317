package com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback;

/**
 * The answer of a request as a JSON object (org.json.JSONObject), or its error.
 */
public interface HttpCallbackModelListener {
    void onFinish(Object response);

    void onError(Exception e);
}
