/*
 * Tests Preferences over the app's DataStore under Robolectric. It checks three things: a per-day
 * limit on notice slots, a demo payment that keeps its first value and activates once, and a
 * single pending remote intent that only its own key can clear. pendingIntent writes the raw key
 * directly to plant unreadable data.
 */
package app.valdevik.storage

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import app.valdevik.core.DemoPayment
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val preferences = Preferences(context)

    // The DataStore lives as long as the test JVM, so nothing is left for later tests.
    @After
    fun clear() = runBlocking<Unit> { context.preferences.edit { it.clear() } }

    @Test
    fun noticeSlotsPerDay() = runBlocking {
        val utc = ZoneId.of("UTC")
        // Noon UTC on the given day, so each claim falls on that calendar day in utc.
        fun at(day: String) = Instant.parse("${day}T12:00:00Z")
        preferences.setNoticesEnabled(false)
        // With notices disabled, no slot is granted.
        assertFalse(preferences.claimNoticeSlot(at("2024-05-02"), utc))
        preferences.setNoticesEnabled(true)
        preferences.setQuietEnabled(true)
        preferences.claimNoticeSlot(at("2024-05-01"), utc)
        // Two claims on one day succeed and the third is refused, while the next day starts a
        // fresh count.
        assertEquals(listOf(true, true, false), List(3) { preferences.claimNoticeSlot(at("2024-05-02"), utc) })
        assertTrue(preferences.claimNoticeSlot(at("2024-05-03"), utc))
        // The first claim of 2024-05-04 is refused at 23:00, so here the hour decides, with quiet
        // enabled, rather than the count.
        assertFalse(preferences.claimNoticeSlot(Instant.parse("2024-05-04T23:00:00Z"), utc))
    }

    @Test
    fun firstPaymentKeptAndActivatedOnce() = runBlocking {
        preferences.resetDemoPayment()
        // An unsupported currency throws IllegalArgumentException and stores nothing.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { preferences.simulatePayment("BTC", 100) } }
        assertNull(preferences.demoPayment.first())
        preferences.simulatePayment("USDC", 100)
        // A second simulated payment does not replace the first.
        preferences.simulatePayment("USDT", 200)
        assertEquals(DemoPayment("USDC", 100), preferences.demoPayment.first())
        preferences.activateDemoPayment(50)
        // After two activations the third value is 100, the payment amount, rather than 50 or 300.
        preferences.activateDemoPayment(300)
        assertEquals(DemoPayment("USDC", 100, 100), preferences.demoPayment.first())
    }

    @Test
    fun pendingIntent() = runBlocking {
        val key = stringPreferencesKey("remote_demo_pending_v1")
        // "{" is malformed JSON; reading it throws REMOTE_PENDING_CORRUPT instead of returning
        // null.
        context.preferences.edit { it[key] = "{" }
        assertEquals("REMOTE_PENDING_CORRUPT", assertThrows(IllegalStateException::class.java) { runBlocking { preferences.remotePending() } }.message)
        context.preferences.edit { it.remove(key) }
        assertNull(preferences.remotePending())
        val pending = PendingRemoteIntent("addr", "preview", "key-1", 2, 500_000, 3, 1_500_000)
        preferences.saveRemotePending(pending)
        // A second save throws while an intent is stored, even when the new one is identical.
        assertEquals("REMOTE_PENDING_EXISTS", assertThrows(IllegalStateException::class.java) { runBlocking { preferences.saveRemotePending(pending) } }.message)
        // Clearing with a different key leaves the stored intent in place.
        preferences.clearRemotePending("key-2")
        assertEquals(pending, preferences.remotePending())
        preferences.clearRemotePending("key-1")
        assertNull(preferences.remotePending())
    }
}
