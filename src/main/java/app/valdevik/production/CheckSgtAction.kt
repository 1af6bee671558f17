/*
 * Exposes the view model's checkSgt call as a plain () -> Unit callback.
 */
package app.valdevik.production

internal class CheckSgtAction(private val receiver: ProductionViewModel) : () -> Unit {
    override operator fun invoke() = receiver.checkSgt()
}
