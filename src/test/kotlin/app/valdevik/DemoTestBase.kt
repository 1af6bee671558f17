package app.valdevik

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.valdevik.storage.Draft
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

/** Starts the app's demo side the way the start does: test WorkManager, key store, one AppViewModel. */
abstract class DemoTestBase {
    val app: SeekerApplication get() = ApplicationProvider.getApplicationContext()
    val dao get() = app.repository.db.dao()
    lateinit var vm: AppViewModel

    @Before
    fun startApp() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        vm = AppViewModel(app)
    }

    /** Runs the main looper (where the model's coroutines resume) until [done] holds. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        println("DUMP msg=${vm.message.value} busy=${vm.busy.value}")
        Thread.getAllStackTraces().forEach { (t, st) -> println("DUMP thread ${t.name}\n" + st.take(25).joinToString("\n") { "DUMP   $it" }) }
        error("timed out")
    }

    /** Calls a gated model action and waits until it is no longer busy. */
    fun act(action: AppViewModel.() -> Unit) {
        vm.action()
        until { !vm.busy.value }
    }

    fun plans() = runBlocking { dao.plans() }

    fun create(draft: Draft = Draft("0.5", "2", "1")): String {
        vm.updateDraft(draft)
        var id: String? = null
        vm.create(vm.preview(UUID.randomUUID().toString(), System.currentTimeMillis())!!) { id = it }
        until { id != null }
        return id!!
    }
}
