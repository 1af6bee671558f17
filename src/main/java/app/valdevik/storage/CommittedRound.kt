/*
 * Pairs one DemoEvent with a PlanStatus so both return together.
 */
package app.valdevik.storage

import app.valdevik.core.DemoEvent
import app.valdevik.core.PlanStatus

data class CommittedRound(
    val event: DemoEvent,
    val status: PlanStatus,
)
