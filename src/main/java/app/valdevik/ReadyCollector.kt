/*
 * Collects a Boolean flow and activates the demo payment at the current time on each true value.
 * False values are ignored, and failures post an error message.
 */
package app.valdevik

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class ReadyCollector(private val vm: AppViewModel) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    if (value) {
      try {
        vm.app.preferences.activateDemoPayment(System.currentTimeMillis())
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (e: Exception) {
        vm.message.value = R.string.operation_failed
      }
    }
  }
}
