/*
 * One round of a run: its times, amount in micros and outcome.
 */
package app.valdevik.integration

data class RemoteDemoEvent(
    val round: Int,
    val rounds: Int,
    val scheduledAt: Long,
    val recordedAt: Long,
    val amountMicros: String,
    val outcome: String,
)
