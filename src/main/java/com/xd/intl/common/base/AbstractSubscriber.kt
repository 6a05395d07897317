package com.xd.intl.common.base

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * An Observer that hands each value, or the error, to one block.
 */
class AbstractSubscriber<T : Any>(private val block: (T?, Throwable?) -> Unit) : Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) = block(t, null)

    override fun onError(e: Throwable) = block(null, e)

    override fun onComplete() {}
}
