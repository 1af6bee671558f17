/*
 * Exposes the view model's logout call as a plain () -> Unit callback.
 */
package app.valdevik.production

internal class LogoutAction(private val receiver: ProductionViewModel) : () -> Unit {
    override operator fun invoke() = receiver.logout()
}
