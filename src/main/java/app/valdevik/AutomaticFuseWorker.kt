package app.valdevik

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.valdevik.core.FuseObservation
import app.valdevik.core.PlanEngine
import app.valdevik.core.PlanStatus
import app.valdevik.jobs.DemoScheduler
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Pauses running plans once the paid period of the demo payment has ended.
 */
class AutomaticFuseWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val app = applicationContext as SeekerApplication
        val payment = app.preferences.demoPayment.first()
        // Read again from storage, so a payment reset or plan change since enqueue is honoured.
        val end = periodEnd(app.repository.db.dao().plans().map { PlanEngine.withPayment(it.domain(), payment).observation() })
            ?: return Result.success()
        // Run early: retried until the period has ended.
        if (System.currentTimeMillis() < end) return Result.retry()
        app.repository.pauseAll()
        DemoScheduler.repair(app, app.repository)
        return Result.success()
    }

    companion object {
        const val NAME = "demo-fuse"

        private fun periodEnd(observations: List<FuseObservation>): Long? =
            observations.filter { it.status == PlanStatus.RUNNING }.mapNotNull { it.periodEnd }.minOrNull()

        /**
         * One unique work due at the earliest period end among running plans; none without one.
         */
        fun enqueue(context: Context, observations: List<FuseObservation>) {
            val work = WorkManager.getInstance(context)
            val end = periodEnd(observations)
            if (end == null) {
                work.cancelUniqueWork(NAME)
                return
            }
            work.enqueueUniqueWork(
                NAME,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(AutomaticFuseWorker::class.java)
                    .setInitialDelay((end - System.currentTimeMillis()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
                    .addTag(DemoScheduler.TAG).build(),
            )
        }
    }
}
