/*
 * The three results PlanEngine.tick records for a round that is due.
 */
package app.valdevik.core

enum class EventOutcome { SIMULATED, MISSED, BUDGET_BLOCKED }
