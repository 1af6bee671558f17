/*
 * Builds an SgtHoldingsSnapshot from a server JSON response. The top level and each token row must
 * have exactly the expected keys, text fields must be strings, and the snapshot must pass
 * valid(now). Any failure, including a bad status name or timestamp, becomes a single
 * IllegalArgumentException with the message INVALID_SGT_RESPONSE.
 */
package app.valdevik.production

import app.valdevik.core.SgtHoldingStatus
import app.valdevik.core.SgtHoldingToken
import app.valdevik.core.SgtHoldingsSnapshot
import java.time.Instant
import org.json.JSONObject

internal object ProductionSgtCodec {
    fun parse(json: JSONObject, now: Long): SgtHoldingsSnapshot = try {
        // A missing key and an extra key both fail this check.
        require(json.keys().asSequence().toSet() == setOf("status", "tokens", "checkedAt", "observedSlot", "chain", "commitment", "rewardEligibility", "deviceStatus"))
        val rows = json.getJSONArray("tokens")
        // Caps the response at 500 tokens before any row is read.
        require(rows.length() <= 500)
        val tokens = List(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            require(row.keys().asSequence().toSet() == setOf("mint", "memberNumber"))
            SgtHoldingToken(row.parseText("mint"), row.parseText("memberNumber"))
        }
        // A whole number may arrive as Int or Long, and both widen to Long; a decimal or text slot
        // fails.
        val observedSlot = when (val slot = json.get("observedSlot")) {
            is Int -> slot.toLong()
            is Long -> slot
            else -> throw IllegalArgumentException()
        }
        SgtHoldingsSnapshot(
            SgtHoldingStatus.valueOf(json.parseText("status")),
            tokens,
            Instant.parse(json.parseText("checkedAt")).toEpochMilli(),
            observedSlot,
            json.parseText("chain"),
            json.parseText("commitment"),
            json.parseText("rewardEligibility"),
            json.parseText("deviceStatus")
        ).also { require(it.valid(now)) }
    } catch (_: Exception) {
        throw IllegalArgumentException("INVALID_SGT_RESPONSE")
    }

    /**
     * Rejects non-string values instead of converting them to text.
     */
    private fun JSONObject.parseText(name: String): String {
        val value = get(name)
        require(value is String)
        return value
    }
}
