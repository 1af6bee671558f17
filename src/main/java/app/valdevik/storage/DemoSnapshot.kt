/*
 * Bundles plan rows and event rows into one immutable value.
 */
package app.valdevik.storage

data class DemoSnapshot(
    val plans: List<PlanEntity>,
    val events: List<EventEntity>,
)
