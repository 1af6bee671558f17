// Stand-in for Solana RPC at https://api.mainnet-beta.solana.com (a server outside the app), served by
// HttpsStubs: JSON-RPC 2.0 getTokenAccountsByOwner (jsonParsed) and getMultipleAccounts (base64) over
// the token accounts and mints of stubs/data/solana-accounts.json. Each mint's account data is built
// as Token-2022 lays it out: the 82-byte base mint padded to 165 bytes, the account type (1, mint),
// then extensions as u16 type, u16 length and value: 18 (metadata pointer: authority, group) and 23
// (group member: mint, group, u64 member number, little-endian).
package stubs.servers

import app.valdevik.core.Base58
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object SolanaRpcServer {
    private const val TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
    private const val SGT_GROUP = "GT22s89nU4iWFkNXj1Bw6uYhJJWDRPpShHt4Bk8f99Te"

    private class RpcError(val code: Int, message: String) : Exception(message)

    private fun chain() = JSONObject(File(System.getProperty("stubs.data", "stubs/data"), "solana-accounts.json").readText())
    private fun JSONArray.rows() = List(length()) { getJSONObject(it) }

    fun answer(raw: String): JSONObject {
        val reply = JSONObject().put("jsonrpc", "2.0")
        return try {
            val request = runCatching { JSONObject(raw) }.getOrElse { throw RpcError(-32700, "Parse error") }
            reply.put("id", request.opt("id"))
            reply.put("result", call(request.getString("method"), request.getJSONArray("params")))
        } catch (error: RpcError) {
            reply.put("error", JSONObject().put("code", error.code).put("message", error.message))
        } catch (_: Exception) {
            reply.put("error", JSONObject().put("code", -32602).put("message", "Invalid params"))
        }
    }

    private fun call(method: String, params: JSONArray): JSONObject {
        val data = chain()
        val value = when (method) {
            "getTokenAccountsByOwner" -> {
                val owner = params.getString(0)
                val program = params.getJSONObject(1).getString("programId")
                // Only a programId filter with jsonParsed encoding is served: a mint filter or any
                // other encoding ends in -32602 Invalid params, though Solana RPC accepts both,
                // and commitment or other config fields are ignored.
                require(params.getJSONObject(2).getString("encoding") == "jsonParsed")
                JSONArray(data.getJSONArray("tokenAccounts").rows().filter { it.getString("owner") == owner && program == TOKEN_2022 }.map(::tokenAccount))
            }
            "getMultipleAccounts" -> {
                val keys = params.getJSONArray(0)
                // Only base64 is accepted here, while Solana RPC also encodes as base58,
                // base64+zstd or jsonParsed; another encoding or more than 100 keys gives -32602
                // Invalid params.
                require(keys.length() <= 100 && params.getJSONObject(1).getString("encoding") == "base64")
                val mints = data.getJSONArray("mints").rows().associateBy { it.getString("address") }
                JSONArray(List(keys.length()) { mints[keys.getString(it)]?.let(::mintAccount) ?: JSONObject.NULL })
            }
            else -> throw RpcError(-32601, "Method not found")
        }
        // The slot is the fixed number in the data file, so unlike on Solana it does not advance
        // between calls.
        return JSONObject().put("context", JSONObject().put("slot", data.getLong("slot"))).put("value", value)
    }

    /** The slot and the (mint, member number) of each SGT the owner holds, as the production server reports them. */
    fun sgtMembers(owner: String): Pair<Long, List<Pair<String, String>>> {
        val data = chain()
        val mints = data.getJSONArray("mints").rows().filter { it.getString("group") == SGT_GROUP }.associateBy { it.getString("address") }
        val held = data.getJSONArray("tokenAccounts").rows().filter { it.getString("owner") == owner && it.getString("amount").toBigInteger() > BigInteger.ZERO }
            .mapNotNull { mints[it.getString("mint")] }.distinct()
        return data.getLong("slot") to held.map { it.getString("address") to it.getString("memberNumber") }
    }

    private fun tokenAccount(row: JSONObject): JSONObject {
        val amount = JSONObject().put("amount", row.getString("amount")).put("decimals", 0).put("uiAmountString", row.getString("amount"))
        val info = JSONObject().put("mint", row.getString("mint")).put("owner", row.getString("owner")).put("state", "initialized").put("isNative", false).put("tokenAmount", amount)
        val parsed = JSONObject().put("program", "spl-token-2022").put("space", 170).put("parsed", JSONObject().put("type", "account").put("info", info))
        return JSONObject().put("pubkey", row.getString("pubkey"))
            .put("account", JSONObject().put("owner", TOKEN_2022).put("lamports", 2_074_080).put("executable", false).put("rentEpoch", 0).put("space", 170).put("data", parsed))
    }

    private fun mintAccount(mint: JSONObject): JSONObject {
        val bytes = mintData(mint)
        return JSONObject().put("owner", TOKEN_2022).put("lamports", 4_000_000).put("executable", false).put("rentEpoch", 0).put("space", bytes.size)
            .put("data", JSONArray().put(Base64.getEncoder().encodeToString(bytes)).put("base64"))
    }

    private fun mintData(mint: JSONObject): ByteArray {
        val out = ByteArrayOutputStream()
        // Base mint: no authorities, supply 1 (bytes 36..43), decimals 0, initialized (byte 45).
        out.write(ByteArray(166).also { it[36] = 1; it[45] = 1; it[165] = 1 })
        val group = Base58.decode(mint.getString("group"))!!
        val member = BigInteger(mint.getString("memberNumber")).toLong()
        fun entry(type: Int, value: ByteArray) = out.write(byteArrayOf(type.toByte(), 0, value.size.toByte(), 0) + value)
        entry(18, ByteArray(32) + group)
        entry(23, Base58.decode(mint.getString("address"))!! + group + ByteArray(8) { (member ushr (8 * it)).toByte() })
        return out.toByteArray()
    }
}
