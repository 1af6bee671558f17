/*
 * Holds the screen state for local demo plans, preferences, the plan draft, wallet authorization
 * and the remote demo, and carries out the user's actions against them. Repository and preference
 * flows become StateFlows. The init block loads the draft once, feeds each plan/payment
 * combination to AutomaticFuseWorker and a ReadyCollector, and restores the wallet. Most actions
 * go through perform or remoteAction, which share the busy flag, so a new action is dropped while
 * another runs; connect and revoke check the same flag themselves. Failures reach the UI only as a
 * string resource id in message.
 */
package app.valdevik

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valdevik.core.Amounts
import app.valdevik.core.DemoPlan
import app.valdevik.core.PlanEngine
import app.valdevik.core.Schedule
import app.valdevik.identity.EncryptedWalletCache
import app.valdevik.identity.SgtResult
import app.valdevik.integration.DemoApiException
import app.valdevik.integration.LocalCatalogClient
import app.valdevik.integration.LocalDemoClient
import app.valdevik.integration.RemoteDemoBudget
import app.valdevik.integration.RemoteDemoEvent
import app.valdevik.integration.RemoteDemoPlan
import app.valdevik.jobs.DemoNotifier
import app.valdevik.jobs.DemoScheduler
import app.valdevik.storage.Draft
import com.talletec.seekerconnect.DappIdentity
import com.talletec.seekerconnect.SeekerConnect
import com.talletec.seekerconnect.SeekerConnectConfig
import com.talletec.seekerconnect.android.MwaSeekerLink
import com.talletec.seekerconnect.compose.SeekerConnectDialogState
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class AppViewModel(application: Application) : AndroidViewModel(application) {
  internal val app = application as SeekerApplication
  internal val repo = app.repository
  /**
   * String resource id for the UI to show, or null for none; each gated action clears it before
   * its block runs.
   */
  val message = MutableStateFlow<Int?>(null)
  val busy = MutableStateFlow(false)

  /**
   * A repository failure becomes operation_failed plus an empty list instead of an error.
   * WhileSubscribed(5_000) keeps the upstream running for 5 s after the last collector leaves, so
   * a short gap in collection does not restart it.
   */
  val plans = repo.plans
    .catch {
      message.value = R.string.operation_failed
      emit(emptyList())
    }.stateIn(
      viewModelScope,
      SharingStarted.WhileSubscribed(5_000),
      emptyList(),
    )
  val events = repo.events
    .catch {
      message.value = R.string.operation_failed
      emit(emptyList())
    }.stateIn(
      viewModelScope,
      SharingStarted.WhileSubscribed(5_000),
      emptyList(),
    )
  /**
   * Eagerly collects from construction, so the value is current before any screen subscribes; the
   * literal is only the initial value until the first emission.
   */
  val language = app.preferences.language
    .stateIn(viewModelScope, SharingStarted.Eagerly, "zh-Hans")
  val noticesEnabled = app.preferences.noticesEnabled
    .stateIn(viewModelScope, SharingStarted.Eagerly, false)
  val quietEnabled = app.preferences.quietEnabled
    .stateIn(viewModelScope, SharingStarted.Eagerly, true)
  val demoPayment = app.preferences.demoPayment
    .stateIn(viewModelScope, SharingStarted.Eagerly, null)
  /**
   * In-memory draft that the UI edits; updateDraft changes it at once and persists it afterwards.
   */
  val draft = MutableStateFlow(Draft())

  val dialogs = SeekerConnectDialogState()
  private val wallet = SeekerConnect(
    SeekerConnectConfig(
      DappIdentity(
        name = "Seeker Flow · Internal Test",
        uri = "https://valdevik.invalid",
      ),
    ),
    MwaSeekerLink(application),
    EncryptedWalletCache(application),
    dialogs,
  )
  val authorization = wallet.authorization
  /**
   * Cleared on connect, revoke, forget and at the start of each check, so a result from an earlier
   * state is not shown.
   */
  val sgt = MutableStateFlow<SgtResult?>(null)
  val checkingSgt = MutableStateFlow(false)
  /**
   * Null means the backend has not been checked yet.
   */
  val localBackendAvailable = MutableStateFlow<Boolean?>(null)
  val localBackendChecking = MutableStateFlow(false)

  private val remoteDemo = LocalDemoClient(application)
  val remoteDemoConnected = MutableStateFlow(false)
  val remoteDemoPlans = MutableStateFlow<List<RemoteDemoPlan>>(emptyList())
  val remoteDemoBudget = MutableStateFlow<RemoteDemoBudget?>(null)
  /**
   * Plan id paired with that plan's events, or null when none are shown; refresh, stop and
   * disconnect clear it because it may no longer match the plans.
   */
  val remoteDemoHistory = MutableStateFlow<Pair<String, List<RemoteDemoEvent>>?>(null)

  init {
    // first() reads a single value, so later preference emissions never overwrite edits made
    // through updateDraft.
    viewModelScope.launch { draft.value = app.preferences.draft.first() }
    viewModelScope.launch {
      // distinctUntilChanged enqueues the worker only when the observation list really changes,
      // not on equal re-emissions.
      combine(
        repo.plans,
        app.preferences.demoPayment,
      ) { list, payment ->
        list.map {
          PlanEngine.withPayment(it.domain(), payment).observation()
        }
      }.distinctUntilChanged().collect { observations ->
        AutomaticFuseWorker.enqueue(getApplication(), observations)
      }
    }
    viewModelScope.launch {
      combine(repo.plans, app.preferences.demoPayment) { list, payment -> PaymentStartCheck(list, payment)() }
        .collect(ReadyCollector(this@AppViewModel))
    }
    // Restore failures only set wallet_failed. Cancellation is rethrown so the coroutine still
    // cancels normally.
    viewModelScope.launch {
      try {
        wallet.restore()
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        message.value = R.string.wallet_failed
      }
    }
  }

  fun setLanguage(value: String) = perform { app.preferences.setLanguage(value) }
  /**
   * Same busy gate as perform, so remote actions and local actions never overlap. A
   * DemoApiException whose message is exactly "unauthorized" gets its own text; every other
   * failure maps to the generic remote error.
   */
  private fun remoteAction(block: suspend () -> Unit) {
    // The flag is checked and set on the calling thread before launching, so a second tap right
    // after the first returns here.
    if (busy.value) return
    busy.value = true
    viewModelScope.launch {
      try {
        message.value = null
        block()
      } catch (error: CancellationException) {
        throw error
      } catch (error: DemoApiException) {
        message.value =
          if (error.message == "unauthorized") {
            R.string.remote_demo_unauthorized
          } else {
            R.string.remote_demo_failed
          }
      } catch (_: Exception) {
        message.value = R.string.remote_demo_failed
      } finally {
        busy.value = false
      }
    }
  }

  private suspend fun loadRemoteDemo() {
    remoteDemoPlans.value = remoteDemo.plans()
    remoteDemoBudget.value = remoteDemo.budget()
  }

  /**
   * connected becomes true only after connect and both loads succeed; any failure leaves it false.
   */
  fun connectRemoteDemo() = remoteAction {
    remoteDemo.connect()
    loadRemoteDemo()
    remoteDemoConnected.value = true
  }

  fun refreshRemoteDemo() = remoteAction {
    loadRemoteDemo()
    remoteDemoHistory.value = null
  }

  fun showRemoteDemoEvents(plan: RemoteDemoPlan) = remoteAction {
    remoteDemoHistory.value = plan.id to remoteDemo.events(plan)
  }

  fun createRemoteDemo() = remoteAction {
    val value = draft.value
    // A non-numeric rounds text makes toInt throw, which lands in the generic branch as
    // remote_demo_failed.
    remoteDemo.createPlan(value.amount, value.rounds.toInt(), value.budget)
    loadRemoteDemo()
  }

  fun startRemoteDemo(id: String) = remoteAction {
    remoteDemo.startPlan(id)
    loadRemoteDemo()
  }

  fun stopRemoteDemo(id: String) = remoteAction {
    remoteDemo.stopPlan(id)
    loadRemoteDemo()
    remoteDemoHistory.value = null
  }

  /**
   * Purely local reset outside the busy gate: it forgets the session and empties every remote demo
   * flow.
   */
  fun disconnectRemoteDemo() {
    remoteDemo.forgetSession()
    remoteDemoConnected.value = false
    remoteDemoPlans.value = emptyList()
    remoteDemoBudget.value = null
    remoteDemoHistory.value = null
  }

  /**
   * localBackendChecking stops overlapping checks, and finally clears it whether fetch returns or
   * throws. Available is true when fetch returns a non-null value.
   */
  fun checkLocalBackend() {
    if (localBackendChecking.value) return
    localBackendChecking.value = true
    viewModelScope.launch {
      try {
        localBackendAvailable.value = LocalCatalogClient().fetch() != null
      } finally {
        localBackendChecking.value = false
      }
    }
  }

  fun setNoticesEnabled(value: Boolean) = perform {
    app.preferences.setNoticesEnabled(value)
    // Own notifications are cancelled only when notices are turned off.
    if (!value) DemoNotifier(app).cancelOwn()
  }

  fun setQuietEnabled(value: Boolean) = perform { app.preferences.setQuietEnabled(value) }
  /**
   * The UI sees the new draft at once. Saving runs later, and a failed save only sets a message
   * while the in-memory draft is kept.
   */
  fun updateDraft(value: Draft) {
    draft.value = value
    viewModelScope.launch {
      try {
        app.preferences.saveDraft(value)
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        message.value = R.string.operation_failed
      }
    }
  }

  /**
   * Returns null on any failure: an amount or budget that Amounts.parse rejects, non-numeric
   * rounds, a validation error, an unknown zone id or an unparseable time. For example, rounds
   * "abc" gives toIntOrNull null, error throws, and the result is null.
   */
  fun preview(id: String, now: Long): DemoPlan? = runCatching {
    val value = draft.value
    val amount = Amounts.parse(value.amount) ?: error("amount")
    val rounds = value.rounds.toIntOrNull() ?: error("rounds")
    val budget = Amounts.parse(value.budget) ?: error("budget")
    require(
      PlanEngine.validationError(
        amount,
        rounds,
        budget,
      ) == null,
    )
    val zone = ZoneId.of(value.zone)
    val time = LocalTime.parse(value.time)
    // Fast mode starts 30 s from now and repeats every 15 min. Otherwise it starts at the next daily
    // time in the draft's zone and repeats every day.
    val start = if (value.fast) {
      // With now = 1_000_000 the first run is due at 1_030_000.
      now + 30_000L
    } else {
      Schedule.nextDaily(now, time.hour, time.minute, zone)
    }
    DemoPlan(
      id = id,
      amountMicros = amount,
      rounds = rounds,
      budgetMicros = budget,
      nextDueAt = start,
      intervalMs = if (value.fast) PlanEngine.FAST_INTERVAL else PlanEngine.DAILY_INTERVAL,
      zoneId = value.zone,
    )
  }.getOrNull()

  fun create(plan: DemoPlan, onCreated: (String) -> Unit) = perform { CreatePlan(plan, this, onCreated)() }

  /**
   * After each status change DemoScheduler.repair runs with the repository so scheduled work
   * follows the new plan states.
   */
  fun pause(id: String) = perform {
    repo.pause(id)
    DemoScheduler.repair(app, repo)
  }

  fun resume(id: String) = perform {
    repo.resume(id, System.currentTimeMillis())
    DemoScheduler.repair(app, repo)
  }

  fun stop(id: String) = perform {
    repo.stop(id)
    DemoScheduler.repair(app, repo)
  }

  fun pauseAll() = perform {
    repo.pauseAll()
    DemoScheduler.repair(app, repo)
  }

  /**
   * Plans and the demo payment are both reset before repair, so scheduling sees the emptied state.
   */
  fun clearDemo() = perform {
    repo.clear()
    app.preferences.resetDemoPayment()
    DemoScheduler.repair(app, repo)
  }

  fun simulatePayment(asset: String) = perform {
    val now = System.currentTimeMillis()
    app.preferences.simulatePayment(asset, now)
    // The simulated payment is always saved, but it is activated only when at least one stored
    // plan is RUNNING or PAUSED.
    if (repo.db.dao().plans().any { it.status in listOf("RUNNING", "PAUSED") }) {
      app.preferences.activateDemoPayment(now)
    }
  }

  fun resetDemoPayment() = perform { app.preferences.resetDemoPayment() }
  /**
   * Export passes its own failure text; every other caller uses operation_failed.
   */
  private fun perform(failureMessage: Int = R.string.operation_failed, block: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true
    viewModelScope.launch {
      message.value = null
      runWithBusy(failureMessage, block)
    }
  }

  /**
   * Runs in the caller's coroutine rather than viewModelScope, with its own busy check and reset
   * in finally.
   */
  suspend fun connect(host: ComponentActivity) {
    if (busy.value) return
    busy.value = true
    try {
      wallet.connect(host)
      sgt.value = null
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      message.value = R.string.wallet_failed
    } finally {
      busy.value = false
    }
  }

  suspend fun revoke(host: ComponentActivity) {
    if (busy.value) return
    busy.value = true
    try {
      // The wallet-side revoke runs first; if it throws, the local disconnect is skipped and the
      // stored authorization stays.
      wallet.transact(host) { client, stored -> client.revokeAuthorization(stored) }
      wallet.disconnect()
      sgt.value = null
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      message.value = R.string.wallet_failed
    } finally {
      busy.value = false
    }
  }

  /**
   * Clears the wallet locally without a round trip to the wallet app.
   */
  fun forget() = perform {
    wallet.disconnect()
    sgt.value = null
  }

  fun checkSgt() {
    if (checkingSgt.value) return
    // Only the first authorized account is checked; with no authorization or no accounts nothing
    // changes.
    val address = authorization.value?.accounts?.firstOrNull()?.address ?: return
    checkingSgt.value = true
    sgt.value = null
    viewModelScope.launch {
      try {
        CheckSgtJob(address, this@AppViewModel)()
      } finally {
        checkingSgt.value = false
      }
    }
  }

  /**
   * ExportTask runs on the IO dispatcher, and export_done is set only after it returns without
   * throwing.
   */
  fun export(uri: Uri) = perform(R.string.export_failed) {
    withContext(Dispatchers.IO) { ExportTask(this@AppViewModel, uri)() }
    message.value = R.string.export_done
  }
}
