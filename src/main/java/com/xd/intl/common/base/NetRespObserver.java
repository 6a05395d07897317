package com.xd.intl.common.base;

import com.xd.intl.common.callback.OnNetReqResultListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Hands a request's answer to its listener; any error becomes an XDGError (-1 when it is not one).
 */
public class NetRespObserver<T> implements Observer<T> {
    private final OnNetReqResultListener<T> listener;

    public NetRespObserver(OnNetReqResultListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        listener.onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        XDGError error = e instanceof XDGError ? (XDGError) e : new XDGError(-1, String.valueOf(e.getMessage()));
        listener.onFailure(error.getCode(), error);
    }

    @Override
    public void onComplete() {
    }
}
