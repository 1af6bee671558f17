/*
 * Finds the epoch millisecond when the given hour and minute next occur in the zone, strictly
 * after now: today if still ahead, otherwise tomorrow.
 */
package app.valdevik.core

import java.time.Instant
import java.time.ZoneId

object Schedule {
    fun nextDaily(now: Long, hour: Int, minute: Int, zone: ZoneId): Long {
        val current = Instant.ofEpochMilli(now).atZone(zone)
        var candidate = current.toLocalDate().atTime(hour, minute).atZone(zone)
        if (!candidate.toInstant().isAfter(current.toInstant())) {
            candidate = current.toLocalDate().plusDays(1).atTime(hour, minute).atZone(zone)
        }
        return candidate.toInstant().toEpochMilli()
    }
}
