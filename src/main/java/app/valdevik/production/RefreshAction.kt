/*
 * Exposes the view model's refresh call as a plain () -> Unit callback.
 */
package app.valdevik.production

internal class RefreshAction(private val receiver: ProductionViewModel) : () -> Unit {
    override operator fun invoke() = receiver.refresh()
}
