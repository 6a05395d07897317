package com.soldevel.passport.xdsdk.helper.http;

/**
 * loopj android-async-http 1.4.4's JSON response handler under the SDK's package.
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
