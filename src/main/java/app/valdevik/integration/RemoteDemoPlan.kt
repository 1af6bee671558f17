/*
 * Holds one plan's status, amount strings, round counts and optional next due time.
 */
package app.valdevik.integration

data class RemoteDemoPlan(
    val id: String, val status: String, val amountMicros: String,
    val totalMicros: String, val rounds: Int, val processed: Int?, val nextDueAt: String?,
)
