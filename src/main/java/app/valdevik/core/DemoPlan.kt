/*
 * Immutable state of a scheduled plan. PlanEngine reads it and returns changed copies with a
 * higher version; amounts are in micros and intervals in milliseconds.
 */
package app.valdevik.core

data class DemoPlan(
    val id: String,
    val amountMicros: Long,
    val rounds: Int,
    val budgetMicros: Long,
    val nextDueAt: Long,
    val intervalMs: Long,
    val zoneId: String,
    val processed: Int = 0,
    val usedMicros: Long = 0L,
    val status: PlanStatus = PlanStatus.RUNNING,
    val version: Int = 1,
)
