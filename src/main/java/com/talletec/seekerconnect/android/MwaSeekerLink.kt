package com.talletec.seekerconnect.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationIntentCreator
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario
import com.talletec.seekerconnect.SeekerConnectConfig
import com.talletec.seekerconnect.SeekerConnectException
import com.talletec.seekerconnect.SeekerLink
import com.talletec.seekerconnect.SeekerWallet
import com.talletec.seekerconnect.WalletAvailability
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import java.util.concurrent.Executor

/**
 * MWA-backed [SeekerLink].
 *
 * [transact] opens a Mobile Wallet Adapter local association scenario, launches its association intent
 * through a launcher registered on the host's activity result registry, waits for the wallet to connect
 * back, and runs the block against an [MwaSeekerWallet].
 */
public class MwaSeekerLink(
    context: Context,
    private val newScenario: () -> LocalAssociationScenario,
) : SeekerLink<ComponentActivity> {

    public constructor(context: Context) : this(
        context,
        { LocalAssociationScenario(90_000) },
    )

    private val packageManager = context.applicationContext.packageManager

    override fun walletAvailability(config: SeekerConnectConfig): WalletAvailability =
        when {
            // A package counts only if it also handles the generic association URI, so the
            // certified check is stricter than the fallback below.
            walletFor(config.firstConnectWalletBaseUri) != null -> WalletAvailability.CERTIFIED
            mwaWallets().isNotEmpty() -> WalletAvailability.OTHER
            else -> WalletAvailability.NONE
        }

    override suspend fun <T> transact(
        host: ComponentActivity,
        config: SeekerConnectConfig,
        walletUriBase: String?,
        block: suspend (SeekerWallet) -> T,
    ): T {
        // Runs before the scenario exists, so a NO_WALLET_FOUND from here leaves nothing to close.
        val (endpointPrefix, walletPackage) = target(config, walletUriBase)
        val scenario = newScenario()
        // A `null` package leaves the choice of wallet to Android; otherwise only the resolved
        // wallet receives the intent.
        val associationIntent = LocalAssociationIntentCreator.createAssociationIntent(
            endpointPrefix,
            scenario.port,
            scenario.session,
        ).apply { `package` = walletPackage }

        // Shared between this function, the result callback and cleanup.
        var launcher: ActivityResultLauncher<Intent>? = null
        var awaitingResult = false
        var ended = false

        // Closes the scenario (bounded by [CLOSE_TIMEOUT_MS]), then on main marks the transaction ended
        // and unregisters the launcher unless a result is still pending.
        suspend fun cleanup() {
            // A close that overruns is dropped silently so unregistering still happens.
            withTimeoutOrNull(CLOSE_TIMEOUT_MS) { scenario.close().await() }
            // The launcher is `null` when start() or registration threw.
            val l = launcher ?: return // registration never happened; nothing to unregister
            onMain {
                // Both flags are read and written only on main, so cleanup and the result callback
                // see a consistent order without locks.
                ended = true
                // A result is still pending: the result callback unregisters once it sees `ended`.
                if (!awaitingResult) l.unregister()
            }
        }

        return try {
            // Yields the future that completes once the wallet connects back.
            val established = scenario.start()
            // Uncancellable: a cancel must not abort the register and leave the listener untracked.
            val registered = withContext(NonCancellable) {
                onMain {
                    // UUID key so concurrent connects can't collide.
                    host.activityResultRegistry.register(
                        "seeker-connect-${UUID.randomUUID()}",
                        ActivityResultContracts.StartActivityForResult(),
                    ) { _ ->
                        awaitingResult = false
                        // The wallet returned before the session was established, so it won't connect
                        // back; close the scenario now.
                        if (!established.isDone) scenario.close()
                        // The transaction already ended: release the registration, posted to main.
                        if (ended) mainHandler.post { launcher?.unregister() }
                    }
                }
            }
            // Stored before launch, so cleanup and the callback can reach it even if launch fails.
            launcher = registered
            onMain {
                try {
                    registered.launch(associationIntent)
                } catch (e: ActivityNotFoundException) {
                    throw SeekerConnectException(
                        SeekerConnectException.Code.NO_WALLET_FOUND,
                        "No wallet handles the association intent",
                        e,
                    )
                }
                // Set only after launch returns; if launch throws, it stays false and cleanup
                // unregisters directly.
                awaitingResult = true
            }
            // The wait starts after launch, so the timeout covers the user choosing and opening a
            // wallet; a `null` result means it expired.
            val completed = withTimeoutOrNull(config.associationTimeoutMs) { established.await() }
                ?: throw SeekerConnectException(
                    SeekerConnectException.Code.ASSOCIATION_FAILED,
                    "No wallet completed association within ${config.associationTimeoutMs} ms",
                )
            // Read only after association completed, when the session properties are settled.
            val protocolVersion = scenario.session.sessionProperties.protocolVersion
            block(MwaSeekerWallet(completed, protocolVersion, config))
        } finally {
            // NonCancellable so cleanup also runs to completion when the transaction was cancelled.
            withContext(NonCancellable) { cleanup() }
        }
    }

    /**
     * The association endpoint prefix and wallet package to target, from the first base URI that
     * resolves to an installed MWA wallet.
     */
    private fun target(config: SeekerConnectConfig, walletUriBase: String?): Pair<Uri?, String?> {
        // The caller's base URI is tried before the configured one, `null`s are skipped, and the
        // first that resolves wins.
        for (baseUri in listOfNotNull(walletUriBase, config.firstConnectWalletBaseUri)) {
            val wallet = walletFor(baseUri) ?: continue
            return Uri.parse(baseUri) to wallet
        }
        // Reached only when no base URI resolves; this fails only if no MWA wallet is installed at
        // all.
        if (mwaWallets().isEmpty()) {
            throw SeekerConnectException(
                SeekerConnectException.Code.NO_WALLET_FOUND,
                "No Mobile Wallet Adapter wallet is installed",
            )
        }
        // No base URI resolves: use the default association URI and no package, leaving the choice of
        // wallet to Android.
        return null to null
    }

    /** [baseUri]'s package, if it is MWA-capable and installed, else `null`. */
    private fun walletFor(baseUri: String): String? =
        packageManager.resolveActivity(
            viewIntent(associationUri(Uri.parse(baseUri))),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName
            ?.takeIf { it in mwaWallets() }

    /** Packages that handle the generic MWA association URI. */
    private fun mwaWallets(): Set<String> =
        packageManager.queryIntentActivities(
            viewIntent(associationUri(null)),
            PackageManager.MATCH_DEFAULT_ONLY,
        ).mapTo(mutableSetOf()) { it.activityInfo.packageName }

    /**
     * walletFor and mwaWallets build the same intent shape, so their results can be compared.
     */
    private fun viewIntent(uri: Uri): Intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * The MWA local association URI under [endpointPrefix], or under the default `solana-wallet`
     * scheme when there is none.
     */
    private fun associationUri(endpointPrefix: Uri?): Uri {
        // Query and fragment are dropped so the association path appends cleanly to the base URI's
        // path.
        val base = endpointPrefix?.buildUpon()?.clearQuery()?.fragment(null)
            ?: Uri.Builder().scheme("solana-wallet")
        return base.appendEncodedPath("v1/associate/local").build()
    }

    private companion object {
        /** Upper bound on closing the scenario during cleanup. */
        const val CLOSE_TIMEOUT_MS = 5_000L

        /**
         * Shared by mainDispatcher and the result callback's deferred unregister.
         */
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Run [action] on the main thread and return its result, suspending rather than blocking; called
         * inline when already on main.
         */
        suspend fun <R> onMain(action: () -> R): R =
            if (Looper.myLooper() == Looper.getMainLooper()) action() else withContext(mainDispatcher) { action() }

        /** Dispatches onto the main looper through [mainHandler]. */
        val mainDispatcher: CoroutineDispatcher = Executor { mainHandler.post(it) }.asCoroutineDispatcher()
    }
}
