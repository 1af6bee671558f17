/*
 * States of a DemoPlan; tick advances only plans that are RUNNING.
 */
package app.valdevik.core

enum class PlanStatus { RUNNING, PAUSED, COMPLETED, STOPPED, BLOCKED }
