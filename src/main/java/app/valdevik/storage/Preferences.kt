/*
 * Keeps app settings in one Preferences DataStore: language, notice switches with a per-day notice
 * counter, a simulated payment, a form draft, and at most one pending remote intent stored as
 * JSON. Reads are Flows that apply defaults when a key is absent. Writes go through edit, whose
 * transform runs atomically, so the check and update in claimNoticeSlot and saveRemotePending
 * happen in one step. The demo payment is recorded by simulatePayment, gets a start time from
 * activateDemoPayment, and is cleared by resetDemoPayment.
 */
package app.valdevik.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences as DataPreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.valdevik.core.DemoBilling
import app.valdevik.core.DemoPayment
import app.valdevik.core.NoticePolicy
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * As a top-level delegate, it creates the store once and returns that same instance for every
 * Context access.
 */
internal val Context.preferences: DataStore<DataPreferences> by preferencesDataStore(name = "seeker_preferences")

class Preferences(private val context: Context) {
    private val languageKey = stringPreferencesKey("language"); private val noticesKey = booleanPreferencesKey("demo_notices_enabled"); private val quietKey = booleanPreferencesKey("demo_notices_quiet"); private val noticeDayKey = stringPreferencesKey("demo_notice_day"); private val noticeCountKey = intPreferencesKey("demo_notice_count")
    private val demoAssetKey = stringPreferencesKey("demo_payment_asset"); private val demoPaidKey = longPreferencesKey("demo_payment_at"); private val demoStartedKey = longPreferencesKey("demo_payment_started_at")
    private val remotePendingKey = stringPreferencesKey("remote_demo_pending_v1")
    // When keys are absent, language is zh-Hans, notices are off and quiet mode is on.
    val language: Flow<String> = context.preferences.data.map { it[languageKey] ?: "zh-Hans" }
    val noticesEnabled: Flow<Boolean> = context.preferences.data.map { it[noticesKey] ?: false }
    val quietEnabled: Flow<Boolean> = context.preferences.data.map { it[quietKey] ?: true }
    // Reports a payment only when the asset is USDC or USDT and the paid time is non-negative. The
    // start time stays null until activation.
    val demoPayment: Flow<DemoPayment?> = context.preferences.data.map { p ->
        val asset = p[demoAssetKey]; val paid = p[demoPaidKey]
        if (asset in listOf("USDC", "USDT") && paid != null && paid >= 0L) DemoPayment(asset!!, paid, p[demoStartedKey]) else null
    }
    // Each field falls back to its own default, so an empty store gives amount 0.5, 7 rounds,
    // budget 3.5, fast on, 09:00 and the device zone.
    val draft: Flow<Draft> = context.preferences.data.map { p -> Draft(p[stringPreferencesKey("amount")] ?: "0.5", p[stringPreferencesKey("rounds")] ?: "7", p[stringPreferencesKey("budget")] ?: "3.5", p[booleanPreferencesKey("fast")] ?: true, p[stringPreferencesKey("time")] ?: "09:00", p[stringPreferencesKey("zone")] ?: ZoneId.systemDefault().id) }
    suspend fun setNoticesEnabled(enabled: Boolean) { context.preferences.edit { it[noticesKey] = enabled } }
    suspend fun setQuietEnabled(enabled: Boolean) { context.preferences.edit { it[quietKey] = enabled } }
    // Counts notices per local day and takes one slot if notices are on and the policy allows it.
    suspend fun claimNoticeSlot(now: Instant, zone: ZoneId): Boolean {
        // The day key is the local date in the given zone, so 23:59 and 00:01 count toward
        // different days.
        val local = now.atZone(zone); val day = local.toLocalDate().toString(); var claimed = false
        context.preferences.edit { p ->
            val count = if (p[noticeDayKey] == day) p[noticeCountKey] ?: 0 else 0
            // Nothing is written when notices are off or the policy refuses, so a refused call
            // leaves the stored day and count unchanged.
            if (p[noticesKey] == true && NoticePolicy.allowed(local.toLocalTime(), count, p[quietKey] ?: true)) { p[noticeDayKey] = day; p[noticeCountKey] = count + 1; claimed = true }
        }
        return claimed
    }
    suspend fun setLanguage(language: String) { require(language in listOf("zh-Hans", "zh-Hant", "en")); context.preferences.edit { it[languageKey] = language } }
    // Only the first payment is kept; if an asset is already stored, the edit changes nothing,
    // although DemoBilling.pay still runs. A recorded payment also clears any earlier start time.
    suspend fun simulatePayment(asset: String, now: Long) { val payment = DemoBilling.pay(asset, now); context.preferences.edit { p -> if (p[demoAssetKey] == null) { p[demoAssetKey] = payment.asset; p[demoPaidKey] = payment.paidAt; p.remove(demoStartedKey) } } }
    // Sets the start time only once and only for a recorded USDC or USDT payment. maxOf keeps it
    // from falling before the paid time.
    suspend fun activateDemoPayment(now: Long) { context.preferences.edit { p -> val asset = p[demoAssetKey]; val paid = p[demoPaidKey]; if (asset in listOf("USDC", "USDT") && paid != null && p[demoStartedKey] == null) p[demoStartedKey] = DemoBilling.activate(DemoPayment(asset!!, paid), maxOf(now, paid)).startedAt!! } }
    suspend fun resetDemoPayment() = context.preferences.edit { p -> p.remove(demoAssetKey); p.remove(demoPaidKey); p.remove(demoStartedKey) }
    // Returns null when nothing is pending. A missing field or malformed JSON becomes an
    // IllegalStateException with REMOTE_PENDING_CORRUPT.
    suspend fun remotePending(): PendingRemoteIntent? = context.preferences.data.first()[remotePendingKey]?.let { raw -> runCatching { JSONObject(raw).run { PendingRemoteIntent(getString("address"), getString("previewId"), getString("key"), getInt("version"), getLong("amountMicros"), getInt("rounds"), getLong("totalMicros")) } }.getOrElse { error("REMOTE_PENDING_CORRUPT") } }
    suspend fun saveRemotePending(value: PendingRemoteIntent) = context.preferences.edit { p ->
        if (p[remotePendingKey] != null) error("REMOTE_PENDING_EXISTS")
        p[remotePendingKey] = JSONObject().put("address", value.address).put("previewId", value.previewId).put("key", value.key).put("version", value.version).put("amountMicros", value.amountMicros).put("rounds", value.rounds).put("totalMicros", value.totalMicros).toString()
    }
    suspend fun clearRemotePending(key: String) = context.preferences.edit { p ->
        val raw = p[remotePendingKey] ?: return@edit
        // Removes the intent only when its key matches, so clearing with a stale key leaves the
        // current intent in place.
        if (JSONObject(raw).getString("key") == key) p.remove(remotePendingKey)
    }
    // Writes all six fields in one edit, under the same keys that draft reads.
    suspend fun saveDraft(draft: Draft) { context.preferences.edit { it[stringPreferencesKey("amount")] = draft.amount; it[stringPreferencesKey("rounds")] = draft.rounds; it[stringPreferencesKey("budget")] = draft.budget; it[booleanPreferencesKey("fast")] = draft.fast; it[stringPreferencesKey("time")] = draft.time; it[stringPreferencesKey("zone")] = draft.zone } }
}
