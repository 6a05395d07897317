/*
 * Result callback. In XDGAccount, exactly one of result and error is non-null.
 */
package com.xd.intl.common.callback;

import com.xd.intl.common.base.XDGError;

public interface Callback<T> {
    void onCallback(T result, XDGError error);
}
