/*
 * Runs wallet sessions: the current authorization lives in a state flow backed by a cache, and
 * each wallet interaction goes through the link with presenter hooks. Inside a session, establish
 * authorizes or reauthorizes before any signing block runs. Each of connect, signIn and transact
 * reads the generation counter before interacting and passes it to establish, which refuses to
 * store a result if disconnect bumped the counter in the meantime. interact turns a
 * presenter-requested cancellation into a CANCELLED exception and reports other failures to the
 * presenter.
 */
package com.talletec.seekerconnect

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SeekerConnect<in H>(
    private val config: SeekerConnectConfig,
    private val link: SeekerLink<H>,
    private val authorizationCache: AuthorizationCache = MemoryAuthorizationCache(),
    private val presenter: SeekerConnectPresenter = SeekerConnectPresenter.None,
) {
    /**
     * Stays null until restore or establish fills it; forget resets it to null.
     */
    private val state = MutableStateFlow<StoredAuthorization?>(null)
    /**
     * Only connect takes this lock, so concurrent connects cannot both open a wallet; signIn and
     * transact do not take it.
     */
    private val connectLock = Mutex()

    // Bumped on disconnect so that interactions started earlier can tell they were superseded.
    @Volatile
    private var generation = 0

    val authorization: StateFlow<StoredAuthorization?> = state.asStateFlow()

    fun walletAvailability(): WalletAvailability = link.walletAvailability(config)

    suspend fun restore(): StoredAuthorization? {
        // Prefers the in-memory value and reads the cache only when state is null, copying a hit
        // into state; a cache miss returns null and leaves state unchanged.
        return state.value ?: authorizationCache.get()?.also { state.value = it }
    }

    suspend fun connect(host: H): StoredAuthorization {
        return connectLock.withLock {
            // An existing authorization returns from withLock at once, so no wallet interaction is
            // opened.
            restore()?.let { return@withLock it }

            val sessionGeneration = generation
            // No wallet URI base is passed because restore found nothing cached to take one from.
            interact(host, walletUriBase = null) { wallet ->
                establish(
                    wallet = wallet,
                    cached = null,
                    signInPayload = null,
                    generation = sessionGeneration,
                ).first
            }
        }
    }

    suspend fun disconnect() {
        // Bumping before forget means any establish that captured the old value throws a
        // disconnect error instead of storing its result again.
        generation += 1
        forget()
    }

    suspend fun signIn(
        host: H,
        payload: SeekerSignInPayload = SeekerSignInPayload(),
    ): SeekerSignInResult {
        val cached = restore()
        val sessionGeneration = generation
        // The cached URI base, when present, lets the link reach the wallet that issued the cached
        // token.
        val (_, authorization) = interact(host, cached?.walletUriBase) { wallet ->
            establish(
                wallet = wallet,
                cached = cached,
                signInPayload = payload,
                generation = sessionGeneration,
            )
        }

        return authorization.signInResult
            ?: throw SeekerConnectException(
                code = SeekerConnectException.Code.WALLET_ERROR,
                message = "The wallet returned no sign-in result",
            )
    }

    suspend fun <T> transact(
        host: H,
        block: suspend (wallet: SeekerWallet, authorization: StoredAuthorization) -> T,
    ): T {
        val cached = restore()
        val sessionGeneration = generation
        return interact(host, cached?.walletUriBase) { wallet ->
            val authorization = establish(
                wallet = wallet,
                cached = cached,
                signInPayload = null,
                generation = sessionGeneration,
            ).first
            // The block runs in the same wallet session, after the new authorization is already
            // stored.
            block(wallet, authorization)
        }
    }

    suspend fun signMessages(
        host: H,
        addresses: List<String>,
        payloads: List<ByteArray>,
    ): List<ByteArray> = transact(host) { wallet, _ -> wallet.signMessages(addresses, payloads) }

    suspend fun signTransactions(
        host: H,
        payloads: List<ByteArray>,
    ): List<ByteArray> = transact(host) { wallet, _ -> wallet.signTransactions(payloads) }

    suspend fun signAndSendTransactions(
        host: H,
        payloads: List<ByteArray>,
        options: SeekerSignAndSendOptions? = null,
    ): List<ByteArray> = transact(host) { wallet, _ ->
        wallet.signAndSendTransactions(payloads, options)
    }

    private suspend fun establish(
        wallet: SeekerWallet,
        cached: StoredAuthorization?,
        signInPayload: SeekerSignInPayload?,
        generation: Int,
    ): Pair<StoredAuthorization, SeekerAuthorization> {
        val authorization = try {
            wallet.authorize(
                chain = config.chain,
                authToken = cached?.authToken,
                signInPayload = signInPayload,
            )
        } catch (error: SeekerConnectException) {
            // A declined reauthorization means the cached token is no longer usable.
            if (cached != null &&
                signInPayload == null &&
                error.code == SeekerConnectException.Code.AUTHORIZATION_DECLINED &&
                generation == this.generation
            ) {
                // The cache is cleared only on a declined plain reauthorization, not a sign-in,
                // and only if no disconnect intervened, since disconnect already cleared it.
                forget()
            }
            throw error
        }

        val storedAuthorization = StoredAuthorization(
            accounts = authorization.accounts,
            authToken = authorization.authToken,
            walletUriBase = authorization.walletUriBase ?: cached?.walletUriBase,
            chain = config.chain,
            capabilities = cached?.capabilities ?: wallet.getCapabilities(),
        )

        // Checked after the suspending authorize and getCapabilities calls, so a disconnect during
        // either still prevents storing.
        if (generation != this.generation) {
            throw disconnected(null)
        }

        // The cache is written before the state flow, so a collector that sees the new value can
        // already restore it from the cache.
        authorizationCache.set(storedAuthorization)
        state.value = storedAuthorization
        return storedAuthorization to authorization
    }

    private suspend fun <T> interact(
        host: H,
        walletUriBase: String?,
        block: suspend (SeekerWallet) -> T,
    ): T {
        val sessionGeneration = generation
        val cancelledByUser = CompletableDeferred<Unit>()
        return try {
            coroutineScope {
                val session = coroutineContext.job
                // complete returns true only the first time, so repeated presenter cancels cancel
                // the session once.
                val settle = presenter.interactionStarted {
                    if (cancelledByUser.complete(Unit)) session.cancel()
                }
                try {
                    link.transact(host, config, walletUriBase, block)
                } finally {
                    // settle runs in finally, so the presenter learns the interaction ended on
                    // success, failure or cancellation.
                    settle()
                }
            }
        } catch (error: SeekerConnectException) {
            // After a disconnect the error is rewrapped and the presenter is not told of the
            // failure.
            if (sessionGeneration != generation) throw disconnected(error)
            presenter.interactionFailed(error)
            throw error
        } catch (error: CancellationException) {
            // If the user cancelled, the session job is cancelled and the CancellationException
            // escapes coroutineScope; while the caller is still active, it becomes a CANCELLED
            // SeekerConnectException. If the caller itself was cancelled, it is rethrown
            // unchanged.
            if (cancelledByUser.isCompleted && coroutineContext.isActive) {
                throw SeekerConnectException(
                    code = SeekerConnectException.Code.CANCELLED,
                    message = "The wallet interaction was cancelled",
                    cause = error,
                )
            }
            throw error
        }
    }

    private suspend fun forget() {
        authorizationCache.clear()
        state.value = null
    }

    private fun disconnected(cause: Throwable?): SeekerConnectException =
        SeekerConnectException(
            code = SeekerConnectException.Code.CANCELLED,
            message = "Disconnected while the wallet interaction was in flight",
            cause = cause,
        )
}
