package com.talletec.seekerconnect

/**
 * Base interface for presenting UX during wallet interactions.
 */
public interface SeekerConnectPresenter {
  /**
   * Show, e.g., a sheet prompting to open the transport.
   *
   * It is expected that return value will be invoked to dismiss the interaction interface.
   *
   * @param[cancel] Cancellation callback to be invoked in case the request was cancelled.
   */
  public fun interactionStarted(cancel: () -> Unit): () -> Unit

  /**
   * Called when the interaction fails.
   *
   * @param[error] Error describing the failure.
   */
  public fun interactionFailed(error: SeekerConnectException)

  /**
   * Null [SeekerConnectPresenter] implementation which makes no UI calls.
   */
  public companion object None : SeekerConnectPresenter {
    // Returns a no-op dismiss callback. The cancel callback is never stored or invoked.
    override fun interactionStarted(cancel: () -> Unit): () -> Unit {
      return {}
    }

    // The failure is dropped without any UI.
    override fun interactionFailed(error: SeekerConnectException) {}
  }
}
