/*
 * Exposes the view model's loadSessions call as a plain () -> Unit callback.
 */
package app.valdevik.production

internal class LoadSessionsAction(private val receiver: ProductionViewModel) : () -> Unit {
    override operator fun invoke() = receiver.loadSessions()
}
