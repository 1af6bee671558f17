package com.talletec.seekerconnect.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talletec.seekerconnect.SeekerConnectException
import com.talletec.seekerconnect.SeekerConnectPresenter

/**
 * Observable state of the Seeker Connect dialog: progress while a wallet
 * interaction is in flight, or the error code of the last failed one.
 */
class SeekerConnectDialogState internal constructor() : SeekerConnectPresenter {
    internal sealed interface Shown {
        /** A wallet interaction is in flight; [cancel] cancels it. */
        class Progress(val cancel: () -> Unit) : Shown
        class Error(val code: SeekerConnectException.Code) : Shown
    }

    /**
     * Null means no modal is shown. Composables reading this recompose when it changes.
     */
    internal var shown: Shown? by mutableStateOf(null)

    /**
     * A new interaction replaces whatever is shown, including an error. The returned closer does
     * nothing once a different state has replaced this one.
     */
    override fun interactionStarted(cancel: () -> Unit): () -> Unit {
        val inFlight = Shown.Progress(cancel)
        shown = inFlight
        return {
            // Only clear our own progress: a newer interaction's state must survive.
            if (shown === inFlight) shown = null
        }
    }

    /**
     * Replaces any progress without calling its cancel. That interaction's closer then leaves this
     * error in place.
     */
    override fun interactionFailed(error: SeekerConnectException) {
        shown = Shown.Error(error.code)
    }

    /**
     * Closes the modal, invoking the in-flight interaction's cancel hook first.
     * Dismissing an error needs no cancel.
     */
    internal fun dismiss() {
        (shown as? Shown.Progress)?.cancel?.invoke()
        shown = null
    }
}
