/*
 * Checks the demo's scheduled rounds, its notices and the demo payment on Robolectric. It runs a
 * due round through the WorkManager test driver. It checks the notice gates: the switch, quiet
 * hours, the daily count and the language. It follows the payment from paid to active to the fuse
 * that pauses a plan. Before each test, notification permission is granted and notices are
 * switched on; posted notices are read back by title from the shadow NotificationManager.
 */
package app.valdevik

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.valdevik.core.NoticeKind
import app.valdevik.jobs.DemoNotifier
import app.valdevik.storage.Draft
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoRoundsTest : DemoTestBase() {
    /**
     * This is a getter, so each read sees the notifications posted up to that moment.
     */
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun titles() = notices.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()

    @Before
    fun allowNotices() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        act { setNoticesEnabled(true) }
    }

    @Test
    fun dueRoundRunsThroughWorkManagerAndPostsNotice() {
        act { setQuietEnabled(false) }
        act { setLanguage("zh-Hans") }
        val id = create(Draft("0.5", "1", "0.5"))
        val plan = runBlocking { dao.plan(id) }!!
        // Thirty seconds pass: the round is due when its scheduled work's delay is met.
        runBlocking { dao.updatePlan(plan.copy(nextDueAt = System.currentTimeMillis() - 1_000)) }
        // The unique work name is built from the plan's nextDueAt as it was at creation, read
        // before the update, so it finds the work scheduled then.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("demo-$id-0-${plan.nextDueAt}").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        until { plans().single().status == "COMPLETED" }
        val event = runBlocking { dao.events() }.single()
        // A one-round plan of 0.5 yields a single SIMULATED event of 500_000 micros for round 1
        // and ends COMPLETED.
        assertEquals(listOf("SIMULATED", 500_000L, 1), listOf(event.outcome, event.amountMicros, event.round))
        until { titles() == setOf(localized("zh-Hans", R.string.notice_finished)) }
    }

    @Test
    fun noticesFollowSwitchQuietHoursDailyLimitAndLanguage() {
        act { setLanguage("zh-Hant") }
        act { setQuietEnabled(true) }
        // The notifier gets a fixed clock at 23:30 in UTC. With quiet hours on, that time holds
        // back the MISSED notice.
        val night = DemoNotifier(app, { Instant.parse("2024-05-01T23:30:00Z") }, { ZoneOffset.UTC })
        runBlocking { night.post(NoticeKind.MISSED) }
        assertEquals(0, notices.size)
        act { setQuietEnabled(false) }
        // Every NoticeKind is posted, but the titles expected are only those of FINISHED and
        // MISSED in the zh-Hant locale.
        runBlocking { NoticeKind.entries.forEach { night.post(it) } }
        // Two a day: the third is dropped.
        assertEquals(setOf(R.string.notice_finished, R.string.notice_missed).map { localized("zh-Hant", it) }.toSet(), titles())
        // Switching notices off is expected to remove the notices already shown.
        act { setNoticesEnabled(false) }
        assertEquals(0, notices.size)
    }

    @Test
    fun paymentPendingThenActiveThenFusedAtPeriodEnd() {
        act { resetDemoPayment() }
        // EUR is refused with operation_failed. USDC is recorded, but startedAt stays null until a
        // plan is created.
        act { simulatePayment("EUR") }
        assertEquals(R.string.operation_failed, vm.message.value)
        act { simulatePayment("USDC") }
        assertNull(payment()!!.startedAt)
        create()
        until { payment()?.startedAt != null }
        // A payment whose thirty days ended long ago: the fuse pauses the running plan.
        act { resetDemoPayment() }
        // Paying and activating at time 0 puts startedAt at the epoch, so the period end, counted
        // from startedAt, is long past.
        runBlocking {
            app.preferences.simulatePayment("USDT", 0L)
            app.preferences.activateDemoPayment(0L)
        }
        until { plans().single().status == "PAUSED" }
    }

    private fun payment() = runBlocking { app.preferences.demoPayment.first() }
}
