/*
 * Adapts a Mobile Wallet Adapter client to the SeekerWallet interface. Each method forwards its
 * arguments to the matching client call, suspends on the returned future and maps the wallet's
 * reply into Seeker types. The app identity sent on authorize comes from config, and the protocol
 * version given at construction decides whether a sign-in payload is passed on. A private
 * companion turns raw public keys into Base58 address text and sign-in payloads into JSON, for
 * authorize only.
 */
package com.talletec.seekerconnect.android

import android.net.Uri
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import com.solana.mobilewalletadapter.common.protocol.SessionProperties
import com.talletec.seekerconnect.SeekerAccount
import com.talletec.seekerconnect.SeekerAuthorization
import com.talletec.seekerconnect.SeekerConnectConfig
import com.talletec.seekerconnect.SeekerSignAndSendOptions
import com.talletec.seekerconnect.SeekerSignInPayload
import com.talletec.seekerconnect.SeekerSignInResult
import com.talletec.seekerconnect.SeekerWallet
import com.talletec.seekerconnect.SeekerWalletCapabilities
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * [SeekerWallet] over an associated MWA client. Every call awaits the client's future, so every
 * failure reaches the caller as a [com.talletec.seekerconnect.SeekerConnectException].
 */
public class MwaSeekerWallet(
    private val client: MobileWalletAdapterClient,
    private val protocolVersion: SessionProperties.ProtocolVersion,
    private val config: SeekerConnectConfig,
) : SeekerWallet {
    override suspend fun authorize(
        chain: String?,
        authToken: String?,
        signInPayload: SeekerSignInPayload?,
    ): SeekerAuthorization {
        // Identity fields are read on each call, and the icon is optional: it stays null when the
        // config has none.
        val identity = config.identity
        val result = client.authorize(
            Uri.parse(identity.uri),
            identity.icon?.let(Uri::parse),
            identity.name,
            chain,
            authToken,
            // Sign-in came with protocol V1: a legacy wallet is not asked, and returns no result.
            signInPayload?.takeIf { protocolVersion == SessionProperties.ProtocolVersion.V1 }?.toJson(),
        ).await()
        // Each account keeps its raw public key bytes and label, with its Base58 address derived
        // from those same bytes; a sign-in result, when the wallet returns one, is built the same
        // way.
        return SeekerAuthorization(
            accounts = result.accounts.map { SeekerAccount(base58(it.publicKey), it.publicKey, it.label) },
            authToken = result.authToken,
            walletUriBase = result.walletUriBase,
            signInResult = result.signInResult?.let {
                SeekerSignInResult(base58(it.publicKey), it.publicKey, it.signedMessage, it.signature)
            },
        )
    }

    /**
     * Forwards the token unchanged and returns once the wallet's future completes, with no result
     * to map.
     */
    override suspend fun deauthorize(authToken: String) {
        client.deauthorize(authToken).await()
    }

    /**
     * Copies the wallet's reported limits and features field for field into the library's own
     * type.
     */
    override suspend fun getCapabilities(): SeekerWalletCapabilities = client.getCapabilities().await().let {
        SeekerWalletCapabilities(
            maxMessagesPerRequest = it.maxMessagesPerRequest,
            maxTransactionsPerRequest = it.maxTransactionsPerRequest,
            supportedTransactionVersions = it.supportedTransactionVersions,
            features = it.features,
            supportsSignAndSendTransactions = it.supportsSignAndSendTransactions,
        )
    }

    override suspend fun signTransactions(payloads: List<ByteArray>): List<ByteArray> =
        client.signTransactions(payloads).await()

    /**
     * When options is null every optional argument goes to the client as null.
     */
    override suspend fun signAndSendTransactions(
        payloads: List<ByteArray>,
        options: SeekerSignAndSendOptions?,
    ): List<ByteArray> = client.signAndSendTransactions(
        payloads,
        options?.minContextSlot,
        options?.commitment,
        options?.skipPreflight,
        options?.maxRetries,
        options?.waitForCommitmentToSendNextTransaction,
    ).await()

    /**
     * The client takes payloads first and addresses second, the reverse of this method's parameter
     * order.
     */
    override suspend fun signMessages(addresses: List<String?>, payloads: List<ByteArray>): List<ByteArray> =
        client.signMessagesDetached(payloads, addresses).await()

    private companion object {
        const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

        /** Solana addresses are the Base58 text of the public key; each leading zero byte is a '1'. */
        fun base58(bytes: ByteArray): String {
            val digits = StringBuilder()
            // The bytes are read as one unsigned big-endian number and divided by 58 over and
            // over; each remainder picks a character, least significant first, which is why the
            // builder is reversed at the end.
            var n = BigInteger(1, bytes)
            while (n.signum() > 0) {
                val (quotient, remainder) = n.divideAndRemainder(BigInteger.valueOf(58))
                digits.append(ALPHABET[remainder.toInt()])
                n = quotient
            }
            // Leading zero bytes add nothing to the number, so they are appended as '1's here and
            // land at the front after the reverse; for bytes 0, 0, 1 the loop yields "2" and the
            // result is "112".
            repeat(bytes.takeWhile { it == 0.toByte() }.size) { digits.append('1') }
            return digits.reverse().toString()
        }

        /** The sign-in fields under their SIWS names; absent ones are left out. */
        fun SeekerSignInPayload.toJson(): JSONObject = JSONObject()
            .putOpt("domain", domain)
            .putOpt("address", address)
            .putOpt("statement", statement)
            .putOpt("uri", uri)
            .putOpt("version", version)
            .putOpt("chainId", chainId)
            .putOpt("nonce", nonce)
            .putOpt("issuedAt", issuedAt)
            .putOpt("expirationTime", expirationTime)
            .putOpt("notBefore", notBefore)
            .putOpt("requestId", requestId)
            .putOpt("resources", resources?.let { JSONArray(it) })
    }
}
