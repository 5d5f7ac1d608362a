/*
 * Stand-in for Firebase Cloud Messaging, not the Firebase SDK: a real token needs Google Play
 * services and Google's servers, which this app's host (Robolectric) cannot reach. The token is
 * this install's own, generated once and kept in the app's preferences.
 */
package com.google.firebase.messaging

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val prefs = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?: return Tasks.forException(IllegalStateException("FirebaseInitProvider has not run"))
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

        /** Set by [com.google.firebase.provider.FirebaseInitProvider] at app start. */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        internal var context: Context? = null

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
