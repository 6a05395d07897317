package com.soldevel.passport.xdsdk.helper.http;

/**
 * loopj android-async-http 1.4.4's request parameters under the SDK's package.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
