/*
 * Turns a PushDeepLink into a system notification. show makes sure the channel exists, copies
 * every field of the link into an Intent for MainActivity, wraps that Intent in a PendingIntent
 * and posts the notification. The clock-based id serves as both the PendingIntent request code and
 * the notification id.
 */
package com.privilix.app.core.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.privilix.app.R
import com.privilix.app.core.deeplink.PushDeepLink
import com.privilix.app.ui.main.MainActivity

/** Posts a push message as a notification whose tap opens [MainActivity] with the link. */
object PushNotificationHelper {

    /**
     * The one channel id, used both when creating the channel and when building the notification.
     */
    private const val CHANNEL_ID = "portal_notifications"

    fun show(context: Context, link: PushDeepLink) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26 on. Creating a channel again with the same id adds no
        // second channel, so repeating this on every push is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply { description = context.getString(R.string.channel_desc) }
            )
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            // If MainActivity is already on top, the tap reaches it as a new intent rather than a
            // new instance, and activities above it are cleared.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Each link field travels as its own extra under MainActivity's keys.
            putExtra(MainActivity.EXTRA_PUSH_TYPE, link.type)
            putExtra(MainActivity.EXTRA_PUSH_SCREEN, link.screen)
            putExtra(MainActivity.EXTRA_PUSH_ID, link.id)
            putExtra(MainActivity.EXTRA_PUSH_TITLE, link.title)
            putExtra(MainActivity.EXTRA_PUSH_BODY, link.body)
            putExtra(MainActivity.EXTRA_DEEP_LINK_URL, link.url)
        }
        // A distinct id per push keeps earlier notifications and their tap targets.
        val id = System.currentTimeMillis().toInt()
        // toInt keeps only the low 32 bits of the millisecond clock, so the id may be negative.
        // FLAG_IMMUTABLE states the mutability that Android 12 and later require.
        val tap = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // With auto-cancel set, tapping removes the notification.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(link.title)
            .setContentText(link.body)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        manager.notify(id, notification)
    }
}
