// Stand-in for the wallet app on a phone (a device program).
package stubs.wallet

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import app.valdevik.core.Base58
import com.talletec.seekerconnect.DEFAULT_FIRST_CONNECT_WALLET_BASE_URI
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.NamedParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the wallet app on a phone (a device program, not to be had here). It holds one
 * Ed25519 key made from the seed in stubs/data/wallet-seed.txt and answers, with real signatures,
 * the requests of the MWA client stand-in (stubs/mwa) over the loopback connection named in an
 * association intent: authorize (with a SIWS sign-in result when asked), deauthorize,
 * get_capabilities, sign_messages, sign_transactions, sign_and_send_transactions. Wire format: see
 * LocalAssociationScenario.
 *
 * How a test (or the start) uses it, inside Robolectric:
 * ```
 * AndroidKeyStoreStandIn.install(); StandInWallet.register(context)
 * // start the wallet call (a click, or a coroutine), then until it has finished:
 * StandInWallet.pump(activity); shadowOf(Looper.getMainLooper()).idle()
 * ```
 * [pump] takes the association intents the activity launched (other launched intents, such as a
 * document picker, stay queued), serves each session on a thread, and posts the activity result
 * to the main looper when the app closes the session. Set [decline] to have the user say no.
 */
object StandInWallet {
    private const val PACKAGE = "stubs.wallet"
    private const val ASSOCIATION_PATH = "/v1/associate/local"

    /** When set, authorize answers -1 and the sign requests -3, as when the user declines. */
    @Volatile
    var decline: Boolean = false

    private val keys: KeyPair by lazy {
        val seed = File("stubs/data/wallet-seed.txt").readText().trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The JDK's generator draws the 32-byte private key from the random source, so the seed
        // becomes the key.
        KeyPairGenerator.getInstance("Ed25519", "SunEC").apply {
            initialize(NamedParameterSpec.ED25519, object : SecureRandom() {
                override fun nextBytes(bytes: ByteArray) { seed.copyInto(bytes) }
            })
        }.generateKeyPair()
    }

    /** The raw 32-byte key: the X.509 encoding ends with it. */
    val publicKey: ByteArray by lazy { keys.public.encoded.takeLast(32).toByteArray() }

    private val authTokens = ConcurrentHashMap.newKeySet<String>()

    /**
     * Makes the wallet the handler of the generic association URI and, when [certified], of the
     * Seeker base URI too (what SeekerConnect's availability check tells apart).
     */
    fun register(context: Context, certified: Boolean = true) {
        val packageManager = shadowOf(context.packageManager)
        val activity = ComponentName(PACKAGE, "$PACKAGE.WalletActivity")
        packageManager.addActivityIfNotPresent(activity)
        val bases = listOfNotNull(Uri.Builder().scheme("solana-wallet"), Uri.parse(DEFAULT_FIRST_CONNECT_WALLET_BASE_URI).buildUpon().takeIf { certified })
        for (base in bases) {
            val uri = base.appendEncodedPath(ASSOCIATION_PATH.drop(1)).build()
            // Registering again adds nothing.
            if (context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, uri), 0).any { it.activityInfo.packageName == PACKAGE }) continue
            packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme(uri.scheme)
                uri.host?.let { addDataAuthority(it, null) }
            })
        }
    }

    /** Answers the activity's pending association intents; true when it took one. Main thread only. */
    fun pump(activity: ComponentActivity): Boolean {
        val shadow = shadowOf(activity)
        var took = false
        // Started intents are stacked: the newest is on top, and others below stay in place.
        while (true) {
            val intent = shadow.peekNextStartedActivityForResult()?.intent ?: break
            val uri = intent.data
            if (intent.action != Intent.ACTION_VIEW || uri?.path?.endsWith(ASSOCIATION_PATH) != true) break
            shadow.nextStartedActivityForResult
            if (shadow.peekNextStartedActivity() === intent) shadow.nextStartedActivity
            took = true
            val port = uri.getQueryParameter("port")!!.toInt()
            val association = uri.getQueryParameter("association")!!
            thread(isDaemon = true, name = "stand-in-wallet-$port") {
                val served = runCatching { serve(port, association) }.isSuccess
                Handler(Looper.getMainLooper()).post {
                    // A session that outlives its test answers into the next one: its activity is gone.
                    if (activity.application === RuntimeEnvironment.getApplication()) {
                        shadow.receiveResult(intent, if (served) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                    }
                }
            }
        }
        return took
    }

    private class RpcError(val code: Int, message: String) : Exception(message)

    /** One session: hello, then a reply per request line until the app closes the connection. */
    private fun serve(port: Int, association: String) = Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
        val writer = socket.getOutputStream().bufferedWriter()
        fun send(message: JSONObject) {
            writer.write(message.toString())
            writer.newLine()
            writer.flush()
        }
        send(JSONObject().put("association", association).put("protocol_version", "v1"))
        socket.getInputStream().bufferedReader().forEachLine { line ->
            val request = JSONObject(line)
            val reply = JSONObject().put("jsonrpc", "2.0").put("id", request.get("id"))
            try {
                reply.put("result", answer(request.getString("method"), request.getJSONObject("params")))
            } catch (e: Exception) {
                reply.put("error", JSONObject().put("code", (e as? RpcError)?.code ?: -32602).put("message", e.message ?: "invalid params"))
            }
            send(reply)
        }
    }

    private fun answer(method: String, params: JSONObject): JSONObject = when (method) {
        "authorize" -> {
            if (decline) throw RpcError(-1, "authorization declined")
            // A token this wallet issued and has not forgotten is reused; any other gets a new one.
            val token = params.optString("auth_token").takeIf { it in authTokens } ?: UUID.randomUUID().toString().also { authTokens += it }
            JSONObject()
                .put("auth_token", token)
                .put("accounts", JSONArray().put(JSONObject().put("address", base64(publicKey)).put("label", "Stand-in wallet")))
                .put("wallet_uri_base", DEFAULT_FIRST_CONNECT_WALLET_BASE_URI)
                .putOpt("sign_in_result", params.optJSONObject("sign_in_payload")?.let { payload ->
                    val domain = URI(params.getJSONObject("identity").getString("uri")).authority
                    val message = siws(payload, domain).toByteArray()
                    JSONObject().put("address", base64(publicKey)).put("signed_message", base64(message)).put("signature", base64(sign(message)))
                })
        }
        "deauthorize" -> JSONObject().also { authTokens.remove(params.getString("auth_token")) }
        "get_capabilities" -> JSONObject()
            .put("max_transactions_per_request", 10)
            .put("max_messages_per_request", 10)
            .put("supported_transaction_versions", JSONArray().put("legacy").put(0))
            .put("features", JSONArray().put("solana:signTransactions").put("solana:signInWithSolana"))
            .put("supports_sign_and_send_transactions", true)
        "sign_messages" -> JSONObject().put("signatures", base64List(payloads(params).map(::sign)))
        "sign_transactions" -> JSONObject().put("signed_payloads", base64List(payloads(params).map(::signTransaction)))
        // Nothing is sent anywhere: the answer is each transaction's signature, its id on chain.
        "sign_and_send_transactions" -> JSONObject().put("signatures", base64List(payloads(params).map { signTransaction(it).copyOfRange(1, 65) }))
        else -> throw RpcError(-32601, "method not found")
    }

    private fun payloads(params: JSONObject): List<ByteArray> {
        if (decline) throw RpcError(-3, "request declined")
        val payloads = params.getJSONArray("payloads")
        return List(payloads.length()) { Base64.getDecoder().decode(payloads.getString(it)) }
    }

    /**
     * A Solana transaction is a count of signatures (one byte here), the signatures, then the signed
     * message; the wallet's key is the fee payer's, so its signature fills the first slot.
     */
    private fun signTransaction(transaction: ByteArray): ByteArray {
        val message = transaction.copyOfRange(1 + 64 * transaction[0], transaction.size)
        return transaction.copyOf().also { sign(message).copyInto(it, 1) }
    }

    private fun sign(message: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run { initSign(keys.private); update(message); sign() }

    /** The SIWS text in the standard field order; absent fields are left out. */
    private fun siws(payload: JSONObject, domain: String): String = buildString {
        append(payload.optString("domain", domain)).append(" wants you to sign in with your Solana account:\n")
        append(payload.optString("address", Base58.encode(publicKey)))
        if (payload.has("statement")) append("\n\n").append(payload.getString("statement"))
        val fields = listOf(
            "uri" to "URI", "version" to "Version", "chainId" to "Chain ID", "nonce" to "Nonce", "issuedAt" to "Issued At",
            "expirationTime" to "Expiration Time", "notBefore" to "Not Before", "requestId" to "Request ID",
        ).filter { payload.has(it.first) }.map { (key, label) -> "$label: ${payload.getString(key)}" } +
            (payload.optJSONArray("resources")?.let { r -> listOf("Resources:") + List(r.length()) { "- ${r.getString(it)}" } } ?: emptyList())
        if (fields.isNotEmpty()) append("\n\n").append(fields.joinToString("\n"))
    }

    private fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    private fun base64List(list: List<ByteArray>) = JSONArray(list.map { base64(it) })
}
