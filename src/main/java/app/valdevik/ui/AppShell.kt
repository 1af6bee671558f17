package app.valdevik.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.valdevik.AppViewModel
import app.valdevik.R
import app.valdevik.core.Amounts
import app.valdevik.core.DemoBilling
import app.valdevik.core.DemoPlan
import app.valdevik.jobs.DemoNotifier
import com.talletec.seekerconnect.compose.SeekerConnectDialogs
import java.time.Instant
import java.util.Locale
import java.util.UUID

/** Context whose resources follow the language chosen in the app; null outside [AppShell]. */
private val LocalStrings = staticCompositionLocalOf<Context?> { null }

/** A string in the app's chosen language. */
@Composable
internal fun text(id: Int): String = (LocalStrings.current ?: LocalContext.current).getString(id)

@Composable
internal fun Label(id: Int) {
    Text(text(id), fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun Note(value: String) {
    Text(value, fontSize = 13.sp, lineHeight = 18.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun DataRow(label: Int, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(text(label), Modifier.weight(1f), fontSize = 13.sp)
        Text(value, fontSize = 13.sp)
    }
}

@Composable
internal fun Action(label: String, testTag: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.testTag(testTag), enabled = enabled) { Text(label) }
}

private fun time(ms: Long) = Instant.ofEpochMilli(ms).toString()

private val planStates = mapOf(
    "RUNNING" to R.string.state_running, "PAUSED" to R.string.state_paused, "COMPLETED" to R.string.state_completed,
    "STOPPED" to R.string.state_stopped, "BLOCKED" to R.string.state_blocked,
)

private val remoteStates = mapOf(
    "RESERVED" to R.string.remote_reserved, "RESULT_UNKNOWN" to R.string.remote_unknown, "RUNNING" to R.string.state_running,
    "FINISHED" to R.string.state_completed, "CANCEL_PENDING" to R.string.remote_cancelling,
    "WITHDRAW_PENDING" to R.string.remote_withdraw, "CANCELLED" to R.string.state_stopped,
)

/** The demo screen: one scrolling column with a section per job, bound to [model]. */
@Composable
fun AppShell(model: AppViewModel, onConnect: () -> Unit, onRevoke: () -> Unit) {
    val language by model.language.collectAsStateWithLifecycle()
    val base = LocalContext.current
    val configuration = LocalConfiguration.current
    val localized = remember(base, language, configuration) {
        base.createConfigurationContext(Configuration(configuration).apply { setLocale(Locale.forLanguageTag(language)) })
    }
    val busy by model.busy.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val draft by model.draft.collectAsStateWithLifecycle()
    val plans by model.plans.collectAsStateWithLifecycle()
    val events by model.events.collectAsStateWithLifecycle()
    val payment by model.demoPayment.collectAsStateWithLifecycle()
    val notices by model.noticesEnabled.collectAsStateWithLifecycle()
    val quiet by model.quietEnabled.collectAsStateWithLifecycle()
    val authorization by model.authorization.collectAsStateWithLifecycle()
    val sgt by model.sgt.collectAsStateWithLifecycle()
    val checkingSgt by model.checkingSgt.collectAsStateWithLifecycle()
    val backend by model.localBackendAvailable.collectAsStateWithLifecycle()
    val backendChecking by model.localBackendChecking.collectAsStateWithLifecycle()
    val remoteConnected by model.remoteDemoConnected.collectAsStateWithLifecycle()
    val remotePlans by model.remoteDemoPlans.collectAsStateWithLifecycle()
    val remoteBudget by model.remoteDemoBudget.collectAsStateWithLifecycle()
    val remoteHistory by model.remoteDemoHistory.collectAsStateWithLifecycle()
    var preview by remember { mutableStateOf<DemoPlan?>(null) }
    var confirmClear by rememberSaveable { mutableStateOf(false) }

    // The notice permission can change in system settings while the app is away: re-read on resume.
    var systemNotices by remember { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) systemNotices = DemoNotifier(base).systemEnabled()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        systemNotices = DemoNotifier(base).systemEnabled()
        if (granted) model.setNoticesEnabled(true) else model.message.value = R.string.notices_denied
    }
    // A null URI means the document picker was cancelled.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri -> uri?.let(model::export) }

    CompositionLocalProvider(LocalStrings provides localized) {
        MaterialTheme {
            Scaffold(topBar = AppShellPieces.topBar) { padding ->
                Column(
                    Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("app-shell"),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())

                    Label(R.string.setup_title)
                    OutlinedTextField(draft.amount, { model.updateDraft(draft.copy(amount = it)) }, Modifier.testTag("draft-amount"), label = { Text(text(R.string.amount)) })
                    OutlinedTextField(draft.rounds, { model.updateDraft(draft.copy(rounds = it)) }, Modifier.testTag("draft-rounds"), label = { Text(text(R.string.rounds)) })
                    OutlinedTextField(draft.budget, { model.updateDraft(draft.copy(budget = it)) }, Modifier.testTag("draft-budget"), label = { Text(text(R.string.total_budget)) })
                    Label(R.string.frequency)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(draft.fast, { model.updateDraft(draft.copy(fast = true)) }, AppShellPieces.fastFrequency)
                        FilterChip(!draft.fast, { model.updateDraft(draft.copy(fast = false)) }, AppShellPieces.dailyFrequency)
                    }
                    if (!draft.fast) {
                        OutlinedTextField(draft.time, { model.updateDraft(draft.copy(time = it)) }, label = { Text(text(R.string.daily_time)) })
                        OutlinedTextField(draft.zone, { model.updateDraft(draft.copy(zone = it)) }, label = { Text(text(R.string.timezone)) })
                    }
                    Action(text(R.string.preview_plan), "preview", !busy) {
                        preview = model.preview(UUID.randomUUID().toString(), System.currentTimeMillis())
                        if (preview == null) model.message.value = R.string.invalid_form
                    }
                    preview?.let { plan ->
                        Label(R.string.preview_title)
                        DataRow(R.string.amount, "${Amounts.format(plan.amountMicros)} × ${plan.rounds}")
                        DataRow(R.string.total_budget, Amounts.format(plan.budgetMicros))
                        DataRow(R.string.next_run, time(plan.nextDueAt))
                        Action(text(R.string.create_plan), "create", !busy) { model.create(plan) { preview = null } }
                    }
                    HorizontalDivider()

                    Label(R.string.plans)
                    if (plans.isEmpty()) AppShellPieces.noPlans(this)
                    plans.forEach { plan ->
                        DataRow(R.string.status, text(planStates.getValue(plan.status)))
                        DataRow(R.string.progress, "${plan.processed}/${plan.rounds}")
                        DataRow(R.string.used, "${Amounts.format(plan.usedMicros)} / ${Amounts.format(plan.budgetMicros)}")
                        if (plan.status == "RUNNING") DataRow(R.string.next_run, time(plan.nextDueAt))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (plan.status == "RUNNING") Action(text(R.string.pause), "pause-${plan.id}", !busy) { model.pause(plan.id) }
                            if (plan.status == "PAUSED") Action(text(R.string.resume), "resume-${plan.id}", !busy) { model.resume(plan.id) }
                            if (plan.status in setOf("RUNNING", "PAUSED", "BLOCKED")) Action(text(R.string.stop), "stop-${plan.id}", !busy) { model.stop(plan.id) }
                        }
                    }
                    if (plans.any { it.status == "RUNNING" }) Action(text(R.string.stop_all), "pause-all", !busy, model::pauseAll)
                    HorizontalDivider()

                    Label(R.string.records)
                    if (events.isEmpty()) AppShellPieces.noRecords(this)
                    events.forEach { event ->
                        val outcome = when (event.outcome) {
                            "SIMULATED" -> text(R.string.simulated)
                            "MISSED" -> "${text(R.string.missed)} · ${text(R.string.skipped_rounds)} ${event.skipped}"
                            else -> text(R.string.budget_blocked)
                        }
                        DataRow(R.string.round_number, "${event.round} · $outcome · ${Amounts.format(event.amountMicros)}")
                        DataRow(R.string.recorded_at, time(event.recordedAt))
                    }
                    HorizontalDivider()

                    AppShellPieces.demoBilling(this)
                    val paid = payment
                    if (paid == null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Action(text(R.string.demo_pay_usdc), "pay-usdc", !busy) { model.simulatePayment("USDC") }
                            Action(text(R.string.demo_pay_usdt), "pay-usdt", !busy) { model.simulatePayment("USDT") }
                        }
                    } else {
                        val end = DemoBilling.periodEnd(paid)
                        // Pending until a plan starts the period; expired once its end has passed.
                        val state = when {
                            end == null -> R.string.demo_pending
                            end <= System.currentTimeMillis() -> R.string.demo_expired
                            else -> R.string.demo_active
                        }
                        DataRow(R.string.status, text(state))
                        DataRow(R.string.demo_billing_asset, paid.asset)
                        DataRow(R.string.demo_billing_paid, time(paid.paidAt))
                        paid.startedAt?.let { DataRow(R.string.demo_billing_start, time(it)) }
                        end?.let { DataRow(R.string.demo_billing_end, time(it)) }
                        Action(text(R.string.demo_reset), "pay-reset", !busy, model::resetDemoPayment)
                    }
                    AppShellPieces.demoRewardInfo(this)
                    HorizontalDivider()

                    Label(R.string.notices_title)
                    if (!systemNotices) Note(text(R.string.notices_system_blocked))
                    Action(text(if (notices) R.string.notices_disable else R.string.notices_enable), "notices", !busy) {
                        when {
                            notices -> model.setNoticesEnabled(false)
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                base.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ->
                                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            else -> model.setNoticesEnabled(true)
                        }
                    }
                    Action(text(if (quiet) R.string.quiet_disable else R.string.quiet_enable), "quiet", !busy) { model.setQuietEnabled(!quiet) }
                    HorizontalDivider()

                    Label(R.string.language)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Labels are fixed native names and are not localized.
                        listOf("zh-Hans" to "简中", "zh-Hant" to "繁中", "en" to "EN").forEach { (tag, label) ->
                            TextButton(onClick = { model.setLanguage(tag) }, enabled = !busy, modifier = Modifier.testTag("language-$tag")) { Text(label) }
                        }
                    }
                    HorizontalDivider()

                    Label(R.string.data)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Action(text(R.string.export), "export", !busy) { export.launch("valdevik-demo.json") }
                        Action(text(R.string.reset), "clear", !busy) { confirmClear = true }
                    }
                    HorizontalDivider()

                    Label(R.string.wallet)
                    val address = authorization?.accounts?.firstOrNull()?.address
                    DataRow(R.string.connected_address, address ?: text(R.string.not_connected))
                    if (address == null) {
                        Action(text(R.string.connect_wallet), "wallet-connect", !busy, onConnect)
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Action(text(R.string.revoke_wallet), "wallet-revoke", !busy, onRevoke)
                            Action(text(R.string.forget_wallet), "wallet-forget", !busy, model::forget)
                        }
                        Label(R.string.sgt)
                        Action(text(if (checkingSgt) R.string.checking else R.string.check_sgt), "sgt-check", !checkingSgt, model::checkSgt)
                        sgt?.let {
                            DataRow(R.string.sgt, text(if (it.count > 0) R.string.sgt_found else R.string.sgt_not_found))
                            DataRow(R.string.checked_at, time(it.checkedAt))
                        }
                    }
                    HorizontalDivider()

                    Label(R.string.local_backend_title)
                    Action(text(if (backendChecking) R.string.checking else R.string.local_backend_check), "backend-check", !backendChecking, model::checkLocalBackend)
                    backend?.let { Note(text(if (it) R.string.local_backend_ok else R.string.local_backend_unavailable)) }
                    HorizontalDivider()

                    AppShellPieces.remoteDemo(this)
                    if (!remoteConnected) {
                        Action(text(R.string.remote_demo_connect), "remote-connect", !busy, model::connectRemoteDemo)
                    } else {
                        remoteBudget?.let {
                            DataRow(R.string.remote_demo_budget, "${Amounts.format(it.reservedMicros.toLong())} / ${Amounts.format(it.limitMicros.toLong())}")
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Action(text(R.string.remote_demo_refresh), "remote-refresh", !busy, model::refreshRemoteDemo)
                            Action(text(R.string.remote_demo_create), "remote-create", !busy, model::createRemoteDemo)
                            Action(text(R.string.remote_demo_disconnect), "remote-disconnect", !busy, model::disconnectRemoteDemo)
                        }
                        if (remotePlans.isEmpty()) Note(text(R.string.remote_demo_empty))
                        remotePlans.forEach { plan ->
                            DataRow(R.string.remote_demo_plan, "${text(remoteStates.getValue(plan.status))} · ${plan.processed ?: 0}/${plan.rounds}")
                            plan.nextDueAt?.let { DataRow(R.string.next_run, it) }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (plan.status in setOf("RESERVED", "RESULT_UNKNOWN")) Action(text(R.string.remote_demo_resume), "remote-start", !busy) { model.startRemoteDemo(plan.id) }
                                if (plan.status != "CANCELLED") Action(text(R.string.remote_demo_stop), "remote-stop", !busy) { model.stopRemoteDemo(plan.id) }
                                Action(text(R.string.remote_demo_events), "remote-events", !busy) { model.showRemoteDemoEvents(plan) }
                            }
                        }
                        remoteHistory?.let { (_, history) ->
                            Label(R.string.remote_demo_events)
                            if (history.isEmpty()) Note(text(R.string.remote_demo_events_empty))
                            history.forEach {
                                val outcome = text(if (it.outcome == "SKIPPED") R.string.remote_demo_event_skipped else R.string.remote_demo_event_simulated)
                                DataRow(R.string.remote_demo_event_round, "${it.round} · $outcome")
                                DataRow(R.string.recorded_at, time(it.recordedAt))
                            }
                        }
                    }
                    HorizontalDivider()

                    AppShellPieces.deviceInfo(this)
                    AppShellPieces.noActivity(this)
                    AppShellPieces.noRewards(this)
                    AppShellPieces.planA(this)
                    AppShellPieces.planB(this)
                    AppShellPieces.noThirdParty(this)
                    AppShellPieces.privacyLabel(this)
                    AppShellPieces.helpInfo(this)
                    AppShellPieces.aboutInfo(this)
                }
            }
            if (confirmClear) {
                AlertDialog(
                    onDismissRequest = { confirmClear = false },
                    title = { Text(text(R.string.reset_title)) },
                    text = { Text(text(R.string.reset_body)) },
                    confirmButton = {
                        TextButton(onClick = { confirmClear = false; model.clearDemo() }, enabled = !busy, modifier = Modifier.testTag("clear-confirm")) {
                            Text(text(R.string.confirm_reset))
                        }
                    },
                    dismissButton = { TextButton(onClick = { confirmClear = false }, content = AppShellPieces.cancelButton) },
                )
            }
            // `message` holds a string resource id; dismissing writes null back to the model.
            message?.let { id ->
                AlertDialog(
                    onDismissRequest = { model.message.value = null },
                    text = { Text(text(id), Modifier.testTag("message")) },
                    confirmButton = { TextButton(onClick = { model.message.value = null }, content = AppShellPieces.okButton) },
                )
            }
            SeekerConnectDialogs(model.dialogs)
        }
    }
}
