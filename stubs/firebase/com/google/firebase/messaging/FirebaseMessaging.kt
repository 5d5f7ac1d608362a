/*
 * Stand-in for Firebase Cloud Messaging, not the Firebase SDK: a real token needs Google Play
 * services and Google's servers, which this app's host (Robolectric) cannot reach. The token is
 * this install's own, generated once and kept in the app's preferences.
 */
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            // The SDK finds the app through its own start-up; the stand-in asks the process.
            val app = runCatching {
                Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            }.getOrElse { return Tasks.forException(IllegalStateException("no application", it)) }
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val saved = prefs.getString(KEY_TOKEN, null)
            if (saved != null) return Tasks.forResult(saved)
            val token = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_TOKEN, token).apply()
            return Tasks.forResult(token)
        }

    companion object {
        private const val PREFS = "firebase_messaging"
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
