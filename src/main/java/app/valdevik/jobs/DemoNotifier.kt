/*
 * Posts one localized notification for a notice kind, but only after the in-app setting, the
 * system state and a slot claimed from Preferences all allow it. Each post refreshes the channel
 * and checks the system state again before notifying under a shared tag, with the kind's ordinal
 * as the id. cancelOwn uses the same tag and ids, so it clears whatever post has shown.
 */
package app.valdevik.jobs

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import app.valdevik.MainActivity
import app.valdevik.R
import app.valdevik.core.NoticeKind
import app.valdevik.storage.Preferences
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.first

class DemoNotifier(
    private val context: Context,
    private val clock: () -> Instant = Instant::now,
    private val zone: () -> ZoneId = ZoneId::systemDefault,
) {
    private val manager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * All three conditions must hold. A channel not yet created returns null, which is not
     * IMPORTANCE_NONE, so a missing channel counts as enabled.
     */
    fun systemEnabled(): Boolean =
        manager.areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            manager.getNotificationChannel(CHANNEL_ID)?.importance != NotificationManager.IMPORTANCE_NONE

    suspend fun post(kind: NoticeKind) {
        val preferences = Preferences(context)
        if (!preferences.noticesEnabled.first() || !systemEnabled()) return
        // When the claim fails, the call returns silently; the gates above run first, so a
        // disabled setting never consumes a slot.
        if (!preferences.claimNoticeSlot(clock(), zone())) return
        // Strings are resolved in the language chosen in the app, not the system one.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(preferences.language.first()))
        // Despite its name, locale is a Context whose resources resolve in the chosen language.
        val locale = context.createConfigurationContext(configuration)
        // Creating a channel that already exists only refreshes its name, so running this on every
        // post keeps the name in the current language.
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL_ID,
            locale.getString(R.string.notice_channel),
            NotificationManager.IMPORTANCE_DEFAULT,
        ))
        // Checked again because the channel now exists and its importance may be set to none.
        if (!systemEnabled()) return
        val title = when (kind) {
            NoticeKind.FINISHED -> R.string.notice_finished
            NoticeKind.MISSED -> R.string.notice_missed
            NoticeKind.BLOCKED -> R.string.notice_blocked
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every kind share one PendingIntent to the
        // main activity.
        val intent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(locale.getString(title))
            .setContentText(locale.getString(R.string.notice_body))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
        // The same tag and id for each kind mean a newer notice replaces the older one of that
        // kind, while different kinds stay side by side.
        manager.notify(TAG, kind.ordinal, notification)
    }

    fun cancelOwn() = NoticeKind.entries.forEach { manager.cancel(TAG, it.ordinal) }

    companion object {
        const val CHANNEL_ID = "seeker_demo_notices"
        private const val TAG = "demo-notice"
    }
}
