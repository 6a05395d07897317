/*
 * Receives a request's outcome from NetRespObserver. The code passed to onFailure equals
 * error.getCode().
 */
package com.xd.intl.common.callback;

import com.xd.intl.common.base.XDGError;

public interface OnNetReqResultListener<T> {
    void onSuccess(T result);

    void onFailure(int code, XDGError error);
}
