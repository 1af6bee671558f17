package app.valdevik.production

import com.talletec.seekerconnect.SeekerConnectException
import com.talletec.seekerconnect.SeekerConnectPresenter

/** Forwards interaction progress to [progress] but leaves wallet failures to the caller. */
internal class ProductionWalletPresenter(
    private val progress: SeekerConnectPresenter,
) : SeekerConnectPresenter by progress {
    /**
     * Failures are dropped here so the caller can show its own message.
     */
    override fun interactionFailed(error: SeekerConnectException) = Unit
}
