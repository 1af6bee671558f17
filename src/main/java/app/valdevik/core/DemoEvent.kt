package app.valdevik.core

/**
 * One recorded round; skipped counts the rounds a MISSED event covers.
 */
data class DemoEvent(
    val id: String,
    val planId: String,
    val round: Int,
    val dueAt: Long,
    val recordedAt: Long,
    val amountMicros: Long,
    val outcome: EventOutcome,
    val skipped: Int = 0,
)
