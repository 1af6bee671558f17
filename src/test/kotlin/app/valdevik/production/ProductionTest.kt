/*
 * Drives the production screen through MainActivity with Compose on Robolectric, against
 * ProductionServer, the HTTPS stubs and StandInWallet, with the language set to zh-Hans. Each test
 * starts from a fresh key store, stubs, server state and view model factory. Afterward it closes
 * the activity and restores the stubs.data property, the server and the wallet's decline flag. The
 * helpers find nodes by text or test tag, pump the wallet while waiting, and tap the first enabled
 * match, so each step waits for the UI. The tests cover home, restored sign-in, token refresh and
 * replay, SGT checks, sessions, export, pending deletion, sign-out, language and a declined
 * wallet.
 */
package app.valdevik.production

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.valdevik.MainActivity
import app.valdevik.R
import app.valdevik.core.Base58
import app.valdevik.storage.Preferences
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.servers.HttpsStubs
import stubs.servers.ProductionServer
import stubs.wallet.StandInWallet

/** The production screen through MainActivity, against the production and RPC stand-ins and the stand-in wallet. */
@RunWith(RobolectricTestRunner::class)
class ProductionTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * This holds the stubs.data value at construction. sgtHoldingAbsentAndUnavailable points the
     * property at a temporary directory, and stop() puts it back.
     */
    private val data = System.getProperty("stubs.data")
    private val address = Base58.encode(StandInWallet.publicKey)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install(); HttpsStubs.start(); ProductionServer.reset()
        StandInWallet.register(app)
        runBlocking { Preferences(app).setLanguage("zh-Hans") }
        // The view model factory keeps the Application of the first test; each test starts afresh.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        launch()
    }

    @After
    fun stop() { scenario.close(); System.setProperty("stubs.data", data); ProductionServer.reset(); StandInWallet.decline = false }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java); scenario.onActivity { activity = it } }
    /**
     * Looks up a string in the given locale, zh-Hans by default, to match what the UI shows.
     */
    private fun s(id: Int, language: String = "zh-Hans") =
        app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) }).getString(id)
    private fun on(text: String) = hasText(text) or hasTestTag(text)
    private fun shows(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /** Runs the app and the stand-in wallet until [m] matches a node. */
    private fun until(m: SemanticsMatcher) = rule.waitUntil(20_000) { StandInWallet.pump(activity); shows(m) }
    private fun tap(text: String) {
        until(on(text) and isEnabled())
        // performScrollTo fails for a node outside a scrollable container, so its failure is
        // ignored before the click.
        rule.onAllNodes(on(text) and isEnabled())[0].apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun ok() = tap(s(R.string.production_ok))
    /**
     * Sign-in counts as done once the wallet's Base58 address shows on screen.
     */
    private fun signIn() { tap("production-signin"); until(hasText(address, substring = true)) }
    /**
     * The refresh button turning enabled marks the screen as idle.
     */
    private fun idle() = until(on(s(R.string.production_refresh)) and isEnabled())

    @Test
    fun homeLoads() {
        until(on(s(R.string.production_no_activity)))
        until(on("production-tab-home"))
        listOf(R.string.production_home_title, R.string.production_capability_note, R.string.production_privacy_link, R.string.production_terms_link).forEach { until(on(s(it))) }
        tap("production-tab-records"); until(on(s(R.string.production_records_title)))
        tap("production-tab-account"); until(on(s(R.string.production_not_signed_in)))
    }

    @Test
    fun signInRestoredOnNewStart() {
        signIn()
        // The relaunched activity must show the address without a new sign-in.
        scenario.close(); launch()
        until(hasText(address, substring = true))
        assertFalse(shows(hasTestTag("production-signin")))
    }

    @Test
    fun refreshRotatesTokensAndReplayEndsSession() {
        // Access tokens last two seconds here, so the refresh below finds its token expired.
        ProductionServer.accessTtlMs = 2_000
        signIn(); idle()
        // The session is stored under encrypted in this file. Keeping the current value lets the
        // test put an older copy back later.
        val saved = app.getSharedPreferences("production_session_v1", 0)
        val old = saved.getString("encrypted", null)
        // Sleeping past the 2_000 ms lifetime makes the stored access token expired before the
        // refresh.
        Thread.sleep(2_100)
        tap(s(R.string.production_refresh)); idle()
        assertFalse(shows(hasTestTag("production-signin")))
        // An old copy of the session sends a refresh token already used: the server ends the session.
        saved.edit().putString("encrypted", old).commit()
        tap(s(R.string.production_refresh))
        // The sign-in button coming back shows that the session ended.
        until(hasTestTag("production-signin"))
    }

    @Test
    fun sgtHoldingAbsentAndUnavailable() {
        signIn(); tap("production-tab-account")
        tap("production-sgt-check"); until(hasTestTag("production-sgt-holding"))
        // With the default data, the first token row shows 1742.
        until(hasTestTag("production-sgt-token-0") and hasText("1742", substring = true))
        val dir = Files.createTempDirectory("chain").toFile()
        // A temporary directory with no token accounts or mints replaces the default data once
        // stubs.data points at it.
        File(dir, "solana-accounts.json").writeText("""{"slot":7,"tokenAccounts":[],"mints":[]}""")
        // Writes the switch and the per-minute query limit that the stubs read from this
        // directory.
        fun rules(enabled: Boolean, perMinute: Int) = File(dir, "production-sgt.json").writeText("""{"queryEnabled":$enabled,"queriesPerMinute":$perMinute}""")
        rules(true, 5); System.setProperty("stubs.data", dir.path)
        tap("production-sgt-check"); until(hasTestTag("production-sgt-absent"))
        // After two checks, a limit of 2 per minute gives the limited message, and turning queries
        // off gives the disabled message.
        rules(true, 2); tap("production-sgt-check"); until(on(s(R.string.production_sgt_limited)))
        rules(false, 5); tap("production-sgt-check"); until(on(s(R.string.production_sgt_disabled)))
        // With the server down, the check reports unavailable.
        ProductionServer.down = true; tap("production-sgt-check"); until(on(s(R.string.production_sgt_unavailable)))
    }

    @Test
    fun sessionsListedThenOthersRevoked() {
        repeat(3) {
            // Each start after the first is a device without the session, so it signs in anew.
            if (it > 0) { scenario.close(); app.getSharedPreferences("production_session_v1", 0).edit().clear().commit(); launch() }
            signIn()
        }
        tap("production-tab-account"); tap("production-sessions")
        until(on(s(R.string.production_sessions_more)))
        // Counts nodes whose text contains the label followed by a newline, so each session row is
        // counted once.
        fun rows(id: Int) = rule.onAllNodes(hasText(s(id) + "\n", substring = true)).fetchSemanticsNodes().size
        // Three sessions exist, yet only one current row and one other row show, together with the
        // more link.
        assertEquals(1 to 1, rows(R.string.production_session_current) to rows(R.string.production_session_other))
        // Revoking needs a confirmation and then a result dialog, each closed with OK.
        tap(s(R.string.production_revoke_others)); until(on(s(R.string.production_revoke_explanation))); ok()
        until(on(s(R.string.production_other_sessions_revoked))); ok()
        assertEquals(1 to 0, rows(R.string.production_session_current) to rows(R.string.production_session_other))
        // With no other sessions left, the more link disappears.
        assertFalse(shows(on(s(R.string.production_sessions_more))))
    }

    @Test
    fun exportWritesServerJsonToPickedFile() {
        signIn(); tap("production-tab-account")
        tap("production-export"); until(on(s(R.string.production_export_explanation))); ok()
        // Longer old content must not survive the write.
        val file = File.createTempFile("export", ".json").apply { writeText(" ".repeat(9000) + "x") }
        // After confirming, the app asks for a file with ACTION_CREATE_DOCUMENT, and the test
        // answers with this file's URI.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until(on(s(R.string.production_export_saved)))
        // If the 9001-character padding were left behind, the text would not parse as one JSON
        // object.
        val export = JSONObject(file.readText())
        // The export names the signed-in address and holds one session.
        assertEquals(address to 1, export.getJSONObject("account").getString("address") to export.getJSONArray("sessions").length())
    }

    @Test
    fun deletionLeftPendingIsRecoveredWithReceipt() {
        fun deleteWhileDown() {
            signIn(); tap("production-tab-account")
            tap("production-delete"); tap(s(R.string.production_continue_wallet))
            // The proof is signed, then its answer is lost: the service is down when it is sent.
            rule.waitUntil(20_000) { rule.waitForIdle(); shadowOf(activity).peekNextStartedActivityForResult() != null }
            ProductionServer.down = true
            until(hasTestTag("production-delete-pending")); ok()
        }
        deleteWhileDown()
        ProductionServer.down = false
        // With the server back, recovery completes the deletion and shows its receipt.
        tap(s(R.string.production_deletion_recover))
        until(on(s(R.string.production_deletion_completed))); ok()
        until(hasText(s(R.string.production_deletion_receipt) + "\n", substring = true))
        tap("production-tab-home")
        // A proof the server no longer knows (its state lost) is dropped, not kept pending.
        deleteWhileDown(); ProductionServer.reset()
        // Recovery reports the proof as expired, and the delete button becomes usable again.
        tap(s(R.string.production_deletion_recover)); until(on(s(R.string.production_deletion_expired))); ok()
        until(hasTestTag("production-delete") and isEnabled())
    }

    @Test
    fun signOutConfirmedOrPending() {
        signIn(); tap("production-tab-account")
        // With the server up, sign-out is confirmed; with the server down, it shows as pending.
        tap(s(R.string.production_signout)); until(on(s(R.string.production_signed_out))); ok()
        tap("production-tab-home"); signIn(); tap("production-tab-account")
        ProductionServer.down = true
        tap(s(R.string.production_signout)); until(on(s(R.string.production_signout_pending)))
    }

    @Test
    fun everyStringFollowsTheLanguage() {
        tap("production-tab-account")
        // Each language label is tapped in turn, and every listed string must then appear in that
        // language.
        listOf("en" to "EN", "zh-Hant" to "繁中", "zh-Hans" to "简中").forEach { (language, label) ->
            tap(label)
            listOf(R.string.production_account_title, R.string.me, R.string.production_sgt_title, R.string.production_not_signed_in, R.string.language)
                .forEach { until(on(s(it, language))) }
        }
    }

    @Test
    fun declinedWalletShowsProgressThenError() {
        StandInWallet.decline = true
        tap("production-signin")
        // The progress text must show while the wallet is asked, and be gone once the cancelled
        // message appears.
        rule.waitUntil(20_000) { shows(hasText("Continue in your Seeker Wallet")) }
        until(on(s(R.string.production_wallet_confirmation_cancelled)))
        assertFalse(shows(hasText("Continue in your Seeker Wallet")))
    }
}
