package app.valdevik

import app.valdevik.core.DemoPlan
import app.valdevik.core.PlanEngine
import app.valdevik.jobs.DemoScheduler

internal class CreatePlan(
  private val plan: DemoPlan,
  private val vm: AppViewModel,
  private val onDone: (String) -> Unit
) {
  suspend operator fun invoke() {
    val now = System.currentTimeMillis()
    // Fifteen-minute plans get their first run shortly after creation.
    val effectivePlan = if (plan.intervalMs == PlanEngine.FAST_INTERVAL) {
      // Created at now, such a plan's first run is due at now + 30_000 ms.
      plan.copy(nextDueAt = now + 30_000L)
    } else {
      plan
    }
    vm.repo.create(effectivePlan, now)
    vm.app.preferences.activateDemoPayment(now)
    DemoScheduler.repair(vm.app, vm.repo)
    onDone(effectivePlan.id)
  }
}
