package app.valdevik

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchDemoTest : DemoTestBase() {
    private fun probe() {
        println("PROBE filesDir=" + app.filesDir)
        try { runBlocking { withTimeout(5000) { app.preferences.setQuietEnabled(false) } }; println("PROBE write ok") } catch (e: Throwable) { e.printStackTrace(System.out) }
        try { runBlocking { withTimeout(5000) { app.repository.db.dao().plans() } }; println("PROBE room ok") } catch (e: Throwable) { e.printStackTrace(System.out) }
    }
    @Test fun a() = probe()
    @Test fun b() = probe()
}
