package app.valdevik.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once, so all callers share one DataStore for this file name.
 */
internal val Context.preferences: DataStore<Preferences> by preferencesDataStore(name = "seeker_preferences")
