/*
 * Renders the app's main production screen: a bottom bar switches between home, records and
 * account tabs, and each tab reads state flows collected from the view model. All visible strings
 * are resolved through a context rebuilt for the language the view model holds, so changing the
 * language re-renders the text. Revoke, export and delete first set a saveable confirmation key,
 * and only the dialog's confirm button runs the action. While the view model reports busy, or a
 * deletion is pending, mutating controls are disabled. A pending or completed deletion adds a
 * banner above every tab.
 */
package app.valdevik.production

import android.content.res.Configuration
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.valdevik.BuildConfig
import app.valdevik.R
import com.talletec.seekerconnect.compose.SeekerConnectDialogs
import java.time.Instant
import java.util.Locale

/**
 * Sign-in and account deletion are handed to the caller's callbacks instead of view-model methods,
 * so the delete confirmation ends in onDeleteAccount.
 */
@Composable
internal fun ProductionShell(vm: ProductionViewModel, onSignIn: () -> Unit, onDeleteAccount: () -> Unit) {
    val language by vm.language.collectAsStateWithLifecycle()
    val base = LocalContext.current
    val configuration = LocalConfiguration.current
    val uriHandler = LocalUriHandler.current
    // Context whose resources follow the language chosen in the app
    val localized = remember(base, language, configuration) {
        // Copying the ambient configuration means setLocale changes only the copy. The remember
        // keys rebuild the context when the base context, the language or the system configuration
        // changes.
        val next = Configuration(configuration)
        next.setLocale(Locale.forLanguageTag(language))
        base.createConfigurationContext(next)
    }
    // The lookup lambda is remembered per localized context, so children get the same function
    // instance until the language changes. Each call runs getString against the localized
    // resources.
    val text = remember(localized) { { id: Int -> localized.getString(id) } }
    val profile by vm.profile.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val loaded by vm.catalogLoaded.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val sessions by vm.sessions.collectAsStateWithLifecycle()
    val sgtCheck by vm.sgtCheckState.collectAsStateWithLifecycle()
    val deletion by vm.deletionState.collectAsStateWithLifecycle()
    val pendingDeletion = deletion is DeletionLocalState.Pending
    // Refresh, sign-out, language buttons and deletion recovery check only busy, so they stay
    // usable while a deletion is pending. Sign-in, sessions, revoke, export, delete and the SGT
    // query also require no pending deletion.
    val mutationsEnabled = !busy && !pendingDeletion
    // Holds "revoke", "export", "delete" or null. rememberSaveable keeps an open confirmation
    // across configuration changes.
    var confirmation by rememberSaveable { mutableStateOf<String?>(null) }
    // The launcher asks the user where to create a JSON document. A null URI means the picker was
    // cancelled, and then nothing is exported.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri -> uri?.let(vm::exportAccount) }
    // Keys must match the navigation list and the when below. Any key other than "home" or
    // "records" renders the account tab.
    var tab by rememberSaveable { mutableStateOf("home") }
    MaterialTheme {
        Scaffold(topBar = {}, bottomBar = {
            NavigationBar {
                // The icon slot shows only the first character of the localized label.
                listOf("home" to R.string.home, "records" to R.string.records, "account" to R.string.me).forEach { (key, label) ->
                    NavigationBarItem(selected = tab == key, onClick = { tab = key }, icon = { Text(text(label).take(1)) }, label = { Text(text(label)) }, modifier = Modifier.testTag("production-tab-$key"))
                }
            }
        }) { padding ->
            Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("production-$tab"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The deletion banner sits above whichever tab is selected. A null deletion state
                // renders nothing.
                when (val local = deletion) {
                    is DeletionLocalState.Pending -> {
                        Text(text(R.string.production_deletion_unknown), modifier = Modifier.testTag("production-delete-pending"))
                        OutlinedButton(onClick = vm::recoverDeletion, enabled = !busy) { Text(text(R.string.production_deletion_recover)) }
                    }
                    is DeletionLocalState.Completed -> {
                        // The recover button appears only while local cleanup is unconfirmed. Once
                        // it is confirmed, the receipt is shown with no action.
                        val title = if (local.localCleanupConfirmed) R.string.production_deletion_receipt else R.string.production_deletion_cleanup
                        // deletedAt is epoch milliseconds. Instant's toString renders it in
                        // ISO-8601 UTC, e.g. 0 becomes 1970-01-01T00:00:00Z.
                        Text("${text(title)}\n${local.receipt.id}\n${Instant.ofEpochMilli(local.receipt.deletedAt)}")
                        if (!local.localCleanupConfirmed) {
                            OutlinedButton(onClick = vm::recoverDeletion, enabled = !busy) { Text(text(R.string.production_deletion_recover)) }
                        }
                    }
                    null -> Unit
                }
                when (tab) {
                    "home" -> {
                        Text(text(R.string.production_home_title), style = MaterialTheme.typography.headlineSmall)
                        // Before the catalog has loaded, the home tab asks the user to check the
                        // service instead of reporting no activity.
                        Text(text(if (loaded) R.string.production_no_activity else R.string.production_check_service))
                        Text(text(R.string.production_capability_note))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both legal links open through the platform URI handler rather than
                            // inside the app.
                            TextButton(onClick = { uriHandler.openUri("https://legal.example/app-privacy/") }) { Text(text(R.string.production_privacy_link)) }
                            TextButton(onClick = { uriHandler.openUri("https://legal.example/app-terms/") }) { Text(text(R.string.production_terms_link)) }
                        }
                        // profile is a delegated property, so it cannot be smart-cast. The else
                        // branch reads it again with a non-null assertion.
                        if (profile == null) Button(onClick = onSignIn, enabled = mutationsEnabled, modifier = Modifier.fillMaxWidth().testTag("production-signin")) { Text(text(R.string.production_signin)) }
                        else Text("${text(R.string.production_wallet_connected)}\n${profile!!.address}")
                        OutlinedButton(onClick = vm::refresh, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(text(R.string.production_refresh)) }
                    }
                    "records" -> {
                        Text(text(R.string.production_records_title), style = MaterialTheme.typography.headlineSmall)
                        Text(text(R.string.production_no_records))
                    }
                    else -> {
                        Text(text(R.string.production_account_title), style = MaterialTheme.typography.headlineSmall)
                        Text(profile?.address ?: text(R.string.production_not_signed_in))
                        Text(text(R.string.production_identity_boundary))
                        // configured is fixed to true here. Querying follows the same gate as
                        // other mutations.
                        ProductionSgtCard(sgtCheck, configured = true, signedIn = profile != null, canQuery = mutationsEnabled, onQuery = vm::checkSgt, text = text)
                        if (profile != null) {
                            OutlinedButton(onClick = vm::loadSessions, enabled = mutationsEnabled, modifier = Modifier.fillMaxWidth().testTag("production-sessions")) { Text(text(R.string.production_sessions)) }
                            // sessions stays null until loadSessions has produced a listing, so
                            // the list and its note appear only after that.
                            sessions?.let { listed ->
                                Text(text(R.string.production_sessions_note))
                                listed.sessions.forEach { session ->
                                    Text("${text(if (session.current) R.string.production_session_current else R.string.production_session_other)}\n${session.id}\n${text(R.string.production_session_created)}: ${Instant.ofEpochMilli(session.createdAt)}\n${text(R.string.production_session_expiry)}: ${Instant.ofEpochMilli(session.expiresAt)}")
                                }
                                // hasMore only shows a notice; this screen offers no way to fetch
                                // further sessions.
                                if (listed.hasMore) Text(text(R.string.production_sessions_more))
                            }
                            // These three buttons only open the confirmation dialog; nothing runs
                            // until it is confirmed.
                            OutlinedButton(onClick = { confirmation = "revoke" }, enabled = mutationsEnabled, modifier = Modifier.fillMaxWidth()) { Text(text(R.string.production_revoke_others)) }
                            OutlinedButton(onClick = { confirmation = "export" }, enabled = mutationsEnabled, modifier = Modifier.fillMaxWidth().testTag("production-export")) { Text(text(R.string.production_export)) }
                            OutlinedButton(onClick = { confirmation = "delete" }, enabled = mutationsEnabled, modifier = Modifier.fillMaxWidth().testTag("production-delete")) { Text(text(R.string.production_delete)) }
                        }
                        if (profile != null) OutlinedButton(onClick = vm::logout, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(text(R.string.production_signout)) }
                        Text(text(R.string.language))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // These tags go to setLanguage and come back through the language flow
                            // into Locale.forLanguageTag above.
                            listOf("zh-Hans" to "简中", "zh-Hant" to "繁中", "en" to "EN").forEach { (tag, label) ->
                                TextButton(onClick = { vm.setLanguage(tag) }, enabled = !busy) { Text(label) }
                            }
                        }
                        Text("${text(R.string.version)}: ${BuildConfig.VERSION_NAME}")
                    }
                }
            }
        }
        // Any action other than "delete" or "export" gets the revoke text and calls revokeOthers.
        // Confirm clears the key before acting. It stays disabled under the same gate as the
        // buttons that opened it, so a deletion that becomes pending meanwhile blocks it. Export
        // suggests a fixed file name to the document picker.
        confirmation?.let { action ->
            AlertDialog(
                onDismissRequest = { confirmation = null },
                text = { Text(text(when (action) { "delete" -> R.string.production_delete_explanation; "export" -> R.string.production_export_explanation; else -> R.string.production_revoke_explanation })) },
                confirmButton = {
                    TextButton(onClick = { confirmation = null; when (action) { "delete" -> onDeleteAccount(); "export" -> export.launch("valdevik-account.json"); else -> vm.revokeOthers() } }, enabled = mutationsEnabled) {
                        Text(text(if (action == "delete") R.string.production_continue_wallet else R.string.production_ok))
                    }
                },
                dismissButton = { TextButton(onClick = { confirmation = null }) { Text(text(R.string.production_cancel)) } },
            )
        }
        // message holds a string resource ID. Dismissing writes null straight into the view
        // model's message state, which closes the dialog.
        message?.let { messageId -> AlertDialog(onDismissRequest = { vm.message.value = null }, text = { Text(text(messageId)) }, confirmButton = { TextButton(onClick = { vm.message.value = null }) { Text(text(R.string.production_ok)) } }) }
        // Dialogs from the SeekerConnect library are driven by the view model's dialogs state,
        // independently of this screen's own dialogs.
        SeekerConnectDialogs(vm.dialogs)
    }
}
