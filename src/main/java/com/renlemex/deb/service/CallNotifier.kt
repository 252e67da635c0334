/*
 * Posts and removes one ongoing, silent call-category notification whose tap action and
 * full-screen action both open a caller-supplied activity intent, and reports whether the system
 * allows notifications and full-screen intents. showIncoming creates the high-importance channel
 * if it is absent, wraps the intent in an immutable PendingIntent and posts it under a fixed ID.
 * clear cancels that same ID, so each new post replaces the previous one rather than stacking.
 * Errors while posting or clearing are swallowed.
 */
package com.renlemex.deb.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.renlemex.deb.I18n
import com.renlemex.deb.R

/**
 * Shows a notification for an incoming call with a full-screen intent, so the
 * battle UI can appear over the lock screen.
 */
object CallNotifier {

    private const val CHANNEL_ID = "renlemex_incoming"
    /**
     * Fixed ID shared by showIncoming and clear, so at most one of these notifications exists at a
     * time.
     */
    private const val NOTIFICATION_ID = 12648430
    private const val REQUEST_CODE = 1001

    fun showIncoming(context: Context, number: String, battleIntent: Intent) {
        runCatching {
            // Because runCatching is inline, this returns from showIncoming itself, and nothing is
            // built when the user has turned notifications off.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                return
            }
            ensureChannel(context)

            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // overwrites its extras with the newest battle intent, so an earlier caller's number
            // is not delivered.
            val pending = PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                battleIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // A blank number, such as an empty string, falls back to the localized incoming-call
            // text.
            val title = number.ifBlank { I18n.text(context, "incoming_call") }
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_pokeball)
                .setContentTitle(title)
                .setContentText(I18n.text(context, "incoming_call_hint"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setSilent(true)
                .setShowWhen(false)
                .setContentIntent(pending)
                .setFullScreenIntent(pending, true)
                .build()

            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }
    }

    fun clear(context: Context) {
        runCatching {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }
    }

    /** Whether the system will let an app present full-screen intents (Android 14+). */
    fun canUseFullScreenIntent(context: Context): Boolean = runCatching {
        // Before Android 14 there is no such restriction, so the result is true; a missing manager
        // or any exception also yields true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@runCatching true
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return@runCatching true
        manager.canUseFullScreenIntent()
    }.getOrDefault(true)

    /** Whether notifications are enabled at all. */
    fun canPostNotifications(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so later changes to its name, importance or sound
        // here do not reach devices that already created it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            I18n.text(context, "channel_incoming"),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = I18n.text(context, "channel_incoming_desc")
            // Sound and vibration are also turned off at channel level, which matches setSilent on
            // the notification.
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }
}
