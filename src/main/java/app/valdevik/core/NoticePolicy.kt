/*
 * Decides whether a notice may be sent now, and which notice a round's outcome calls for.
 */
package app.valdevik.core

import java.time.LocalTime

object NoticePolicy {
    /**
     * Allows only a sentToday of 0 or 1, so at most two notices a day; with quiet mode on, also
     * requires 08:00 up to, but not including, 22:00.
     */
    fun allowed(localTime: LocalTime, sentToday: Int, quietEnabled: Boolean): Boolean =
        sentToday in 0..1 && (!quietEnabled || (localTime >= LocalTime.of(8, 0) && localTime < LocalTime.of(22, 0)))

    fun notice(outcome: EventOutcome, status: PlanStatus): NoticeKind? = when (outcome) {
        EventOutcome.MISSED -> NoticeKind.MISSED
        EventOutcome.BUDGET_BLOCKED -> NoticeKind.BLOCKED
        EventOutcome.SIMULATED -> if (status == PlanStatus.COMPLETED) NoticeKind.FINISHED else null
    }
}
