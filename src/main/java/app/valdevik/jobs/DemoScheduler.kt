/*
 * Aligns WorkManager with the stored plans: with no RUNNING plan it cancels the periodic
 * "demo-repair" work; otherwise it keeps a 15-minute periodic DemoWorker. It also queues one
 * delayed one-shot DemoWorker per running plan. Each delay is nextDueAt minus now, floored at
 * zero, so a step due 5000 ms ago runs at once.
 */
package app.valdevik.jobs

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.valdevik.storage.DemoRepository
import java.util.concurrent.TimeUnit

object DemoScheduler {
    /**
     * Every request this object enqueues carries this tag.
     */
    const val TAG = "seeker-demo-only"

    suspend fun repair(context: Context, repository: DemoRepository) {
        val work = WorkManager.getInstance(context)
        // Only the exact status string "RUNNING" counts; any other value is ignored.
        val running = repository.db.dao().plans().filter { it.status == "RUNNING" }
        if (running.isEmpty()) {
            work.cancelUniqueWork("demo-repair")
            return
        }
        // KEEP leaves an already queued periodic request in place instead of restarting its
        // 15-minute cycle.
        work.enqueueUniquePeriodicWork(
            "demo-repair",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(DemoWorker::class.java, 15, TimeUnit.MINUTES).addTag(TAG).build(),
        )
        // One request per plan step; the unique name keeps a step from being queued twice.
        running.forEach { plan ->
            work.enqueueUniqueWork(
                "demo-${plan.id}-${plan.processed}-${plan.nextDueAt}",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(DemoWorker::class.java)
                    .setInitialDelay((plan.nextDueAt - System.currentTimeMillis()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .addTag(TAG).build(),
            )
        }
    }
}
