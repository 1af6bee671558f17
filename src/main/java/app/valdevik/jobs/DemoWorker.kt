/*
 * Runs all due simulation rounds at the current time, calls DemoScheduler.repair, then posts a
 * notice for each committed round that NoticePolicy maps to one.
 */
package app.valdevik.jobs

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.valdevik.SeekerApplication
import app.valdevik.core.NoticePolicy
import java.util.concurrent.CancellationException

class DemoWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val app = applicationContext as SeekerApplication
        return try {
            val repo = app.repository
            val committed = repo.runDue(System.currentTimeMillis())
            // This runs only after runDue succeeds, and a throw from either call goes to the retry
            // branch.
            DemoScheduler.repair(applicationContext, repo)
            committed.forEach { round ->
                val notice = NoticePolicy.notice(round.event.outcome, round.status)
                    ?: return@forEach
                try {
                    DemoNotifier(applicationContext).post(notice)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // A failed post is logged and skipped, so later rounds still get notices and
                    // the job still succeeds.
                    Log.w("ValdeVik", "Unable to post local simulation notice")
                }
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // This retries while runAttemptCount is 0, 1 or 2, and fails from the fourth run on.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
}
