// Stand-in for the production API at https://api.production.example (a server outside the app),
// served by HttpsStubs and keeping its state in memory. Sign-in and account deletion go through one-use
// SIWS challenges: the signed text must be the challenge's message() and the Ed25519 signature the
// address's own. Sessions carry 43-character tokens; a refresh rotates them, and a refresh token used
// twice ends its session (SESSION_REPLAYED). SGT holdings come from SolanaRpcServer's token accounts
// and mints; stubs/data/production-sgt.json switches the query off or sets its rate limit.
package stubs.servers

import app.valdevik.core.Base58
import app.valdevik.core.SiwsLoginChallenge
import java.io.File
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ProductionServer {
    /** Lifetime of an access token; a test can shorten it so the app has to refresh. */
    @Volatile var accessTtlMs = 600_000L
    /** While set, every request fails with 503, as when the service is down. */
    @Volatile var down = false
    /** Sessions listed per page; more are told by hasMore. */
    private const val PAGE = 2

    private class Fail(val status: Int, val code: String) : Exception(code)
    private class Issued(val challenge: SiwsLoginChallenge, val deletion: Boolean)
    private class Account(val id: String, val address: String, val createdAt: Long)
    private class Session(val id: String, val account: Account, val createdAt: Long, val endsAt: Long) {
        var access = ""; var refresh = ""; var expiresAt = 0L
    }

    private val random = SecureRandom()
    private val challenges = HashMap<String, Issued>()
    private val accounts = HashMap<String, Account>()
    private val sessions = ArrayList<Session>()
    // Refresh tokens already rotated away, with the session they belonged to.
    private val spent = HashMap<String, Session>()
    // Deletion receipts by challenge id: the proof's signature and the time of deletion.
    private val receipts = HashMap<String, Pair<String, Long>>()
    private val queries = HashMap<String, MutableList<Long>>()

    @Synchronized
    fun reset() {
        challenges.clear(); accounts.clear(); sessions.clear(); spent.clear(); receipts.clear(); queries.clear()
        accessTtlMs = 600_000L; down = false
    }

    @Synchronized
    fun answer(method: String, path: String, authorization: String?, raw: String): Pair<Int, JSONObject> = try {
        if (down) fail(503, "SERVICE_UNAVAILABLE")
        200 to route("$method $path", authorization, if (raw.isBlank()) JSONObject() else JSONObject(raw), System.currentTimeMillis())
    } catch (failure: Fail) {
        failure.status to JSONObject().put("code", failure.code)
    } catch (_: Exception) {
        400 to JSONObject().put("code", "BAD_REQUEST")
    }

    private fun fail(status: Int, code: String): Nothing = throw Fail(status, code)

    private fun route(call: String, authorization: String?, body: JSONObject, now: Long): JSONObject {
        when (call) {
            "GET /v1/catalog" -> return JSONObject().put("campaigns", JSONArray()).put("checkedAt", now)
            "POST /v1/auth/challenges" -> return issue(body.getString("address"), false, now)
            "POST /v1/auth/sessions" -> {
                val challenge = verify(body, false, now) ?: fail(401, "SIGNATURE_INVALID")
                val account = accounts.getOrPut(challenge.address) { Account(UUID.randomUUID().toString(), challenge.address, now) }
                return rotate(Session(UUID.randomUUID().toString(), account, now, now + 30 * 86_400_000L).also { sessions += it }, now)
            }
            "POST /v1/auth/refresh" -> {
                val token = body.getString("refreshToken")
                spent[token]?.let { sessions.remove(it); fail(401, "SESSION_REPLAYED") }
                val session = sessions.find { it.refresh == token && it.endsAt > now } ?: fail(401, "SESSION_INVALID")
                spent[token] = session
                return rotate(session, now)
            }
            "POST /v1/account/deletion" -> return delete(body, now)
        }
        val session = sessions.find { authorization == "Bearer ${it.access}" && it.expiresAt > now } ?: fail(401, "SESSION_INVALID")
        val account = session.account
        val mine = sessions.filter { it.account == account }
        return when (call) {
            "GET /v1/me" -> JSONObject().put("id", account.id).put("address", account.address)
            "GET /v1/sessions" -> {
                // The current session first, then the others from the newest.
                val listed = mine.sortedWith(compareBy<Session> { it != session }.thenByDescending { it.createdAt }).take(PAGE)
                JSONObject().put("hasMore", mine.size > PAGE).put("sessions", JSONArray(listed.map {
                    JSONObject().put("id", it.id).put("current", it == session).put("createdAt", it.createdAt).put("expiresAt", it.endsAt)
                }))
            }
            "POST /v1/sessions/revoke-others" -> JSONObject().put("revoked", mine.size - 1).also { sessions.removeAll { it.account == account && it != session } }
            "POST /v1/auth/logout" -> JSONObject().put("revoked", sessions.remove(session))
            "GET /v1/account/export" -> JSONObject().put("exportedAt", now)
                .put("account", JSONObject().put("id", account.id).put("address", account.address).put("createdAt", account.createdAt))
                .put("sessions", JSONArray(mine.map { JSONObject().put("id", it.id).put("createdAt", it.createdAt).put("expiresAt", it.endsAt) }))
            "GET /v1/sgt/holdings" -> holdings(account.address, now)
            "POST /v1/account/deletion/challenges" -> {
                if (body.getString("address") != account.address) fail(403, "ADDRESS_MISMATCH")
                issue(account.address, true, now)
            }
            else -> fail(404, "NOT_FOUND")
        }
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun rotate(session: Session, now: Long): JSONObject {
        session.access = token(); session.refresh = token(); session.expiresAt = now + accessTtlMs
        return JSONObject().put("accessToken", session.access).put("refreshToken", session.refresh)
            .put("expiresAt", session.expiresAt).put("refreshExpiresAt", session.endsAt)
    }

    private fun issue(address: String, deletion: Boolean, now: Long): JSONObject {
        if (Base58.decode(address)?.size != 32) fail(400, "INVALID_ADDRESS")
        val at = Instant.ofEpochMilli(now).truncatedTo(ChronoUnit.SECONDS)
        val nonce = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val statement = if (deletion) SiwsLoginChallenge.DELETE_STATEMENT else SiwsLoginChallenge.STATEMENT
        val c = SiwsLoginChallenge(UUID.randomUUID().toString(), "api.production.example", address, statement, "https://api.production.example",
            "1", "solana:mainnet", nonce, at.toString(), at.plusSeconds(300).toString(), at.toString())
        challenges[c.id] = Issued(c, deletion)
        return JSONObject().put("id", c.id).put("domain", c.domain).put("address", c.address).put("statement", c.statement).put("uri", c.uri)
            .put("version", c.version).put("chainId", c.chainId).put("nonce", c.nonce).put("issuedAt", c.issuedAt)
            .put("expirationTime", c.expirationTime).put("notBefore", c.notBefore)
    }

    /** Takes the challenge (one use, whatever the outcome); null unless the text and signature hold. */
    private fun verify(body: JSONObject, deletion: Boolean, now: Long): SiwsLoginChallenge? {
        val issued = challenges.remove(body.getString("challengeId")) ?: return null
        val c = issued.challenge
        val message = Base64.getDecoder().decode(body.getString("signedMessage"))
        val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + Base58.decode(c.address)!!
        val signed = runCatching {
            Signature.getInstance("Ed25519", "SunEC").run {
                initVerify(KeyFactory.getInstance("Ed25519", "SunEC").generatePublic(X509EncodedKeySpec(spki)))
                update(message)
                verify(Base64.getDecoder().decode(body.getString("signature")))
            }
        }.getOrDefault(false)
        val valid = issued.deletion == deletion && body.getString("address") == c.address &&
            Instant.parse(c.expirationTime).toEpochMilli() > now && message.contentEquals(c.message().toByteArray()) && signed
        return c.takeIf { valid }
    }

    private fun delete(proof: JSONObject, now: Long): JSONObject {
        val id = proof.getString("challengeId")
        // The same proof sent again, after its answer was lost, gets the same receipt.
        receipts[id]?.takeIf { it.first == proof.getString("signature") }?.let { return JSONObject().put("id", id).put("deletedAt", it.second) }
        if (proof.optString("confirmation") != "DELETE_ACCOUNT" || proof.optString("messageFormat") != "siws") fail(400, "DELETION_SCOPE_UNSUPPORTED")
        val challenge = verify(proof, true, now) ?: fail(400, "DELETION_PROOF_INVALID")
        val account = accounts.remove(challenge.address) ?: fail(400, "DELETION_PROOF_INVALID")
        sessions.removeAll { it.account == account }
        challenges.values.removeAll { it.challenge.address == account.address }
        receipts[id] = proof.getString("signature") to now
        return JSONObject().put("id", id).put("deletedAt", now)
    }

    private fun holdings(address: String, now: Long): JSONObject {
        val rules = JSONObject(File(System.getProperty("stubs.data", "stubs/data"), "production-sgt.json").readText())
        if (!rules.getBoolean("queryEnabled")) fail(403, "SGT_QUERY_DISABLED")
        val recent = queries.getOrPut(address) { mutableListOf() }.apply { removeAll { it <= now - 60_000L } }
        if (recent.size >= rules.getInt("queriesPerMinute")) fail(429, "RATE_LIMITED")
        recent += now
        val (slot, members) = SolanaRpcServer.sgtMembers(address)
        return JSONObject().put("status", if (members.isEmpty()) "NOT_HOLDING" else "HOLDING")
            .put("tokens", JSONArray(members.map { JSONObject().put("mint", it.first).put("memberNumber", it.second) }))
            .put("checkedAt", Instant.ofEpochMilli(now).toString()).put("observedSlot", slot).put("chain", "solana:mainnet")
            .put("commitment", "finalized").put("rewardEligibility", "UNVERIFIED").put("deviceStatus", "UNVERIFIED")
    }
}
