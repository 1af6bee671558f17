/*
 * Drives an account screen backed by a remote API and a wallet: wallet sign-in, an SGT check, the
 * session list, account export, logout and account deletion. Results reach the UI only through the
 * public state flows, and `message` carries a string resource id for the latest outcome. A pending
 * deletion blocks sign-in, deletion and SGT checks until it resolves. Startup reconciles any
 * deletion left over from an earlier run before it restores the wallet and loads the profile. The
 * `failed` method turns an error into a message and clears the profile and sessions on
 * authentication errors.
 */
package app.valdevik.production

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valdevik.R
import app.valdevik.core.SgtCheckController
import app.valdevik.core.SgtCheckState
import app.valdevik.core.SgtFailure
import app.valdevik.core.SiwsLoginChallenge
import app.valdevik.identity.EncryptedWalletCache
import app.valdevik.storage.Preferences
import com.talletec.seekerconnect.DappIdentity
import com.talletec.seekerconnect.SeekerConnect
import com.talletec.seekerconnect.SeekerConnectConfig
import com.talletec.seekerconnect.SeekerConnectException
import com.talletec.seekerconnect.SeekerSignInPayload
import com.talletec.seekerconnect.android.MwaSeekerLink
import com.talletec.seekerconnect.compose.SeekerConnectDialogState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

internal class ProductionViewModel(application: Application) : AndroidViewModel(application) {
  private val preferences = Preferences(application)
  /**
   * Starts collecting at once, so the value is "zh-Hans" until the stored preference arrives.
   */
  val language = preferences.language.stateIn(viewModelScope, SharingStarted.Eagerly, "zh-Hans")
  val profile = MutableStateFlow<ProductionProfile?>(null)
  val sgtCheckState = MutableStateFlow<SgtCheckState>(SgtCheckState.Idle)
  val sessions = MutableStateFlow<ProductionSessionList?>(null)
  val deletionState = MutableStateFlow<DeletionLocalState?>(null)
  val busy = MutableStateFlow(false)
  val catalogLoaded = MutableStateFlow(false)
  val message = MutableStateFlow<Int?>(null)
  val dialogs = SeekerConnectDialogState()
  val api by lazy { ProductionApiClient(application, "https://api.production.example", "https://api.production.example") }
  private val sgtController = SgtCheckController()
  /**
   * Built on first use; the presenter gets the same `dialogs` object the UI exposes, so wallet
   * prompts appear through it.
   */
  private val wallet by lazy {
    SeekerConnect<ComponentActivity>(SeekerConnectConfig(DappIdentity("LoopKivo Test", "https://api.production.example")), MwaSeekerLink(application), EncryptedWalletCache(application, "production_wallet_v1"), ProductionWalletPresenter(dialogs))
  }
  init {
    // The order matters: deletion leftovers are cleaned up before the wallet is restored, so a
    // deleted account's wallet session is not brought back.
    action {
      deletionState.value = api.deletionState()
      // A pending deletion is finished only if recovery returns a result. A completed one is
      // finished again only if its local cleanup was never confirmed. With no deletion state,
      // nothing happens.
      when (val state = deletionState.value) {
        is DeletionLocalState.Pending -> if (api.recoverDeletion() != null) finishDeletion()
        is DeletionLocalState.Completed -> if (!state.localCleanupConfirmed) finishDeletion()
        null -> Unit
      }
      wallet.restore()
      setProfile(api.profile())
      api.catalog()
      catalogLoaded.value = true
    }
  }
  private fun setProfile(value: ProductionProfile?) {
    // The controller is keyed by "id|address", or null when signed out, and its state is copied
    // into the flow after each rebind.
    sgtController.bind(value?.let { "${it.id}|${it.address}" })
    sgtCheckState.value = sgtController.state
    profile.value = value
  }
  /**
   * Binding null first and then the current key always changes the key, even when the profile is
   * the same.
   */
  private fun clearSgt() {
    sgtController.bind(null)
    sgtController.bind(profile.value?.let { "${it.id}|${it.address}" })
    sgtCheckState.value = sgtController.state
  }

  fun checkSgt() {
    if (deletionState.value is DeletionLocalState.Pending) return
    val current = profile.value ?: return
    action {
      sgtController.bind("${current.id}|${current.address}")
      // If `begin` returns null, the block returns without publishing a state.
      val ticket = sgtController.begin() ?: return@action
      sgtCheckState.value = sgtController.state
      try {
        sgtController.complete(ticket, api.checkSgt(), System.currentTimeMillis())
      } catch (cancelled: CancellationException) {
        sgtController.fail(ticket, SgtFailure.UNAVAILABLE)
        throw cancelled
      } catch (error: Exception) {
        val apiError = error as? ProductionApiException
        // For example, code "RATE_LIMITED" maps to RATE_LIMITED; a non-API error or any other code
        // maps to UNAVAILABLE.
        val failure = when (apiError?.code) {
          "SGT_QUERY_DISABLED" -> SgtFailure.DISABLED
          "RATE_LIMITED" -> SgtFailure.RATE_LIMITED
          else -> SgtFailure.UNAVAILABLE
        }
        sgtController.fail(ticket, failure)
        // Authentication errors are rethrown after the failure is recorded, so they leave this
        // block instead of being absorbed.
        if (apiError?.code in setOf("AUTH_REQUIRED", "SESSION_INVALID", "SESSION_REPLAYED", "SESSION_REAUTH_REQUIRED")) throw error
      } finally {
        // Runs on every exit, so the flow always shows the controller's final state.
        sgtCheckState.value = sgtController.state
      }
    }
  }

  fun failed(error: Exception) {
    // Clearing the profile through `setProfile` also unbinds the SGT controller.
    if (error is ProductionApiException && error.code in setOf("AUTH_REQUIRED", "SESSION_INVALID", "SESSION_REPLAYED", "SESSION_REAUTH_REQUIRED")) {
      setProfile(null)
      sessions.value = null
    }
    // Checks are ordered: the two deletion codes come first, and then a pending deletion overrides
    // any other error. For example, a wallet error while a deletion is Pending yields
    // production_deletion_unknown.
    message.value = when {
      error is ProductionApiException && error.code == "DELETION_PROOF_INVALID" -> R.string.production_deletion_expired
      error is ProductionApiException && error.code == "DELETION_SCOPE_UNSUPPORTED" -> R.string.production_deletion_scope_changed
      deletionState.value is DeletionLocalState.Pending -> R.string.production_deletion_unknown
      error is SeekerConnectException -> walletFailureMessage(error.code)
      else -> R.string.production_operation_failed
    }
  }
  fun setLanguage(value: String) = action { preferences.setLanguage(value) }
  /**
   * `catalogLoaded` is set only if the catalog call returns, and the profile is fetched after
   * that.
   */
  fun refresh() = action { api.catalog(); catalogLoaded.value = true; setProfile(api.profile()) }
  private fun payload(challenge: SiwsLoginChallenge) = SeekerSignInPayload(challenge.domain, challenge.address, challenge.statement, challenge.uri, challenge.version, challenge.chainId, challenge.nonce, challenge.issuedAt, challenge.expirationTime, challenge.notBefore, challenge.id)
  suspend fun signIn(host: ComponentActivity) {
    // `busy` stops a second sign-in or a deletion from overlapping this one.
    if (busy.value || deletionState.value is DeletionLocalState.Pending) return
    busy.value = true
    try {
      // Re-reads the deletion state instead of trusting the cached flow, which may be stale.
      val state = api.deletionState()
      if (state is DeletionLocalState.Pending) {
        deletionState.value = state
        return
      }
      if (state is DeletionLocalState.Completed && !state.localCleanupConfirmed) finishDeletion()
      // Reuses the first authorized account if there is one, or else connects. An empty account
      // list makes `first()` throw, and that lands in the generic catch.
      val address = wallet.authorization.value?.accounts?.firstOrNull()?.address ?: wallet.connect(host).accounts.first().address
      val challenge = api.challenge(address)
      val authorization = wallet.signIn(host, payload(challenge))
      api.complete(challenge, authorization)
      setProfile(api.profile())
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (error: Exception) {
      // After a wallet error, control returns to the host before the message is set.
      if (error is SeekerConnectException) returnFromFailedWallet(host)
      failed(error)
    } finally {
      busy.value = false
    }
  }
  fun loadSessions() = action { sessions.value = api.sessions() }
  /**
   * The list is reloaded after the revoke, so it shows the sessions that remain.
   */
  fun revokeOthers() = action { api.revokeOtherSessions(); sessions.value = api.sessions(); message.value = R.string.production_other_sessions_revoked }
  fun exportAccount(uri: Uri) = action {
    val json = api.exportAccount()
    // The file write runs off the main thread, and the success message is set only after it
    // completes.
    withContext(Dispatchers.IO) {
      writeAccountExport(uri, json)
    }
    message.value = R.string.production_export_saved
  }
  /**
   * Local session and wallet are cleared before the cleanup is confirmed. If a step throws, the
   * confirmation is skipped and the Completed state stays unconfirmed, so startup runs this again.
   */
  private suspend fun finishDeletion() {
    api.clearLocalSession()
    wallet.disconnect()
    setProfile(null)
    sessions.value = null
    api.confirmDeletionCleanup()
    deletionState.value = api.deletionState()
  }
  suspend fun deleteAccount(host: ComponentActivity) {
    if (busy.value || deletionState.value is DeletionLocalState.Pending) return
    // Deletion needs a signed-in profile; without one the call does nothing.
    val address = profile.value?.address ?: return
    // The SGT state is reset before any deletion request is sent.
    clearSgt()
    busy.value = true
    try {
      val challenge = api.deletionChallenge(address)
      val authorization = wallet.signIn(host, payload(challenge))
      api.completeDeletion(challenge, authorization)
      finishDeletion()
      message.value = R.string.production_deletion_completed
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (error: Exception) {
      if (error is SeekerConnectException) returnFromFailedWallet(host)
      // Must run before failed(), which reads deletionState to choose the message. A failed re-read
      // leaves the last state; the one in finally reports it.
      runCatching { api.deletionState() }.onSuccess { deletionState.value = it }
      failed(error)
    } finally {
      // Re-read on every exit, so a deletion the server left pending blocks later sign-in and
      // deletion; busy is cleared even when the re-read fails.
      try {
        deletionState.value = api.deletionState()
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (error: Exception) {
        failed(error)
      } finally {
        busy.value = false
      }
    }
  }
  /**
   * Cleanup and the success message happen only when recovery returns a result.
   */
  fun recoverDeletion() = action { if (api.recoverDeletion() != null) { finishDeletion(); message.value = R.string.production_deletion_completed } }
  /**
   * Local state is cleared whether or not the server confirmed the revocation; `revoked` only
   * chooses the message. If `api.logout` throws, nothing local is cleared.
   */
  fun logout() = action { clearSgt(); val revoked = api.logout(); wallet.disconnect(); setProfile(null); sessions.value = null; message.value = if (revoked) R.string.production_signed_out else R.string.production_signout_pending }
}
