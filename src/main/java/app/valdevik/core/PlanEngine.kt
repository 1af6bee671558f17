/*
 * Checks plan settings and moves a DemoPlan forward without changing the one passed in. Each
 * change returns a copy with version raised by one. tick pairs a due round with a DemoEvent marked
 * simulated, missed or budget-blocked. resume restarts a paused plan one interval after now.
 */
package app.valdevik.core

object PlanEngine {
    const val MAX_ROUNDS = 365
    const val MAX_BUDGET_MICROS = 1_000_000_000L
    const val FAST_INTERVAL = 15 * 60 * 1_000L
    const val DAILY_INTERVAL = 24 * 60 * 60 * 1_000L
    fun validationError(amount: Long, rounds: Int, budget: Long): String? {
        if (amount <= 0L || amount > MAX_BUDGET_MICROS) return "INVALID_AMOUNT"
        if (rounds !in 1..MAX_ROUNDS) return "INVALID_ROUNDS"
        // multiplyExact throws on Long overflow, and runCatching turns that into INVALID_AMOUNT.
        // For example, 1_000_000 × 365 = 365_000_000, so the budget must be at least that and at
        // most MAX_BUDGET_MICROS.
        val required = runCatching { Math.multiplyExact(amount, rounds.toLong()) }.getOrNull() ?: return "INVALID_AMOUNT"
        return if (budget < required || budget > MAX_BUDGET_MICROS) "INVALID_BUDGET" else null
    }
    fun tick(plan: DemoPlan, now: Long): TickResult {
        // A plan that is not running, or not yet due, comes back unchanged with no event.
        if (plan.status != PlanStatus.RUNNING || now < plan.nextDueAt) return TickResult(plan)
        // An unsupported interval, or having no rounds left, blocks the plan and emits no event.
        if (plan.intervalMs !in listOf(FAST_INTERVAL, DAILY_INTERVAL) || plan.processed >= plan.rounds) return TickResult(plan.copy(status = PlanStatus.BLOCKED, version = plan.version+1))
        // How late a round may run before it counts as missed
        val tolerance = if (plan.intervalMs == FAST_INTERVAL) 5 * 60 * 1_000L else 30 * 60 * 1_000L
        val late = now - plan.nextDueAt
        // The id combines the plan id with the zero-based round index, so ticking the same round
        // again gives the same id.
        val eventId = "${plan.id}:${plan.processed}"
        if (late > tolerance) {
            // Skip every round that fell due while late, capped at the rounds left
            val missed = minOf(late / plan.intervalMs + 1L, (plan.rounds - plan.processed).toLong()).toInt()
            val next = plan.processed + missed
            return TickResult(
                plan.copy(nextDueAt = plan.nextDueAt + missed * plan.intervalMs, processed = next, status = if (next >= plan.rounds) PlanStatus.COMPLETED else PlanStatus.RUNNING, version = plan.version + 1),
                DemoEvent(eventId, plan.id, plan.processed + 1, plan.nextDueAt, now, 0L, EventOutcome.MISSED, missed),
            )
        }
        // Checks the budget left, not the total. A blocked plan keeps its processed count and
        // nextDueAt, and the event amount is zero.
        if (plan.amountMicros <= 0L || plan.usedMicros < 0L || plan.budgetMicros - plan.usedMicros < plan.amountMicros) {
            return TickResult(plan.copy(status = PlanStatus.BLOCKED, version = plan.version + 1),
                DemoEvent(eventId, plan.id, plan.processed + 1, plan.nextDueAt, now, 0L, EventOutcome.BUDGET_BLOCKED))
        }
        val next = plan.processed + 1
        return TickResult(plan.copy(nextDueAt = plan.nextDueAt + plan.intervalMs, processed = next, usedMicros = plan.usedMicros + plan.amountMicros, status = if (next >= plan.rounds) PlanStatus.COMPLETED else PlanStatus.RUNNING, version = plan.version + 1),
            DemoEvent(eventId, plan.id, next, plan.nextDueAt, now, plan.amountMicros, EventOutcome.SIMULATED))
    }
    fun resume(plan: DemoPlan, now: Long): DemoPlan = if (plan.status != PlanStatus.PAUSED) plan else plan.copy(nextDueAt = now + plan.intervalMs, status = PlanStatus.RUNNING, version = plan.version + 1)
    fun withPayment(plan: DemoPlan, payment: DemoPayment?) = PaidPlan(plan, payment)
}
