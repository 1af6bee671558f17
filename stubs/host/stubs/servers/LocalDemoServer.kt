// Stand-in for the local demo backend at http://127.0.0.1:8787 (a program outside the app): a JDK
// HttpServer keeping its state in memory. It serves /v1/catalog from stubs/data/demo-catalog.json and
// the /v1/demo/... paths with sign-in by Ed25519 challenge, budgets, previews, intents and plans whose
// rounds are recorded as they fall due. Nothing here moves money; every answer says simulationOnly.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LocalDemoServer {
    /** Time between a plan's rounds; `-Dstubs.demo.intervalMs` or a test can shorten it for tries. */
    @Volatile var intervalMs: Long = System.getProperty("stubs.demo.intervalMs")?.toLong() ?: 900_000L
    /** How long a preview can be turned into an intent. */
    @Volatile var previewTtlMs: Long = 600_000L

    private class Fail(val status: Int, val code: String) : Exception(code)
    private class Challenge(val address: String, val message: String, val expiresAt: Long)
    private class Budget(var limit: Long = 0L, var reserved: Long = 0L, var version: Int = 0)
    private class Preview(val address: String, val amount: Long, val rounds: Int, val expiresAt: Long, var used: Boolean = false)
    private class Plan(val id: String, val address: String, val key: String, val previewId: String, val amount: Long, val rounds: Int, var status: String = "RESERVED", var startedAt: Long? = null) {
        val events = mutableListOf<JSONObject>()
    }

    private var server: HttpServer? = null
    private val random = SecureRandom()
    // Handled on the server's single dispatcher thread, so these need no lock.
    private val challenges = HashMap<String, Challenge>()
    private val tokens = HashMap<String, String>()
    private val budgets = HashMap<String, Budget>()
    private val previews = HashMap<String, Preview>()
    private val plans = LinkedHashMap<String, Plan>()

    @Synchronized
    fun start() {
        if (server != null) return
        // A server of another Robolectric sandbox in this JVM may hold the port already: it serves.
        server = runCatching { HttpServer.create(InetSocketAddress("127.0.0.1", 8787), 0) }.getOrNull()?.apply {
            createContext("/") { exchange -> exchange.use(::answer) }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (failure: Fail) {
            failure.status to JSONObject().put("code", failure.code)
        } catch (_: Exception) {
            400 to JSONObject().put("code", "BAD_REQUEST")
        }
        val bytes = body.put("simulationOnly", true).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun fail(status: Int, code: String): Nothing = throw Fail(status, code)

    private fun route(exchange: HttpExchange): JSONObject {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val now = System.currentTimeMillis()
        if (method == "GET" && path == "/v1/catalog") {
            return JSONObject(File(System.getProperty("stubs.data", "stubs/data"), "demo-catalog.json").readText())
        }
        if (method == "POST" && path == "/v1/demo/auth/challenges") return challenge(body.getString("address"), now)
        if (method == "POST" && path == "/v1/demo/auth/verify") return verify(body, now)
        val address = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: fail(401, "unauthorized")
        val budget = budgets.getOrPut(address) { Budget() }
        val parts = path.removePrefix("/v1/demo/").split("/")
        return when {
            path == "/v1/demo/budget" && method == "GET" -> budget.json()
            path == "/v1/demo/budget" && method == "PUT" -> {
                val limit = body.getString("limitMicros").toLong()
                if (limit !in 0..1_000_000_000L) fail(400, "INVALID_BUDGET")
                if (body.getInt("expectedVersion") != budget.version) fail(409, "VERSION_CONFLICT")
                if (limit < budget.reserved) fail(409, "BUDGET_RESERVED")
                budget.limit = limit
                budget.version++
                budget.json()
            }
            path == "/v1/demo/plans" && method == "GET" ->
                JSONObject().put("plans", JSONArray(plans.values.filter { it.address == address }.map { json(it, now) }))
            path == "/v1/demo/plans/preview" && method == "POST" -> preview(address, body, now)
            path == "/v1/demo/plans/intents" && method == "POST" -> intent(address, budget, body, now)
            path == "/v1/demo/plans/abandon" && method == "POST" -> {
                val key = body.getString("idempotencyKey")
                plans.values.find { it.address == address && it.key == key }?.let { return json(it, now).put("abandoned", false) }
                // An abandoned preview can no longer become a plan.
                previews[body.getString("previewId")]?.takeIf { it.address == address }?.used = true
                JSONObject().put("abandoned", true)
            }
            parts.size == 3 && parts[0] == "plans" && method in setOf("GET", "POST") -> {
                val plan = plans[parts[1]]?.takeIf { it.address == address } ?: fail(404, "NOT_FOUND")
                json(plan, now) // records the rounds due so far before acting on the plan
                when ("$method ${parts[2]}") {
                    "GET events" -> JSONObject().put("events", JSONArray(plan.events))
                    "POST simulate" -> step(plan, budget, body.getString("outcome"), now)
                    "POST cancel" -> {
                        plan.status = when (plan.status) {
                            "RESERVED", "RESULT_UNKNOWN", "RUNNING" -> "CANCEL_PENDING"
                            "FINISHED" -> "WITHDRAW_PENDING"
                            else -> fail(409, "INVALID_TRANSITION")
                        }
                        json(plan, now)
                    }
                    else -> fail(404, "NOT_FOUND")
                }
            }
            else -> fail(404, "NOT_FOUND")
        }
    }

    private fun challenge(address: String, now: Long): JSONObject {
        if (base58(address)?.size != 32) fail(400, "INVALID_ADDRESS")
        val id = UUID.randomUUID().toString()
        val message = challengeText(id, address)
        challenges[id] = Challenge(address, message, now + 300_000L)
        return JSONObject().put("id", id).put("message", message).put("expiresAt", Instant.ofEpochMilli(now + 300_000L).toString())
    }

    /** The sign-in text the client checks and signs, bound to the challenge id and the address. */
    private fun challengeText(id: String, address: String): String =
        "127.0.0.1:8787 local demo sign-in\nAddress: $address\nChallenge ID: $id\nSimulation only: no transactions, payments or live activity."

    private fun verify(body: JSONObject, now: Long): JSONObject {
        // A challenge is used once, whether or not its signature holds.
        val challenge = challenges.remove(body.getString("challengeId"))?.takeIf { it.expiresAt > now } ?: fail(401, "CHALLENGE_EXPIRED_OR_MISSING")
        val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + base58(challenge.address)!!
        val valid = runCatching {
            Signature.getInstance("Ed25519").run {
                initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki)))
                update(challenge.message.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(body.getString("signature")))
            }
        }.getOrDefault(false)
        if (!valid) fail(401, "INVALID_SIGNATURE")
        // 32 random bytes are 43 characters in unpadded base64url.
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        tokens[token] = challenge.address
        return JSONObject().put("token", token).put("address", challenge.address)
    }

    private fun preview(address: String, body: JSONObject, now: Long): JSONObject {
        val amount = runCatching {
            body.getString("amount").takeIf { it.matches(Regex("[0-9]{1,10}(\\.[0-9]{1,6})?")) }!!.toBigDecimal().movePointRight(6).longValueExact()
        }.getOrNull() ?: fail(400, "INVALID_AMOUNT")
        val rounds = body.getInt("rounds")
        if (amount <= 0L || rounds !in 1..365 || BigDecimal(amount).multiply(BigDecimal(rounds)) > BigDecimal(1_000_000_000L)) fail(400, "INVALID_PREVIEW")
        val id = UUID.randomUUID().toString()
        previews[id] = Preview(address, amount, rounds, now + previewTtlMs)
        return JSONObject().put("id", id).put("amountMicros", amount.toString()).put("totalMicros", (amount * rounds).toString())
            .put("rounds", rounds).put("expiresAt", Instant.ofEpochMilli(now + previewTtlMs).toString())
    }

    private fun intent(address: String, budget: Budget, body: JSONObject, now: Long): JSONObject {
        val previewId = body.getString("previewId")
        val key = body.getString("idempotencyKey")
        // The same key returns the plan it made before instead of a second one.
        plans.values.find { it.address == address && it.key == key }?.let {
            if (it.previewId != previewId) fail(409, "IDEMPOTENCY_CONFLICT")
            return json(it, now)
        }
        val preview = previews[previewId]?.takeIf { it.address == address && !it.used && it.expiresAt > now } ?: fail(409, "PREVIEW_EXPIRED_OR_MISSING")
        if (body.getInt("expectedBudgetVersion") != budget.version) fail(409, "VERSION_CONFLICT")
        if (budget.limit == 0L) fail(409, "BUDGET_REQUIRED")
        val total = preview.amount * preview.rounds
        if (budget.reserved + total > budget.limit) fail(409, "BUDGET_EXCEEDED")
        preview.used = true
        budget.reserved += total
        budget.version++
        val plan = Plan(UUID.randomUUID().toString(), address, key, previewId, preview.amount, preview.rounds)
        plans[plan.id] = plan
        return json(plan, now)
    }

    private fun step(plan: Plan, budget: Budget, outcome: String, now: Long): JSONObject {
        plan.status = when ("$outcome ${plan.status}") {
            "BEGIN RESERVED" -> "RESULT_UNKNOWN"
            "FOUND_ACTIVE RESULT_UNKNOWN" -> "RUNNING".also { plan.startedAt = now }
            "CANCEL_CONFIRMED CANCEL_PENDING", "WITHDRAW_CONFIRMED WITHDRAW_PENDING" -> "CANCELLED".also {
                budget.reserved -= plan.amount * plan.rounds
                budget.version++
            }
            else -> fail(409, "INVALID_TRANSITION")
        }
        return json(plan, now)
    }

    /** Records every round that fell due since the last look, then describes the plan. */
    private fun json(plan: Plan, now: Long): JSONObject {
        val started = plan.startedAt
        if (plan.status == "RUNNING" && started != null) {
            val due = minOf((now - started) / intervalMs, plan.rounds.toLong()).toInt()
            for (round in plan.events.size + 1..due) {
                plan.events += JSONObject().put("round", round).put("rounds", 1).put("amountMicros", plan.amount.toString())
                    .put("outcome", "SIMULATED").put("scheduledAt", Instant.ofEpochMilli(started + round * intervalMs).toString())
                    .put("recordedAt", Instant.ofEpochMilli(now).toString())
            }
            if (plan.events.size == plan.rounds) plan.status = "FINISHED"
        }
        return JSONObject().put("id", plan.id).put("status", plan.status).put("amountMicros", plan.amount.toString())
            .put("totalMicros", (plan.amount * plan.rounds).toString()).put("rounds", plan.rounds)
            .put("processed", if (started == null) JSONObject.NULL else plan.events.size)
            .put("nextDueAt", if (plan.status == "RUNNING" && started != null) Instant.ofEpochMilli(started + (plan.events.size + 1) * intervalMs).toString() else JSONObject.NULL)
    }

    private fun Budget.json() = JSONObject().put("limitMicros", limit.toString()).put("reservedMicros", reserved.toString()).put("version", version)

    private fun base58(text: String): ByteArray? {
        var value = BigInteger.ZERO
        for (char in text) {
            val digit = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".indexOf(char)
            if (digit < 0) return null
            value = value * BigInteger.valueOf(58) + BigInteger.valueOf(digit.toLong())
        }
        // Each leading '1' stands for one zero byte; toByteArray may add a sign byte.
        return ByteArray(text.takeWhile { it == '1' }.length) + value.toByteArray().dropWhile { it == 0.toByte() }
    }
}
