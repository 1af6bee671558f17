package app.valdevik.core

/**
 * A plan seen together with the demo payment.
 */
data class PaidPlan(val plan: DemoPlan, val payment: DemoPayment?) {
    fun observation() = FuseObservation(plan.id, plan.status, DemoBilling.periodEnd(payment))
}
