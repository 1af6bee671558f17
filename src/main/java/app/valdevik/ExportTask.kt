/*
 * Serializes a repository snapshot of plans and event records into one JSON document marked as a
 * simulation-only demo export. It then writes the document, indented by two spaces, to the given
 * Uri through the content resolver.
 */
package app.valdevik

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

internal class ExportTask(private val vm: AppViewModel, private val uri: Uri) {
  suspend operator fun invoke() {
    val snapshot = vm.repo.snapshot()
    val root = JSONObject()
      .put("format", "valdevik-demo-v1")
      .put("simulationOnly", true)
      .put("exportedAt", System.currentTimeMillis())
      .put("amountUnit", "USDC micro-units (simulated)")
      .put("plans", JSONArray().apply {
        snapshot.plans.forEach {
          put(JSONObject()
            .put("id", it.id)
            .put("amountMicros", it.amountMicros.toString())
            .put("budgetMicros", it.budgetMicros.toString())
            .put("usedMicros", it.usedMicros.toString())
            .put("rounds", it.rounds)
            .put("processed", it.processed)
            .put("status", it.status)
            .put("nextDueAt", it.nextDueAt)
            .put("intervalMs", it.intervalMs)
            .put("zoneId", it.zoneId))
        }
      })
      .put("records", JSONArray().apply {
        snapshot.events.forEach {
          put(JSONObject()
            .put("id", it.id)
            .put("planId", it.planId)
            .put("round", it.round)
            .put("dueAt", it.dueAt)
            .put("recordedAt", it.recordedAt)
            .put("amountMicros", it.amountMicros.toString())
            .put("outcome", it.outcome)
            .put("skipped", it.skipped))
        }
      })
    // Mode "wt" truncates existing content so a shorter export leaves no stale bytes; if no stream
    // is returned, error throws IllegalStateException.
    vm.app.contentResolver.openOutputStream(uri, "wt")?.use {
      it.write(root.toString(2).toByteArray())
    } ?: error("EXPORT_FAILED")
  }
}
