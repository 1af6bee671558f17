// Stand-in for the Mobile Wallet Adapter client library (not served by the registry).
package com.solana.mobilewalletadapter.common.util

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/**
 * Stand-in for the Mobile Wallet Adapter client library (not served by the registry): a [Future]
 * that calls back once it completes, however it completes.
 */
interface NotifyOnCompleteFuture<T> : Future<T> {
    fun notifyOnComplete(cb: OnCompleteCallback<in NotifyOnCompleteFuture<T>>)

    fun interface OnCompleteCallback<F> {
        fun onComplete(future: F)
    }
}

/** The one implementation: a [CompletableFuture] whose completion runs the callbacks. */
class NotifyingCompletableFuture<T> : CompletableFuture<T>(), NotifyOnCompleteFuture<T> {
    override fun notifyOnComplete(cb: NotifyOnCompleteFuture.OnCompleteCallback<in NotifyOnCompleteFuture<T>>) {
        whenComplete { _, _ -> cb.onComplete(this) }
    }
}
