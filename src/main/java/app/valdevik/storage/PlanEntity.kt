/*
 * Maps a DemoPlan to and from a Room row in the plans table. `from` copies every plan field plus a
 * createdAt supplied by the caller, and `domain` reverses the mapping and drops createdAt. The
 * plan status is stored as its enum name.
 */
package app.valdevik.storage

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.valdevik.core.DemoPlan
import app.valdevik.core.PlanStatus

/** Stored form of a [DemoPlan]; [status] holds the [PlanStatus] name. */
@Entity(tableName = "plans")
data class PlanEntity(
    @PrimaryKey val id: String,
    val amountMicros: Long,
    val rounds: Int,
    val budgetMicros: Long,
    val nextDueAt: Long,
    val intervalMs: Long,
    val zoneId: String,
    val processed: Int,
    val usedMicros: Long,
    val status: String,
    val version: Int,
    val createdAt: Long,
) {
    /**
     * Rebuilds the plan by looking up the status by name. A stored string that matches no
     * PlanStatus constant makes valueOf throw IllegalArgumentException instead of returning a
     * plan.
     */
    fun domain() = DemoPlan(
        id = id,
        amountMicros = amountMicros,
        rounds = rounds,
        budgetMicros = budgetMicros,
        nextDueAt = nextDueAt,
        intervalMs = intervalMs,
        zoneId = zoneId,
        processed = processed,
        usedMicros = usedMicros,
        status = PlanStatus.valueOf(status),
        version = version,
    )

    companion object {
        // DemoPlan has no createdAt, so the caller must pass one each time a row is built from a
        // plan.
        fun from(p: DemoPlan, createdAt: Long) = PlanEntity(
            id = p.id,
            amountMicros = p.amountMicros,
            rounds = p.rounds,
            budgetMicros = p.budgetMicros,
            nextDueAt = p.nextDueAt,
            intervalMs = p.intervalMs,
            zoneId = p.zoneId,
            processed = p.processed,
            usedMicros = p.usedMicros,
            status = p.status.name,
            version = p.version,
            createdAt = createdAt,
        )
    }
}
