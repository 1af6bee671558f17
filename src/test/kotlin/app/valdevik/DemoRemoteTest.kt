/*
 * Drives the remote demo end to end against LocalDemoServer over HTTP. It mixes direct calls to
 * the server's endpoints with actions on the AppViewModel that DemoTestBase provides. One test
 * checks that the local backend is detected. The other seeds a server-side intent and a local
 * pending record, then checks several things in order: connecting replays the intent, plans run,
 * stop and can be created anew, a lapsed pending record is dropped, and a refresh while
 * disconnected reports failure. The server is started before each test, and its interval and
 * preview lifetime are set back to 900_000 ms and 600_000 ms after it, because the long test
 * lowers both.
 */
package app.valdevik

import app.valdevik.integration.LocalDemoIdentity
import app.valdevik.storage.Draft
import app.valdevik.storage.PendingRemoteIntent
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.LocalDemoServer

@RunWith(RobolectricTestRunner::class)
class DemoRemoteTest : DemoTestBase() {
    @Before
    fun server() = LocalDemoServer.start()

    /**
     * LocalDemoServer's timing fields are shared across tests, so restoring them keeps one test's
     * 200 ms interval or zero preview lifetime from reaching the next test.
     */
    @After
    fun interval() {
        LocalDemoServer.intervalMs = 900_000L
        LocalDemoServer.previewTtlMs = 600_000L
    }

    /**
     * Sends one JSON request and returns the status with the parsed body. A status under 300 is
     * read from the input stream and any other status from the error stream, so refusals such as
     * the 401 below still yield a JSON body with a code. A null body writes no output, and a null
     * token sends no Authorization header.
     */
    private fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val connection = URL("http://127.0.0.1:8787$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { json -> connection.doOutput = true; connection.outputStream.use { it.write(json.toString().toByteArray()) } }
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        return connection.responseCode to JSONObject(stream.readBytes().decodeToString())
    }

    @Test
    fun localBackendIsChecked() {
        // checkLocalBackend finishes asynchronously, so the test waits for the checking flag to
        // drop before it reads availability.
        vm.checkLocalBackend()
        until { !vm.localBackendChecking.value }
        assertEquals(true, vm.localBackendAvailable.value)
    }

    @Test
    fun remoteDemoReplaysPendingIntentThenRunsCreatesAndStops() {
        // A 200 ms interval lets rounds of the replayed plan run during the 500 ms sleep further
        // down.
        LocalDemoServer.intervalMs = 200
        // An earlier run submitted an intent and lost the answer: only its pending record is left.
        val identity = LocalDemoIdentity()
        val address = identity.address()
        // Signs in by hand: the test asks for a challenge for the identity's address, signs the
        // challenge's id and message, and trades the Base64 signature for a bearer token.
        val challenge = call("POST", "/v1/demo/auth/challenges", JSONObject().put("address", address)).second
        val signature = Base64.getEncoder().encodeToString(identity.signChallenge(challenge.getString("id"), challenge.getString("message")))
        val token = call("POST", "/v1/demo/auth/verify", JSONObject().put("challengeId", challenge.getString("id")).put("signature", signature)).second.getString("token")
        val current = call("GET", "/v1/demo/budget", token = token).second.getInt("version")
        // The PUT carries the version just read as expectedVersion. The version it returns is the
        // one the intent must name as expectedBudgetVersion.
        val version = call("PUT", "/v1/demo/budget", JSONObject().put("limitMicros", "1000000").put("expectedVersion", current), token).second.getInt("version")
        val previewId = call("POST", "/v1/demo/plans/preview", JSONObject().put("amount", "0.25").put("rounds", 4), token).second.getString("id")
        val key = UUID.randomUUID().toString()
        val intent = JSONObject().put("previewId", previewId).put("idempotencyKey", key).put("expectedBudgetVersion", version)
        val planId = call("POST", "/v1/demo/plans/intents", intent, token).second.getString("id")
        // The record mirrors the submitted intent: the same preview id, key and budget version;
        // 250_000 micros for the 0.25 amount; 4 rounds; and 1_000_000 as the limit set above.
        runBlocking { app.preferences.saveRemotePending(PendingRemoteIntent(address, previewId, key, version, 250_000, 4, 1_000_000)) }

        act { connectRemoteDemo() }
        // The replay reuses the idempotency key, so the expected result is the plan already
        // created above, not a second plan, and the pending record must be cleared.
        assertEquals(listOf(planId to "RUNNING"), vm.remoteDemoPlans.value.map { it.id to it.status })
        assertNull(runBlocking { app.preferences.remotePending() })
        Thread.sleep(500)
        act { showRemoteDemoEvents(remoteDemoPlans.value.single()) }
        assertEquals(setOf("SIMULATED"), vm.remoteDemoHistory.value!!.second.map { it.outcome }.toSet())
        act { stopRemoteDemo(planId) }
        // Stopping cancels the plan and brings the budget's reserved amount back to "0".
        assertEquals("CANCELLED" to "0", vm.remoteDemoPlans.value.single().status to vm.remoteDemoBudget.value!!.reservedMicros)

        // The expectation below shows this draft giving a total of 1_000_000 micros (0.5 × 2) and
        // raising the budget limit from 1_000_000 to 2_000_000.
        vm.updateDraft(Draft("0.5", "2", "2"))
        act { createRemoteDemo() }
        val created = vm.remoteDemoPlans.value.single { it.id != planId }
        assertEquals(listOf("RUNNING", "1000000", "2000000"), listOf(created.status, created.totalMicros, vm.remoteDemoBudget.value!!.limitMicros))
        // Starting a plan that is already RUNNING and then stopping it must leave no message and
        // end in CANCELLED.
        act { startRemoteDemo(created.id) }
        act { stopRemoteDemo(created.id) }
        assertEquals(null to "CANCELLED", vm.message.value to vm.remoteDemoPlans.value.single { it.id == created.id }.status)

        // A pending intent whose preview has lapsed is abandoned on the next connect.
        LocalDemoServer.previewTtlMs = 0
        // With previewTtlMs at zero, this preview has lapsed as soon as it exists. No intent is
        // submitted for it; only the local record names it.
        val lapsed = call("POST", "/v1/demo/plans/preview", JSONObject().put("amount", "0.25").put("rounds", 4), token).second.getString("id")
        runBlocking { app.preferences.saveRemotePending(PendingRemoteIntent(address, lapsed, UUID.randomUUID().toString(), 0, 250_000, 4, 1_000_000)) }
        vm.disconnectRemoteDemo()
        act { connectRemoteDemo() }
        // Connecting still succeeds, both earlier plans remain, and the lapsed record is removed.
        assertEquals(listOf(true, 2, null), listOf(vm.remoteDemoConnected.value, vm.remoteDemoPlans.value.size, runBlocking { app.preferences.remotePending() }))

        vm.disconnectRemoteDemo()
        // A refresh while disconnected fails with remote_demo_failed and leaves the connection
        // off.
        act { refreshRemoteDemo() }
        assertEquals(false to R.string.remote_demo_failed, vm.remoteDemoConnected.value to vm.message.value)
        // An unknown token is refused.
        assertEquals(401 to "unauthorized", call("GET", "/v1/demo/plans", token = "x".repeat(43)).let { it.first to it.second.getString("code") })
    }
}
