/*
 * Room row for the events table, built from a DemoEvent by copying its fields.
 */
package app.valdevik.storage

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.valdevik.core.DemoEvent

@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey val id: String,
    val planId: String,
    val round: Int,
    val dueAt: Long,
    val recordedAt: Long,
    val amountMicros: Long,
    val outcome: String,
    val skipped: Int,
) {
    companion object {
        /**
         * Fields are copied in order, and outcome is stored as its name string.
         */
        fun from(e: DemoEvent) = EventEntity(e.id, e.planId, e.round, e.dueAt, e.recordedAt, e.amountMicros, e.outcome.name, e.skipped)
    }
}
