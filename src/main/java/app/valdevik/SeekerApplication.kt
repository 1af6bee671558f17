package app.valdevik

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import app.valdevik.storage.DemoDatabase
import app.valdevik.storage.DemoRepository
import app.valdevik.storage.Preferences

/**
 * Provides WorkManager's configuration itself, so WorkManager starts on first use without a
 * startup provider.
 */
class SeekerApplication : Application(), Configuration.Provider {
    val database by lazy { Room.databaseBuilder(this, DemoDatabase::class.java, "seeker_demo.db").build() }
    val repository by lazy { DemoRepository(database) }
    val preferences by lazy { Preferences(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
