/*
 * Returns true only when a payment exists, has not started, and at least one plan is RUNNING or
 * PAUSED.
 */
package app.valdevik

import app.valdevik.core.DemoPayment
import app.valdevik.storage.PlanEntity

internal class PaymentStartCheck(
  private val plans: List<PlanEntity>,
  private val payment: DemoPayment?
) {
  suspend operator fun invoke(): Boolean {
    return payment?.startedAt == null && payment != null && plans.any { it.status in listOf("RUNNING", "PAUSED") }
  }
}
