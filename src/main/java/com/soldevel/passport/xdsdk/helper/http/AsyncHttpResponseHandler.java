package com.soldevel.passport.xdsdk.helper.http;

/**
 * loopj android-async-http 1.4.4's response handler under the SDK's package.
 */
public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
