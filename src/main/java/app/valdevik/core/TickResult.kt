/*
 * Pairs a DemoPlan with an optional DemoEvent, defaulting to no event.
 */
package app.valdevik.core

data class TickResult(
    val plan: DemoPlan,
    val event: DemoEvent? = null
)
