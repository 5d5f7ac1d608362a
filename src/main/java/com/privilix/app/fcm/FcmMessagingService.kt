/*
 * Handles Firebase Cloud Messaging callbacks. Each data message is turned into a PushDeepLink and
 * shown as a notification. A rotated registration token is passed to FcmController.
 */
package com.privilix.app.fcm

import android.util.Log

import com.privilix.app.core.deeplink.PushDeepLink
import com.privilix.app.core.fcm.FcmController
import com.privilix.app.core.fcm.PushNotificationHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // Title falls back from "title" to "notificationTitle" to a fixed app name, and body uses
        // "body", else "message", else empty.
        val link = PushDeepLink(
            type = data["type"].orEmpty(),
            screen = data["screen"].orEmpty(),
            id = data["id"].orEmpty(),
            title = data["title"]
                ?: data["notificationTitle"]
                ?: "Education Portal",
            body = data["body"]
                ?: data["message"]
                .orEmpty(),
            url = data["url"].orEmpty()
        )
        // The fallback title alone does not make a message worth showing.
        if (link.copy(title = data["title"] ?: data["notificationTitle"].orEmpty()).isEmpty) return
        // Reached only when the message has content besides the fallback title, which is still
        // shown in the notification.
        Log.i(
            LOG_TAG,
            "push received type=${link.type} screen=${link.screen}${link.id}"
        )
        PushNotificationHelper.show(applicationContext, link)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(LOG_TAG, "firebase token rotated")
        // FcmController takes the new token.
        FcmController.from(applicationContext).onNewToken(token)
    }

    companion object {
        private const val LOG_TAG = "FcmMessagingService"
    }
}
