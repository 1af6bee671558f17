/*
 * Writes the export JSON to a user-chosen document, truncating it first through mode "wt".
 */
package app.valdevik.production

import android.app.Application
import android.net.Uri

internal fun ProductionViewModel.writeAccountExport(uri: Uri, json: String) {
    checkNotNull(getApplication<Application>().contentResolver.openOutputStream(uri, "wt"))
        .bufferedWriter().use { it.write(json) }
}
