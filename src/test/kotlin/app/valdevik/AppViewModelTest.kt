/*
 * Checks that AppViewModel refuses a second plan while one is active. A test WorkManager with a
 * synchronous executor is set up before the model is built, and settle pumps the main looper until
 * the model's busy flag drops, so each create has finished before its results are read.
 */
package app.valdevik

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.valdevik.core.DemoPlan
import app.valdevik.core.PlanEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private fun AppViewModel.settle() {
        val deadline = System.currentTimeMillis() + 10_000
        // The do-while idles the looper at least once even if busy has not turned true yet, and
        // the 10-second deadline keeps a stuck flag from hanging the test.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (busy.value && System.currentTimeMillis() < deadline)
    }

    @Test
    fun createShowsActiveExistsForASecondPlan() {
        val app = ApplicationProvider.getApplicationContext<SeekerApplication>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Cleared at the end, so its collectors stop before later tests share the DataStore.
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        val now = System.currentTimeMillis()
        // Both plans share the same terms and start a minute from now; only the id differs.
        fun plan(id: String) = DemoPlan(id, 500_000, 7, 3_500_000, now + 60_000, PlanEngine.FAST_INTERVAL, "UTC")
        var created: String? = null
        vm.create(plan("00000000-0000-4000-8000-000000000001")) { created = it }
        vm.settle()
        assertEquals("00000000-0000-4000-8000-000000000001", created)
        assertNull(vm.message.value)
        vm.create(plan("00000000-0000-4000-8000-000000000002")) { created = it }
        vm.settle()
        assertEquals(R.string.active_exists, vm.message.value)
        // Still the first id, so the callback for the refused plan never overwrote it.
        assertEquals("00000000-0000-4000-8000-000000000001", created)
        store.clear()
    }
}
