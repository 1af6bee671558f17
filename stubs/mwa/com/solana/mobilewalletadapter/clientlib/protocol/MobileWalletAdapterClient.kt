// Stand-in for the Mobile Wallet Adapter client library (not served by the registry).
package com.solana.mobilewalletadapter.clientlib.protocol

import android.net.Uri
import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture
import java.io.BufferedReader
import java.net.Socket
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the Mobile Wallet Adapter client library (not served by the registry): the wallet
 * requests, their parameters and results on the wire. Bytes travel as Base64 strings.
 */
class MobileWalletAdapterClient(socket: Socket, reader: BufferedReader) : JsonRpc20Client(socket, reader) {
    class AuthorizationResult(
        val authToken: String,
        val accounts: List<AuthorizedAccount>,
        val walletUriBase: String?,
        val signInResult: SignInResult?,
    )

    class AuthorizedAccount(val publicKey: ByteArray, val label: String?)

    class SignInResult(val publicKey: ByteArray, val signedMessage: ByteArray, val signature: ByteArray)

    class GetCapabilitiesResult(
        val maxTransactionsPerRequest: Int?,
        val maxMessagesPerRequest: Int?,
        val supportedTransactionVersions: List<Any>,
        val features: List<String>,
        val supportsSignAndSendTransactions: Boolean,
    )

    /**
     * This stub sends identityUri and iconUri as given. The Mobile Wallet Adapter client library's
     * authorize throws IllegalArgumentException when a non-null identityUri is not absolute and
     * hierarchical, or when a non-null iconUri is not relative.
     */
    fun authorize(
        identityUri: Uri?,
        iconUri: Uri?,
        identityName: String?,
        chain: String?,
        authToken: String?,
        signInPayload: JSONObject?,
    ): NotifyOnCompleteFuture<AuthorizationResult> = methodCall(
        "authorize",
        JSONObject()
            .put("identity", JSONObject().putOpt("uri", identityUri?.toString()).putOpt("icon", iconUri?.toString()).putOpt("name", identityName))
            .putOpt("chain", chain)
            .putOpt("auth_token", authToken)
            .putOpt("sign_in_payload", signInPayload),
    ) { r ->
        AuthorizationResult(
            r.getString("auth_token"),
            r.getJSONArray("accounts").objects().map { AuthorizedAccount(it.bytes("address"), it.optString("label").ifEmpty { null }) },
            r.optString("wallet_uri_base").ifEmpty { null },
            r.optJSONObject("sign_in_result")?.let { SignInResult(it.bytes("address"), it.bytes("signed_message"), it.bytes("signature")) },
        )
    }

    fun deauthorize(authToken: String): NotifyOnCompleteFuture<Unit> =
        methodCall("deauthorize", JSONObject().put("auth_token", authToken)) {}

    fun getCapabilities(): NotifyOnCompleteFuture<GetCapabilitiesResult> = methodCall("get_capabilities", JSONObject()) { r ->
        val versions = r.getJSONArray("supported_transaction_versions")
        val features = r.getJSONArray("features")
        GetCapabilitiesResult(
            r.intOrNull("max_transactions_per_request"),
            r.intOrNull("max_messages_per_request"),
            List(versions.length()) { versions.get(it) },
            List(features.length()) { features.getString(it) },
            r.getBoolean("supports_sign_and_send_transactions"),
        )
    }

    /** Signed transactions, in request order. */
    fun signTransactions(transactions: List<ByteArray>): NotifyOnCompleteFuture<List<ByteArray>> =
        methodCall("sign_transactions", JSONObject().put("payloads", transactions.json())) { it.byteList("signed_payloads") }

    /** The transactions' signatures, in request order, once the wallet has sent them. */
    fun signAndSendTransactions(
        transactions: List<ByteArray>,
        minContextSlot: Int?,
        commitment: String?,
        skipPreflight: Boolean?,
        maxRetries: Int?,
        waitForCommitmentToSendNextTransaction: Boolean?,
    ): NotifyOnCompleteFuture<List<ByteArray>> = methodCall(
        "sign_and_send_transactions",
        JSONObject().put("payloads", transactions.json()).put(
            "options",
            JSONObject()
                .putOpt("min_context_slot", minContextSlot)
                .putOpt("commitment", commitment)
                .putOpt("skip_preflight", skipPreflight)
                .putOpt("max_retries", maxRetries)
                .putOpt("wait_for_commitment_to_send_next_transaction", waitForCommitmentToSendNextTransaction),
        ),
    ) { it.byteList("signatures") }

    /** One detached signature per message, each by the address at the same index (null: the wallet's choice). */
    fun signMessagesDetached(messages: List<ByteArray>, addresses: List<String?>): NotifyOnCompleteFuture<List<ByteArray>> =
        methodCall("sign_messages", JSONObject().put("payloads", messages.json()).put("addresses", JSONArray(addresses))) {
            it.byteList("signatures")
        }

    private fun List<ByteArray>.json() = JSONArray(map { Base64.getEncoder().encodeToString(it) })
    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
    private fun JSONObject.bytes(key: String): ByteArray = Base64.getDecoder().decode(getString(key))
    private fun JSONObject.byteList(key: String) = getJSONArray(key).let { a -> List(a.length()) { Base64.getDecoder().decode(a.getString(it)) } }
    private fun JSONObject.intOrNull(key: String) = if (has(key)) getInt(key) else null
}
