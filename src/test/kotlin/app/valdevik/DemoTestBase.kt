package app.valdevik

import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration as WorkConfiguration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.valdevik.storage.Draft
import app.valdevik.storage.preferences
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

/** Starts the app's demo side as the start does: test WorkManager, key store, an AppViewModel. */
abstract class DemoTestBase {
    val app: SeekerApplication get() = ApplicationProvider.getApplicationContext()
    val dao get() = app.repository.db.dao()
    private val store = ViewModelStore()
    lateinit var vm: AppViewModel

    fun model(key: String = "main") = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[key, AppViewModel::class.java]

    @Before
    fun startApp() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, WorkConfiguration.Builder().setExecutor(SynchronousExecutor()).build())
        clearSettings()
        vm = model()
    }

    /**
     * The DataStore runs each edit's transform on the caller's thread, the main one here: edits
     * still pending when a test ends would block it for later tests. Clearing stops the collectors.
     */
    @After
    fun settle() {
        until { !vm.busy.value }
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        store.clear()
        clearSettings()
    }

    /** The DataStore outlives a test: each one starts and ends with empty settings. */
    private fun clearSettings() = runBlocking<Unit> { (app as Context).preferences.edit { it.clear() } }

    /** Runs the main looper (where the model's coroutines resume) until [done] holds. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        error("timed out")
    }

    /** Calls a gated model action and waits until it is no longer busy. */
    fun act(action: AppViewModel.() -> Unit) {
        vm.action()
        until { !vm.busy.value }
    }

    fun localized(tag: String, id: Int): String =
        app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }).getString(id)

    fun plans() = runBlocking { dao.plans() }

    fun create(draft: Draft = Draft("0.5", "2", "1")): String {
        vm.updateDraft(draft)
        var id: String? = null
        vm.create(vm.preview(UUID.randomUUID().toString(), System.currentTimeMillis())!!) { id = it }
        until { id != null }
        return id!!
    }
}
