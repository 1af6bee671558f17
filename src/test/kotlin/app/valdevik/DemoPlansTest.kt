/*
 * Tests the demo plan flow on Robolectric through DemoTestBase helpers: draft persistence, preview
 * validation and scheduling, plan state changes, clearing and JSON export. Most steps run through
 * act and then read the stored plans, events or preferences directly.
 */
package app.valdevik

import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.valdevik.core.DemoPlan
import app.valdevik.storage.Draft
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoPlansTest : DemoTestBase() {
    @Test
    fun draftIsSavedForTheNextStart() {
        val edited = Draft("1.25", "4", "5", fast = false, time = "07:30", zone = "Europe/Paris")
        vm.updateDraft(edited)
        // Waiting for the stored draft first means model("next") is asked for only after the edit
        // is persisted.
        until { runBlocking { app.preferences.draft.first() } == edited }
        val next = model("next")
        until { next.draft.value == edited }
    }

    @Test
    fun previewValidatesAndSchedulesFastOrDaily() {
        val now = Instant.parse("2024-05-01T22:00:00Z").toEpochMilli()
        vm.updateDraft(Draft("0.5", "7", "3.5", fast = true, zone = "UTC"))
        // Fast mode: 0.5 becomes 500_000 micros, the first run is 30 seconds after now and the
        // interval is 900_000 ms, which is 15 minutes.
        assertEquals(DemoPlan("a", 500_000, 7, 3_500_000, now + 30_000, 900_000, "UTC"), vm.preview("a", now))
        vm.updateDraft(Draft("0.5", "7", "3.5", fast = false, time = "09:00", zone = "UTC"))
        // With now at 22:00 UTC the daily 09:00 slot has passed for the day, so the next run is
        // 09:00 the following day with an 86_400_000 ms interval.
        assertEquals(Instant.parse("2024-05-02T09:00:00Z").toEpochMilli() to 86_400_000L, vm.preview("b", now)!!.let { it.nextDueAt to it.intervalMs })
        // A budget short of every round, a bad zone and a bad amount are all refused.
        listOf(Draft("0.5", "8", "3.5"), Draft(zone = "Mars/Base"), Draft(amount = "0,5")).forEach {
            // Eight rounds of 0.5 need 4, more than the 3.5 budget, and "0,5" uses a comma where
            // the other drafts use a point.
            vm.updateDraft(it)
            assertNull(vm.preview("c", now))
        }
    }

    @Test
    fun pauseResumeStopAndPauseAll() {
        val id = create()
        fun state() = plans().single().status
        act { pause(id) }
        assertEquals("PAUSED", state())
        act { resume(id) }
        assertEquals("RUNNING", state())
        act { pauseAll() }
        assertEquals("PAUSED", state())
        act { stop(id) }
        assertEquals("STOPPED", state())
        // With nothing running, the periodic repair is cancelled.
        val repair = WorkManager.getInstance(app).getWorkInfosForUniqueWork("demo-repair").get()
        // distinct collapses the entries to their states, so this needs at least one repair entry
        // and every one of them cancelled.
        assertEquals(listOf(WorkInfo.State.CANCELLED), repair.map { it.state }.distinct())
    }

    @Test
    fun clearRemovesPlansRecordsAndPayment() {
        create()
        act { simulatePayment("USDT") }
        act { clearDemo() }
        // A zero sum shows that the plans and the event records are both empty.
        assertEquals(0, plans().size + runBlocking { dao.events() }.size)
        assertNull(runBlocking { app.preferences.demoPayment.first() })
    }

    @Test
    fun exportWritesTheDemoDataAsJson() {
        val id = create()
        // A longer earlier file must not leave bytes behind.
        val file = File(app.cacheDir, "export.json").apply { writeText(" ".repeat(20_000) + "tail") }
        act { export(Uri.fromFile(file)) }
        assertEquals(R.string.export_done, vm.message.value)
        val text = file.readText()
        val plan = JSONObject(text).getJSONArray("plans").getJSONObject(0)
        // Had the file not been truncated, the text would end in "tail" rather than "}";
        // amountMicros is read with getString, so the number compares as "500000".
        assertEquals(listOf(true, id, "500000"), listOf(text.trimEnd().endsWith("}"), plan.getString("id"), plan.getString("amountMicros")))
    }
}
