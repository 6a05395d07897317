package com.soldevel.passport.xdsdk.helper.http;

import android.content.Context;

/**
 * loopj android-async-http 1.4.4's cookie store under the SDK's package.
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {
    public PersistentCookieStore(Context context) {
        super(context);
    }
}
