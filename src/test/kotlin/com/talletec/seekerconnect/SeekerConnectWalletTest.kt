package com.talletec.seekerconnect

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import app.valdevik.core.Base58
import app.valdevik.core.SiwsLoginChallenge
import com.talletec.seekerconnect.android.MwaSeekerLink
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.wallet.StandInWallet

/** SeekerConnect through MwaSeekerLink against the stand-in wallet. */
@RunWith(RobolectricTestRunner::class)
class SeekerConnectWalletTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val config = SeekerConnectConfig(DappIdentity("Test dApp", "https://api.production.example"))
    private val cache = MemoryAuthorizationCache()
    /**
     * Lazy, so the wallet is registered and the activity built only when a test first uses it.
     * availabilityFollowsRegisteredWallets never does, so it starts with no wallet registered.
     */
    private val activity by lazy {
        StandInWallet.register(context)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }
    private val address = Base58.encode(StandInWallet.publicKey)

    private fun connector() = SeekerConnect(config, MwaSeekerLink(context), cache)

    /** Runs [call] while the stand-in wallet takes the activity's association intents. */
    private fun <T> withWallet(call: suspend (ComponentActivity) -> T): T = runBlocking {
        // runBlocking runs both coroutines on one thread. delay(5) suspends the loop so the call
        // can progress, pump hands the wallet the activity's intents, and idle() runs queued
        // main-looper work. Without the loop the call would never complete.
        val result = async { call(activity) }
        while (!result.isCompleted) {
            StandInWallet.pump(activity)
            shadowOf(Looper.getMainLooper()).idle()
            delay(5)
        }
        result.await()
    }

    private fun verifies(signature: ByteArray, message: ByteArray): Boolean = Signature.getInstance("Ed25519").run {
        val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + StandInWallet.publicKey
        initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki)))
        update(message)
        verify(signature)
    }

    @After
    fun agree() {
        // StandInWallet is a shared object, so a decline set by one test would otherwise leak into
        // the next.
        StandInWallet.decline = false
    }

    @Test
    fun connectRestoreDisconnect() {
        val connected = withWallet { connector().connect(it) }
        assertEquals(listOf(address), connected.accounts.map { it.address })
        assertEquals(DEFAULT_FIRST_CONNECT_WALLET_BASE_URI, connected.walletUriBase)
        assertTrue(connected.capabilities.supportsSignAndSendTransactions)

        val restarted = connector()
        // The new connector restores the same authorization from the shared cache.
        assertEquals(connected, runBlocking { restarted.restore() })
        runBlocking { restarted.disconnect() }
        assertNull(restarted.authorization.value)
        // After disconnect, even a fresh connector finds nothing to restore, so the cache was
        // cleared.
        assertNull(runBlocking { connector().restore() })
    }

    @Test
    fun signInSignatureVerifiesOverSiwsText() {
        val challenge = SiwsLoginChallenge(
            "5f0c7a52-3f0e-4f57-9f0e-2b1d7c3a9e11", "api.production.example", address, SiwsLoginChallenge.STATEMENT,
            "https://api.production.example", "1", "solana:mainnet", "0123456789abcdef0123456789abcdef",
            "2025-01-01T12:00:00Z", "2025-01-01T12:05:00Z", "2025-01-01T12:00:00Z",
        )
        // The payload copies each challenge field, so the text the wallet signs must equal
        // challenge.message().
        val payload = SeekerSignInPayload(
            challenge.domain, challenge.address, challenge.statement, challenge.uri, challenge.version, challenge.chainId,
            challenge.nonce, challenge.issuedAt, challenge.expirationTime, challenge.notBefore, challenge.id,
        )
        val result = withWallet { connector().signIn(it, payload) }
        assertEquals(address, result.address)
        assertEquals(challenge.message(), String(result.signedMessage))
        assertTrue(verifies(result.signature, result.signedMessage))
    }

    @Test
    fun signMessagesTransactionsAndSendThem() {
        val seekerConnect = connector()
        val message = "hello".toByteArray()
        val signature = withWallet { seekerConnect.signMessages(it, listOf(address), listOf(message)) }.single()
        assertTrue(verifies(signature, message))

        // One empty signature slot, then the message the wallet signs as fee payer.
        val transactionMessage = byteArrayOf(1, 0, 0, 1) + StandInWallet.publicKey + ByteArray(33)
        val transaction = byteArrayOf(1) + ByteArray(64) + transactionMessage
        val signed = withWallet { seekerConnect.signTransactions(it, listOf(transaction)) }.single()
        // Offset 65 skips the one count byte and the 64-byte signature slot. The message comes
        // back unchanged, and the slot now holds its signature.
        assertArrayEquals(transactionMessage, signed.copyOfRange(65, signed.size))
        assertTrue(verifies(signed.copyOfRange(1, 65), transactionMessage))
        val sent = withWallet {
            seekerConnect.signAndSendTransactions(it, listOf(transaction), SeekerSignAndSendOptions(commitment = "confirmed"))
        }
        // Ed25519 signatures are deterministic, so sending returns the same signature that
        // signTransactions produced.
        assertArrayEquals(signed.copyOfRange(1, 65), sent.single())
    }

    @Test
    fun declinedRequestKeepsTokenDeclinedAuthorizeForgetsIt() {
        val seekerConnect = connector()
        withWallet { seekerConnect.connect(it) }

        assertEquals(SeekerConnectException.Code.REQUEST_DECLINED, failure {
            // decline is set inside the transaction, after authorization succeeded, so only the
            // sign request is refused and the cached token survives.
            seekerConnect.transact(it) { wallet, _ ->
                StandInWallet.decline = true
                wallet.signTransactions(listOf(ByteArray(1)))
            }
        })
        assertEquals(seekerConnect.authorization.value, runBlocking { cache.get() })

        // decline is still true, so this time authorization itself is refused. That clears both
        // the cache and the in-memory authorization.
        assertEquals(SeekerConnectException.Code.AUTHORIZATION_DECLINED, failure { seekerConnect.signMessages(it, listOf(address), listOf(ByteArray(1))) })
        assertNull(runBlocking { cache.get() })
        assertNull(seekerConnect.authorization.value)
    }

    /**
     * error("no failure") throws IllegalStateException, which is not caught, so a call that
     * succeeds fails the test.
     */
    private fun failure(call: suspend (ComponentActivity) -> Unit): SeekerConnectException.Code =
        try {
            withWallet(call)
            error("no failure")
        } catch (e: SeekerConnectException) {
            e.code
        }

    @Test
    fun availabilityFollowsRegisteredWallets() {
        val link = MwaSeekerLink(context)
        assertEquals(WalletAvailability.NONE, link.walletAvailability(config))
        // An uncertified wallet counts as OTHER; registering a certified one raises it to
        // CERTIFIED.
        StandInWallet.register(context, certified = false)
        assertEquals(WalletAvailability.OTHER, link.walletAvailability(config))
        StandInWallet.register(context)
        assertEquals(WalletAvailability.CERTIFIED, link.walletAvailability(config))
    }
}
