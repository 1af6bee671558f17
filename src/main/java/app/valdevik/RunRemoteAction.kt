/*
 * Runs a remote action, marking the demo disconnected with an error message on failure, and clears
 * busy either way.
 */
package app.valdevik

import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.runRemoteAction(block: suspend () -> Unit) = try {
    block()
} catch (cancelled: CancellationException) {
    // Rethrown so that cancellation propagates instead of showing a failure.
    throw cancelled
} catch (failure: Exception) {
    remoteDemoConnected.value = false
    message.value = R.string.remote_demo_failed
} finally {
    busy.value = false
}
