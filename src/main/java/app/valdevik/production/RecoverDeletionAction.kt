/*
 * Exposes the view model's recoverDeletion call as a plain () -> Unit callback.
 */
package app.valdevik.production

internal class RecoverDeletionAction(private val receiver: ProductionViewModel) : () -> Unit {
    override operator fun invoke() = receiver.recoverDeletion()
}
