/*
 * Tests that AutomaticFuseWorker pauses a running plan once the paid demo period has ended, and
 * not before. enqueue rebuilds each stored plan's observation from the current demo payment and
 * hands the list to the worker, fuse reads back that unique work, and waitFor pumps the main
 * looper until a condition holds. WorkManager is replaced by a synchronous test instance at the
 * start of the test, before these helpers touch it.
 */
package app.valdevik

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.valdevik.core.DemoBilling
import app.valdevik.core.DemoPlan
import app.valdevik.core.PlanEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutomaticFuseWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<SeekerApplication>()

    private fun enqueue() = runBlocking {
        // The payment is read once per call, so each enqueue reflects what the preferences hold at
        // that moment.
        val payment = app.preferences.demoPayment.first()
        AutomaticFuseWorker.enqueue(app, app.repository.db.dao().plans().map { PlanEngine.withPayment(it.domain(), payment).observation() })
    }

    private fun fuse() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AutomaticFuseWorker.NAME).get()

    // The DataStore lives as long as the test JVM: no ended payment is left for later tests.
    @After
    fun clear() = runBlocking<Unit> { app.preferences.resetDemoPayment() }

    /**
     * The id "p" is the plan this test creates; a missing row throws.
     */
    private fun status() = runBlocking { app.repository.db.dao().plan("p")!!.status }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Asserting after the loop turns a timeout into a test failure rather than a silent pass.
        assertTrue(done())
    }

    @Test
    fun pausesRunningPlansAfterThePaidPeriod() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val now = System.currentTimeMillis()
        runBlocking {
            app.preferences.resetDemoPayment()
            app.repository.create(DemoPlan("p", 500_000, 3, 1_500_000, now + 60_000, PlanEngine.FAST_INTERVAL, "UTC"), now)
        }
        // No started payment: no fuse.
        enqueue()
        // all is true for an empty list too, so this passes whether nothing was enqueued or every
        // earlier run has finished.
        assertTrue(fuse().all { it.state.isFinished })
        // A period still running: one fuse waits for its end, and running it early pauses nothing.
        runBlocking { app.preferences.simulatePayment("USDC", now); app.preferences.activateDemoPayment(now) }
        enqueue()
        val early = fuse().single { !it.state.isFinished }
        assertEquals(WorkInfo.State.ENQUEUED, early.state)
        // Marks the initial delay as met so the worker runs now, while the period is still
        // running.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(early.id)
        waitFor { fuse().single { it.id == early.id }.runAttemptCount > 0 }
        assertEquals("RUNNING", status())
        // A period that has ended: the fuse pauses the plan.
        runBlocking {
            app.preferences.resetDemoPayment()
            // Paid one full period plus one second ago, so the period ended a second before now.
            val paid = now - DemoBilling.PERIOD_MS - 1_000
            app.preferences.simulatePayment("USDT", paid)
            app.preferences.activateDemoPayment(paid)
        }
        enqueue()
        waitFor { status() == "PAUSED" }
    }
}
