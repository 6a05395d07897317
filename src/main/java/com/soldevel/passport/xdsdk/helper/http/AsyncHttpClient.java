package com.soldevel.passport.xdsdk.helper.http;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * The SDK's HTTP client: loopj android-async-http 1.4.4 under the SDK's package, plus postAddHeader.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    /**
     * A post of a raw entity that also sends header as the request's Authorization header (the
     * token of the /v1 API).
     */
    public RequestHandle postAddHeader(Context context, String url, HttpEntity entity, String contentType,
                                       ResponseHandlerInterface responseHandler, String header) {
        Header[] headers = new Header[]{new BasicHeader("Authorization", header)};
        return post(context, url, headers, entity, contentType, responseHandler);
    }
}
