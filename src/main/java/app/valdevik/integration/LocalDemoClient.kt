/*
 * Talks to a local demo service over loopback HTTP. connect() gets a challenge, signs it with the
 * identity, and keeps the returned bearer token in memory for later calls. Every call goes through
 * request(), which checks the URL and path, caps request and response sizes, and rejects any reply
 * not marked simulationOnly. createPlan() saves a pending intent in preferences before submitting
 * it, so a later connect() can resubmit or abandon it and then start the resulting plan. One mutex
 * serialises connect, create, start and stop, while budget, plans and events read without it.
 */
package app.valdevik.integration

import android.content.Context
import android.util.Base64

import app.valdevik.core.Amounts
import app.valdevik.core.DemoChallenge
import app.valdevik.core.PlanEngine
import app.valdevik.storage.PendingRemoteIntent
import app.valdevik.storage.Preferences

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

class LocalDemoClient(
  context: Context,
  private val identity: LocalDemoIdentity = LocalDemoIdentity(),
  private val baseUrl: String = "http://127.0.0.1:8787"
) {
  private val prefs = Preferences(context.applicationContext)
  /**
   * The token is null until connect() passes its checks, and is cleared again by a 401 on an
   * authenticated call or by forgetSession().
   */
  private val mutex = Mutex(); private var token: String? = null
  /**
   * Any plan or reply status outside this set fails a require or check, so the service cannot
   * introduce an unknown state.
   */
  private val statuses = setOf("RESERVED", "RESULT_UNKNOWN", "RUNNING", "FINISHED", "CANCEL_PENDING", "WITHDRAW_PENDING", "CANCELLED")

  /**
   * Runs the blocking HTTP work on the IO dispatcher and returns the parsed JSON body of a 2xx
   * reply.
   */
  private suspend fun request(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
    // Only a plain loopback HTTP base URL without path, query or fragment is accepted.
    val baseUri = URL(baseUrl)
    require(
      baseUri.protocol == "http" &&
        baseUri.host == "127.0.0.1" &&
        baseUri.userInfo == null &&
        baseUri.path.isEmpty() &&
        baseUri.query == null &&
        baseUri.ref == null
    )
    // Keeps every joined URL under the /v1/demo/ prefix. For example, "/v1/demo/plans" passes,
    // while "/v1/demo/../x" or "/v1/demo/plans?x=1" throw IllegalArgumentException.
    require(
      path.startsWith("/v1/demo/") &&
        !path.contains("..") &&
        !path.contains('?') &&
        !path.contains('#')
    )
    val url = URL("$baseUrl$path")
    val connection = url.openConnection() as HttpURLConnection
    try {
      // Redirects are not followed, so a 3xx reply falls into the error branch with its own
      // status.
      connection.connectTimeout = 3_000; connection.readTimeout = 3_000; connection.instanceFollowRedirects = false
      connection.requestMethod = method; connection.setRequestProperty("Accept", "application/json")
      if (auth) connection.setRequestProperty("Authorization", "Bearer ${token ?: throw IllegalStateException("DEMO_NOT_CONNECTED")}")
      body?.let {
        val bytes = it.toString().toByteArray(Charsets.UTF_8)
        // The 8 KiB cap is checked before doOutput is set or any byte is written.
        require(bytes.size <= 8 * 1024)
        connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { output -> output.write(bytes) }
      }
      val status = connection.responseCode
      val responseBytes = ByteArrayOutputStream()
      // errorStream can be null, and in that case stream?.use is skipped and the body text stays
      // empty.
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      stream?.use {
        val buffer = ByteArray(4 * 1024)
        while (true) {
          val count = it.read(buffer)
          if (count == -1) break
          // The running size is checked before each write. A response of exactly 65,536 bytes is
          // accepted, and one byte more throws partway through the read.
          require(responseBytes.size() + count <= 64 * 1024)
          responseBytes.write(buffer, 0, count)
        }
      }
      val text = responseBytes.toString(Charsets.UTF_8.name())
      if (status !in 200..299) {
        // Dropping the token makes later authenticated calls fail with DEMO_NOT_CONNECTED until
        // connect() runs again. An empty or non-JSON error body keeps the generic code.
        if (status == 401 && auth) token = null
        throw DemoApiException(runCatching { JSONObject(text).optString("code", "DEMO_REQUEST_FAILED") }.getOrDefault("DEMO_REQUEST_FAILED"))
      }
      val data = JSONObject(text)
      // get() throws if the key is absent. The string "true" also fails, because only a JSON
      // boolean true equals true.
      if (data.get("simulationOnly") != true) throw IllegalStateException("NOT_A_SIMULATION")
      data
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Parsing and reprinting gives the lowercase canonical form, so an uppercase or otherwise
   * non-canonical id fails the require.
   */
  private fun canonicalId(value: String): String = UUID.fromString(value).toString().also { require(it == value) }

  private fun parsePlan(item: JSONObject): RemoteDemoPlan {
    val id = canonicalId(item.getString("id"))
    val status = item.getString("status"); require(status in statuses)
    val amount = item.getString("amountMicros"); val total = item.getString("totalMicros")
    val rounds = item.getInt("rounds")
    // Micros arrive as 1 to 10 digit strings. For example, amount "250000" with 4 rounds must come
    // with total "1000000" to pass the product check below.
    require(amount.matches(Regex("[0-9]{1,10}")) && total.matches(Regex("[0-9]{1,10}")))
    require(PlanEngine.validationError(amount.toLong(), rounds, total.toLong()) == null)
    require(amount.toLong() * rounds == total.toLong())
    // A null processed count is allowed. Otherwise it must lie within 0..rounds.
    val processed = if (item.isNull("processed")) null else item.getInt("processed").also { require(it in 0..rounds) }
    val due = if (!item.isNull("nextDueAt")) item.getString("nextDueAt") else null
    return RemoteDemoPlan(id, status, amount, total, rounds, processed, due)
  }

  suspend fun connect() {
    mutex.withLock {
      // The catalog must answer with a non-null value before any auth request, or this throws
      // IllegalStateException.
      checkNotNull(LocalCatalogClient(baseUrl).fetch()) { "DEMO_SERVICE_UNAVAILABLE" }
      val address = identity.address()
      val challenge = request("POST", "/v1/demo/auth/challenges", JSONObject().put("address", address), false)
      val challengeId = challenge.getString("id"); val message = challenge.getString("message")
      // The challenge is checked against this address before anything is signed.
      require(DemoChallenge.valid(challengeId, address, message)) { "UNSAFE_CHALLENGE" }
      val signature = Base64.encodeToString(identity.signChallenge(challengeId, message), Base64.NO_WRAP)
      val verified = request("POST", "/v1/demo/auth/verify", JSONObject().put("challengeId", challengeId).put("signature", signature), false)
      // The token is stored only after it matches 43 characters of the URL-safe base64 alphabet.
      val newToken = verified.getString("token"); require(newToken.matches(Regex("[A-Za-z0-9_-]{43}"))); token = newToken
      // Replays an intent left by an earlier createPlan. Only the three listed error codes switch
      // to resolvePending. Any other failure propagates and leaves the intent saved for the next
      // connect().
      prefs.remotePending()?.let { pending ->
        if (pending.address != address) throw IllegalStateException("DEMO_PENDING_IDENTITY_MISMATCH")
        val pendingId = try { submitPending(pending) } catch (error: DemoApiException) {
          if (error.code !in setOf("PREVIEW_EXPIRED_OR_MISSING", "VERSION_CONFLICT", "BUDGET_REQUIRED")) throw error
          resolvePending(pending)
        }
        // A null id means the service abandoned the intent, so nothing is started.
        pendingId?.let { startPlanInternal(it) }
      }
    }
  }

  suspend fun budget(): RemoteDemoBudget {
    val data = request("GET", "/v1/demo/budget")
    val limit = data.getString("limitMicros"); val reserved = data.getString("reservedMicros")
    require(limit.matches(Regex("[0-9]{1,10}")) && reserved.matches(Regex("[0-9]{1,10}")))
    // The limit must satisfy reserved <= limit <= PlanEngine.MAX_BUDGET_MICROS.
    require(reserved.toLong() <= limit.toLong() && limit.toLong() <= PlanEngine.MAX_BUDGET_MICROS)
    val version = data.getInt("version"); require(version >= 0)
    return RemoteDemoBudget(limit, reserved, version)
  }

  suspend fun plans(): List<RemoteDemoPlan> {
    val rows = request("GET", "/v1/demo/plans").getJSONArray("plans"); require(rows.length() <= 100)
    return List(rows.length()) { parsePlan(rows.getJSONObject(it)) }
  }

  suspend fun events(plan: RemoteDemoPlan): List<RemoteDemoEvent> {
    val rows = request("GET", "/v1/demo/plans/${canonicalId(plan.id)}/events").getJSONArray("events")
    // A plan with N rounds can have at most N event rows.
    require(rows.length() <= plan.rounds && plan.rounds in 1..PlanEngine.MAX_ROUNDS)
    var previous = 0
    return List(rows.length()) {
      val item = rows.getJSONObject(it)
      val round = item.getInt("round"); val rounds = item.getInt("rounds"); val amount = item.getString("amountMicros"); val outcome = item.getString("outcome")
      // Each row covers round..round+rounds-1, and rows must ascend without overlap. For example,
      // after previous = 2, a row with round 3 and rounds 2 covers 3 to 4 and sets previous to 4.
      // Gaps are allowed because only round > previous is required.
      require(round > previous && rounds in 1..plan.rounds && round.toLong() + rounds - 1L <= plan.rounds)
      // A SIMULATED row is a single round at the plan amount. A SKIPPED row may span several
      // rounds but must carry "0".
      require((outcome == "SIMULATED" && rounds == 1 && amount == plan.amountMicros) || (outcome == "SKIPPED" && amount == "0"))
      val scheduledAt = Instant.parse(item.getString("scheduledAt")).toEpochMilli()
      val recordedAt = Instant.parse(item.getString("recordedAt")).toEpochMilli()
      require(recordedAt >= scheduledAt); previous = round + rounds - 1
      RemoteDemoEvent(round, rounds, scheduledAt, recordedAt, amount, outcome)
    }
  }

  suspend fun createPlan(amount: String, rounds: Int, budget: String): RemoteDemoPlan = mutex.withLock {
    val parsedAmount = Amounts.parse(amount) ?: throw IllegalStateException("INVALID_AMOUNT")
    val parsedBudget = Amounts.parse(budget) ?: throw IllegalStateException("INVALID_BUDGET")
    require(PlanEngine.validationError(parsedAmount, rounds, parsedBudget) == null)
    // A saved intent, any non-cancelled plan or a nonzero reservation each block a new plan.
    if (prefs.remotePending() != null) throw IllegalStateException("DEMO_PENDING_EXISTS")
    if (plans().any { it.status != "CANCELLED" }) throw IllegalStateException("DEMO_ACTIVE_EXISTS")
    val budgetState = this.budget(); if (budgetState.reservedMicros != "0") throw IllegalStateException("DEMO_BUDGET_RESERVED")
    // The budget is PUT only when the limit differs, passing expectedVersion. The version that
    // results is later sent with the intent.
    val expectedBudget = if (budgetState.limitMicros == parsedBudget.toString()) budgetState else {
      val changed = request("PUT", "/v1/demo/budget", JSONObject().put("limitMicros", parsedBudget.toString()).put("expectedVersion", budgetState.version))
      check(changed.getString("limitMicros") == parsedBudget.toString() && changed.getString("reservedMicros") == "0")
      RemoteDemoBudget(changed.getString("limitMicros"), changed.getString("reservedMicros"), changed.getInt("version"))
    }
    // The raw amount text is sent, and the reply must echo the parsed micros and the exact total.
    val preview = request("POST", "/v1/demo/plans/preview", JSONObject().put("amount", amount).put("rounds", rounds))
    // multiplyExact throws ArithmeticException on overflow instead of wrapping.
    val total = Math.multiplyExact(parsedAmount, rounds.toLong())
    check(preview.getString("amountMicros") == parsedAmount.toString() && preview.getString("totalMicros") == total.toString() && preview.getInt("rounds") == rounds)
    val pending = PendingRemoteIntent(identity.address(), canonicalId(preview.getString("id")), UUID.randomUUID().toString(), expectedBudget.version, parsedAmount, rounds, total)
    // The intent is saved before submission, so a failure after this point leaves it for connect()
    // to replay under the same random idempotency key.
    prefs.saveRemotePending(pending)
    val id = submitPending(pending)
    startPlanInternal(id)
    plans().single { it.id == id }
  }

  private suspend fun submitPending(pending: PendingRemoteIntent): String {
    val data = request("POST", "/v1/demo/plans/intents", JSONObject().put("previewId", pending.previewId).put("idempotencyKey", pending.key).put("expectedBudgetVersion", pending.version))
    check(data.getString("totalMicros") == pending.totalMicros.toString())
    val id = canonicalId(data.getString("id")); check(data.getString("status") in statuses)
    // The intent is cleared only after the total and status checks pass.
    prefs.clearRemotePending(pending.key); return id
  }

  private suspend fun resolvePending(pending: PendingRemoteIntent): String? {
    val data = request("POST", "/v1/demo/plans/abandon", JSONObject().put("previewId", pending.previewId).put("idempotencyKey", pending.key))
    // abandoned must be a JSON boolean. A string or a number fails here.
    val abandoned = data.get("abandoned"); require(abandoned is Boolean)
    val id = if (abandoned) null else {
      check(data.getString("totalMicros") == pending.totalMicros.toString())
      check(data.getString("status") in statuses)
      canonicalId(data.getString("id"))
    }
    // The intent is cleared whether it was abandoned or resolved to a plan.
    prefs.clearRemotePending(pending.key)
    return id
  }

  private suspend fun simulate(id: String, outcome: String): String {
    val data = request("POST", "/v1/demo/plans/${canonicalId(id)}/simulate", JSONObject().put("outcome", outcome))
    // The reply must name the same plan id, and the new status is returned to drive the next step.
    check(data.getString("id") == id); val status = data.getString("status"); require(status in statuses); return status
  }

  private suspend fun startPlanInternal(id: String) {
    // single() throws if the plan is missing or listed more than once.
    var status = plans().single { it.id == id }.status
    // A RESERVED plan can move two steps in one call when BEGIN yields RESULT_UNKNOWN, which is
    // then confirmed with FOUND_ACTIVE.
    if (status == "RESERVED") status = simulate(id, "BEGIN")
    if (status == "RESULT_UNKNOWN") status = simulate(id, "FOUND_ACTIVE")
    if (status !in setOf("RUNNING", "FINISHED")) throw IllegalStateException("DEMO_NOT_STARTED")
  }

  /**
   * The plan is re-read under the lock after starting, so the caller sees the service's current
   * state.
   */
  suspend fun startPlan(id: String): RemoteDemoPlan = mutex.withLock { startPlanInternal(id); plans().single { it.id == id } }

  suspend fun stopPlan(id: String): RemoteDemoPlan = mutex.withLock {
    var status = plans().single { it.id == id }.status
    // A plan already in CANCEL_PENDING or WITHDRAW_PENDING skips the cancel request and goes
    // straight to confirmation.
    if (status in setOf("RESERVED", "RESULT_UNKNOWN", "RUNNING", "FINISHED")) {
      val data = request("POST", "/v1/demo/plans/${canonicalId(id)}/cancel", JSONObject()); check(data.getString("id") == id); status = data.getString("status")
    }
    // A cancel can land in either pending state, and each is confirmed by its own simulate call.
    if (status == "CANCEL_PENDING") status = simulate(id, "CANCEL_CONFIRMED")
    if (status == "WITHDRAW_PENDING") status = simulate(id, "WITHDRAW_CONFIRMED")
    if (status != "CANCELLED") throw IllegalStateException("DEMO_NOT_STOPPED")
    plans().single { it.id == id }
  }

  /**
   * Runs without the mutex and clears only the in-memory token. A saved pending intent remains for
   * the next connect().
   */
  fun forgetSession() { token = null }
}
