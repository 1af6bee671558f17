/*
 * Tests DemoRepository against an in-memory Room database under Robolectric: the rules create
 * applies, how runDue turns a due plan into one stored event, and how pause, resume, stop,
 * pauseAll and clear change stored plans. JUnit builds a new instance for each test, which means a
 * new database and repository each time, and close() releases it afterwards. Assertions read rows
 * back through db.dao(), so they check what was persisted.
 */
package app.valdevik.storage

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.valdevik.core.DemoPlan
import app.valdevik.core.EventOutcome
import app.valdevik.core.PlanEngine
import app.valdevik.core.PlanStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), DemoDatabase::class.java).build()
    private val repo = DemoRepository(db)
    /**
     * Plan "a" is first due at 2_000, so creating it at 1_000 succeeds and runDue at 1_999 finds
     * nothing.
     */
    private val plan = DemoPlan("a", 500_000, 3, 1_500_000, nextDueAt = 2_000, intervalMs = PlanEngine.FAST_INTERVAL, zoneId = "UTC")

    private fun status(id: String) = runBlocking { db.dao().plan(id)!!.status }

    /**
     * Returns the message of the RuntimeException, or subclass, that the block throws;
     * assertThrows fails the test if the block returns normally.
     */
    private fun failure(block: suspend () -> Unit) = assertThrows(RuntimeException::class.java) { runBlocking { block() } }.message

    @After
    fun close() = db.close()

    @Test
    fun create() = runBlocking {
        // A start time equal to now (2_000) already counts as expired.
        assertEquals("START_EXPIRED", failure { repo.create(plan, 2_000) })
        repo.create(plan, 1_000)
        // A retry of the same plan is accepted, even after its start time.
        repo.create(plan, 5_000)
        assertEquals(1, db.dao().plans().size)
        // The same id with a different amount is rejected rather than treated as a retry.
        assertEquals("IDEMPOTENCY_CONFLICT", failure { repo.create(plan.copy(amountMicros = 400_000), 1_000) })
        assertEquals("ACTIVE_EXISTS", failure { repo.create(plan.copy(id = "b"), 1_000) })
        repo.stop("a")
        repo.create(plan.copy(id = "b"), 1_000)
        assertEquals("RUNNING", status("b"))
    }

    @Test
    fun runDueWritesEvents() = runBlocking {
        repo.create(plan, 1_000)
        assertTrue(repo.runDue(1_999).isEmpty())
        val rounds = repo.runDue(2_000)
        assertEquals(EventOutcome.SIMULATED, rounds.single().event.outcome)
        assertEquals(PlanStatus.RUNNING, rounds.single().status)
        // The run moved nextDueAt past 2_000, so a second call at the same time writes nothing;
        // the event id joins the plan id and an index.
        assertTrue(repo.runDue(2_000).isEmpty())
        assertEquals(listOf("a:0"), db.dao().events().map { it.id })
        assertEquals(1, db.dao().plan("a")!!.processed)
    }

    @Test
    fun pauseResumeStopPauseAllClear() = runBlocking {
        repo.create(plan, 1_000)
        repo.pause("a")
        assertEquals("PAUSED", status("a"))
        repo.resume("a", 10_000)
        // Resume schedules from the resume time, not from the old nextDueAt.
        assertEquals(10_000 + PlanEngine.FAST_INTERVAL, db.dao().plan("a")!!.nextDueAt)
        assertEquals("RUNNING", status("a"))
        repo.stop("a")
        // Pause and resume on a stopped plan are ignored rather than raising errors.
        repo.pause("a")
        repo.resume("a", 20_000)
        assertEquals("STOPPED", status("a"))
        repo.create(plan.copy(id = "b"), 1_000)
        repo.runDue(2_000)
        repo.pauseAll()
        assertEquals("PAUSED", status("b"))
        repo.clear()
        assertEquals(DemoSnapshot(emptyList(), emptyList()), repo.snapshot())
    }
}
