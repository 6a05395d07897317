package com.soldevel.passport.xdsdk.helper.http;

/**
 * loopj android-async-http 1.4.4's binary response handler under the SDK's package.
 */
public class BinaryHttpResponseHandler extends com.loopj.android.http.BinaryHttpResponseHandler {
    public BinaryHttpResponseHandler(String[] allowedContentTypes) {
        super(allowedContentTypes);
    }
}
