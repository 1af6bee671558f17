/*
 * Bridges Mobile Wallet Adapter futures into coroutines and gives every wallet failure a
 * SeekerConnectException code. await registers a completion callback, reads the finished future
 * and resumes the coroutine with its value or a translated failure. toSeekerConnectException picks
 * that code from the failure's type, or from the remote error code.
 */
package com.talletec.seekerconnect.android

import com.solana.mobilewalletadapter.clientlib.protocol.JsonRpc20Client
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario
import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture
import com.talletec.seekerconnect.SeekerConnectException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Awaits an MWA [NotifyOnCompleteFuture], translating failures into [SeekerConnectException].
 *
 * Cancelling the coroutine cancels the underlying MWA future too.
 */
internal suspend fun <T> NotifyOnCompleteFuture<T>.await(): T =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel(true) }
        // The callback fires only once the future is finished, so future.get() returns or throws
        // at once instead of blocking.
        notifyOnComplete(object : NotifyOnCompleteFuture.OnCompleteCallback<NotifyOnCompleteFuture<T>> {
            override fun onComplete(future: NotifyOnCompleteFuture<T>) {
                val outcome = try {
                    Result.success(future.get())
                } catch (failure: ExecutionException) {
                    // The cause is unwrapped so a remote JSON-RPC error or a failed association is
                    // classified by its own type; the wrapper itself is used only when it has no
                    // cause.
                    Result.failure((failure.cause ?: failure).toSeekerConnectException())
                } catch (failure: CancellationException) {
                    // A future cancelled through invokeOnCancellation ends up here; a cancellable
                    // continuation ignores a resume that arrives after it was cancelled.
                    Result.failure(failure.toSeekerConnectException())
                }
                continuation.resumeWith(outcome)
            }
        })
    }

/**
 * Branch order matters: an exception that is already a SeekerConnectException passes through
 * unchanged. Remote code -1 maps to AUTHORIZATION_DECLINED, -3 and -4 map to REQUEST_DECLINED, and
 * any other code, for example -2, becomes WALLET_ERROR with the message "The wallet reported error
 * -2: ...".
 */
internal fun Throwable.toSeekerConnectException(): SeekerConnectException = when {
    this is SeekerConnectException -> this
    this is JsonRpc20Client.JsonRpc20RemoteException -> when (code) {
        -1 -> SeekerConnectException(
            SeekerConnectException.Code.AUTHORIZATION_DECLINED,
            "The wallet declined authorization",
            this,
        )
        -4,
        -3 -> SeekerConnectException(
            SeekerConnectException.Code.REQUEST_DECLINED,
            "The wallet declined the request",
            this,
        )
        else -> SeekerConnectException(
            SeekerConnectException.Code.WALLET_ERROR,
            "The wallet reported error $code: $message",
            this,
        )
    }
    this is LocalAssociationScenario.ConnectionFailedException -> SeekerConnectException(
        SeekerConnectException.Code.ASSOCIATION_FAILED,
        "No wallet completed association",
        this,
    )
    // I/O errors, timeouts and cancellations all map to one SESSION_CLOSED code.
    this is IOException || this is TimeoutException || this is CancellationException -> SeekerConnectException(
        SeekerConnectException.Code.SESSION_CLOSED,
        "The wallet session ended",
        this,
    )
    else -> SeekerConnectException(
        SeekerConnectException.Code.WALLET_ERROR,
        "The wallet request failed: $message",
        this,
    )
}
