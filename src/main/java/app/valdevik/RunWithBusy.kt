package app.valdevik

import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.runWithBusy(
    failureMessage: Int,
    block: suspend () -> Unit
) = try {
    block()
} catch (cancelled: CancellationException) {
    // Rethrown so cancellation propagates and never shows as a failure message.
    throw cancelled
} catch (failure: Exception) {
    // An already active session gets its own message instead of the generic failure.
    message.value = if (failure.message == "ACTIVE_EXISTS") {
        R.string.active_exists
    } else {
        failureMessage
    }
} finally {
    // Cleared on every outcome, including cancellation.
    busy.value = false
}
