/*
 * Runs SgtLookup().check on one address and stores the result only if that address is still the
 * first authorized account; any other exception posts a failure message.
 */
package app.valdevik

import app.valdevik.identity.SgtLookup
import java.util.concurrent.CancellationException

internal class CheckSgtJob(
  private val address: String,
  private val vm: AppViewModel
) {
  suspend operator fun invoke() {
    try {
      val result = SgtLookup().check(address)
      // Only apply the result if the same account is still authorized.
      val current = vm.authorization.value?.accounts?.firstOrNull()?.address
      if (current == address) {
        vm.sgt.value = result
      }
    } catch (cancelled: CancellationException) {
      // Rethrown so that cancellation is not reported as a failed query.
      throw cancelled
    } catch (e: Exception) {
      vm.message.value = R.string.query_failed
    } finally {
      vm.checkingSgt.value = false
    }
  }
}
