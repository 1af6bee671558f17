/*
 * Counts how many distinct token mints held by a Solana address pass SgtVerifier.memberNumber,
 * using two kinds of JSON-RPC call. check lists the owner's token accounts and keeps each mint
 * with a positive balance. It then fetches those mints' raw account data in batches. rpc posts
 * every request to the mainnet endpoint and returns its "result" object, and any bad response
 * surfaces as an exception rather than a zero count.
 */
package app.valdevik.identity

import android.util.Base64
import app.valdevik.core.Base58
import app.valdevik.core.SgtVerifier
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SgtLookup {
    suspend fun check(address: String): SgtResult = withContext(Dispatchers.IO) {
        // The address must decode to exactly 32 bytes, or require throws before any network call.
        require(Base58.decode(address)?.size == 32)
        val params = JSONArray().put(address)
            .put(JSONObject().put("programId", SgtVerifier.TOKEN_PROGRAM))
            .put(JSONObject().put("encoding", "jsonParsed").put("commitment", "finalized"))
        val accounts = rpc("getTokenAccountsByOwner", params).getJSONArray("value")
        // A linked set merges duplicate mints from several accounts and keeps discovery order for
        // batching.
        val mints = linkedSetOf<String>()
        for (i in 0 until accounts.length()) {
            val account = accounts.getJSONObject(i).getJSONObject("account")
            if (account.getString("owner") != SgtVerifier.TOKEN_PROGRAM) continue
            val info = account.getJSONObject("data").getJSONObject("parsed").getJSONObject("info")
            // The balance is compared as a BigInteger, so raw amounts beyond the Long range still
            // parse.
            if (info.getString("owner") == address &&
                info.getJSONObject("tokenAmount").getString("amount").toBigInteger() > BigInteger.ZERO
            ) {
                val mint = info.getString("mint")
                require(Base58.decode(mint)?.size == 32)
                mints += mint
            }
        }
        // One bad discovery query cannot unbound the fan-out: 500 mints max.
        require(mints.size <= 500)
        var count = 0
        // At most 500 mints in chunks of 100 means at most five requests; 230 mints give batches
        // of 100, 100 and 30.
        for (batch in mints.toList().chunked(100)) {
            val mintParams = JSONArray().put(JSONArray(batch))
                .put(JSONObject().put("encoding", "base64").put("commitment", "finalized"))
            val values = rpc("getMultipleAccounts", mintParams).getJSONArray("value")
            // Malformed or schema-drifted RPC responses are errors, never non-holdings.
            require(values.length() == batch.size)
            for (i in batch.indices) {
                // A null entry is a missing mint account, skipped rather than treated as an error.
                val item = values.optJSONObject(i) ?: continue
                if (item.getString("owner") != SgtVerifier.TOKEN_PROGRAM) continue
                // With base64 encoding, element 0 of the data array holds the encoded bytes.
                val data = item.getJSONArray("data").getString(0)
                if (SgtVerifier.memberNumber(Base64.decode(data, Base64.DEFAULT)) != null) count++
            }
        }
        SgtResult(address, count, System.currentTimeMillis())
    }

    @Throws(IOException::class, JSONException::class)
    private fun rpc(method: String, params: JSONArray): JSONObject {
        // Only the two methods check needs are allowed through.
        require(method in setOf("getTokenAccountsByOwner", "getMultipleAccounts"))
        val connection = URL("https://api.mainnet-beta.solana.com").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // With redirects off, a 3xx reply fails the status check below.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params).toString().toByteArray()) }
            // Every failure carries only a generic message.
            if (connection.responseCode != 200) throw IllegalStateException("Check failed.")
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A malicious endpoint must not have an unbounded response buffered. Cap at 2 MiB.
                    if (output.size() + read > 2_097_152) throw IllegalStateException("Check failed.")
                    output.write(buffer, 0, read)
                }
            }
            val json = JSONObject(output.toString("UTF-8"))
            // A reply carrying an error, or an id other than the 1 sent, is rejected.
            if (json.has("error") || json.getInt("id") != 1) throw IllegalStateException("Check failed.")
            return json.getJSONObject("result")
        } finally {
            // Runs on success and on every exception.
            connection.disconnect()
        }
    }
}
