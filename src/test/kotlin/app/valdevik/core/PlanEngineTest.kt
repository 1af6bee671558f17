/*
 * Checks PlanEngine's rules on one base plan: 500_000 micros a round, 3 rounds, a 1_500_000
 * budget, first due at 1_000_000, on FAST_INTERVAL. tick leaves a plan that is not yet due
 * untouched. Otherwise it runs one round, records skipped rounds in one MISSED event, or blocks
 * the plan, and each change raises version from the plan's default to 2. resume restarts a paused
 * plan one interval from the given time.
 */
package app.valdevik.core

import app.valdevik.core.PlanEngine.FAST_INTERVAL
import app.valdevik.core.PlanEngine.MAX_BUDGET_MICROS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlanEngineTest {
    private val plan = DemoPlan("p", 500_000, 3, 1_500_000, nextDueAt = 1_000_000, intervalMs = FAST_INTERVAL, zoneId = "UTC")

    @Test
    fun validationBoundsAndOverflow() {
        // 2_000_000 × 30 needs exactly 60_000_000: an equal budget passes, and 59_999_999 fails
        // with INVALID_BUDGET.
        assertNull(PlanEngine.validationError(2_000_000, 30, 60_000_000))
        assertEquals("INVALID_AMOUNT", PlanEngine.validationError(0, 1, 1))
        // Long.MAX_VALUE × 2 overflows, and that case is reported as INVALID_AMOUNT.
        assertEquals("INVALID_AMOUNT", PlanEngine.validationError(Long.MAX_VALUE, 2, MAX_BUDGET_MICROS))
        assertEquals("INVALID_ROUNDS", PlanEngine.validationError(1, 0, 1))
        // 366 rounds fails with INVALID_ROUNDS, while 365 rounds gets as far as the budget check
        // in the last case.
        assertEquals("INVALID_ROUNDS", PlanEngine.validationError(1, 366, 366))
        assertEquals("INVALID_BUDGET", PlanEngine.validationError(2_000_000, 30, 59_999_999))
        assertEquals("INVALID_BUDGET", PlanEngine.validationError(MAX_BUDGET_MICROS, 365, Long.MAX_VALUE))
    }

    @Test
    fun tickNotDueSimulatedAndCompleted() {
        // At 999_999, one millisecond early, tick returns the plan unchanged with no event.
        assertEquals(TickResult(plan), PlanEngine.tick(plan, 999_999))
        // Five minutes late is still within a fast plan's tolerance.
        val first = PlanEngine.tick(plan, 1_300_000)
        // Although the round ran at 1_300_000, the next due time is 1_000_000 + FAST_INTERVAL,
        // counted from the scheduled time rather than from now.
        assertEquals(plan.copy(nextDueAt = 1_000_000 + FAST_INTERVAL, processed = 1, usedMicros = 500_000, version = 2), first.plan)
        assertEquals(DemoEvent("p:0", "p", 1, 1_000_000, 1_300_000, 500_000, EventOutcome.SIMULATED), first.event)
        // With two of three rounds done and 1_000_000 used, the third round completes the plan.
        val last = PlanEngine.tick(plan.copy(processed = 2, usedMicros = 1_000_000), 1_000_000)
        assertEquals(PlanStatus.COMPLETED, last.plan.status)
        assertEquals(3, last.event!!.round)
    }

    @Test
    fun tickMissedWithItsCap() {
        val long = plan.copy(rounds = 10, budgetMicros = 5_000_000)
        // Forty minutes late, the expectation is one MISSED event with 3 skipped, processed at 3,
        // nextDueAt moved three intervals, and nothing spent.
        val late = PlanEngine.tick(long, 1_000_000 + 40 * 60_000)
        assertEquals(3, late.plan.processed)
        assertEquals(1_000_000 + 3 * FAST_INTERVAL, late.plan.nextDueAt)
        assertEquals(0L, late.plan.usedMicros)
        assertEquals(DemoEvent("p:0", "p", 1, 1_000_000, 1_000_000 + 40 * 60_000, 0, EventOutcome.MISSED, 3), late.event)
        // Only the rounds left are skipped.
        val capped = PlanEngine.tick(plan.copy(processed = 2), 1_000_000 + 40 * 60_000)
        assertEquals(3, capped.plan.processed)
        assertEquals(PlanStatus.COMPLETED, capped.plan.status)
        assertEquals(1, capped.event!!.skipped)
    }

    @Test
    fun tickBlocksOnBudgetAndUnknownInterval() {
        // 1_200_000 already used plus one 500_000 round would pass the 1_500_000 budget. The plan
        // becomes BLOCKED, with a zero-amount BUDGET_BLOCKED event and its due time and usage
        // unchanged.
        val blocked = PlanEngine.tick(plan.copy(usedMicros = 1_200_000), 1_000_000)
        assertEquals(plan.copy(usedMicros = 1_200_000, status = PlanStatus.BLOCKED, version = 2), blocked.plan)
        assertEquals(EventOutcome.BUDGET_BLOCKED, blocked.event!!.outcome)
        assertEquals(0L, blocked.event!!.amountMicros)
        // An intervalMs of 60_000 blocks the plan without an event.
        assertEquals(TickResult(plan.copy(intervalMs = 60_000, status = PlanStatus.BLOCKED, version = 2)), PlanEngine.tick(plan.copy(intervalMs = 60_000), 1_000_000))
    }

    @Test
    fun resumeRestartsOneIntervalFromNow() {
        val paused = plan.copy(status = PlanStatus.PAUSED)
        // Resuming at 5_000_000 sets nextDueAt to 5_000_000 + FAST_INTERVAL with the default
        // status. A plan that is not paused comes back unchanged.
        assertEquals(plan.copy(nextDueAt = 5_000_000 + FAST_INTERVAL, version = 2), PlanEngine.resume(paused, 5_000_000))
        assertEquals(plan, PlanEngine.resume(plan, 5_000_000))
    }
}
