package app.valdevik.production

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun ProductionViewModel.action(block: suspend () -> Unit) {
    // Runs one operation at a time; failures are reported through the message flow.
    if (busy.value) return
    busy.value = true
    viewModelScope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed(error)
        } finally {
            try {
                // The deletion state is re-read after every action, whether it succeeded or not; a
                // failed re-read is reported like a failed action.
                deletionState.value = api.deletionState()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed(error)
            } finally {
                // Cleared last, once the deletion state has been refreshed or failed to be.
                busy.value = false
            }
        }
    }
}
