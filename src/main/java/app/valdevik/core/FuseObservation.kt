package app.valdevik.core

/**
 * What the automatic fuse watches; periodEnd is null without a started payment.
 */
data class FuseObservation(
    val planId: String,
    val status: PlanStatus,
    val periodEnd: Long?,
)
