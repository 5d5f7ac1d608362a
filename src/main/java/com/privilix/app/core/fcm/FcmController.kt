package com.privilix.app.core.fcm

import android.content.Context
import android.os.Build
import android.util.Log
import com.privilix.app.App
import com.privilix.app.BuildConfig
import com.privilix.app.data.local.prefs.AppPreferences
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Central controller for push registration: detects the logged-in account from the
 * web app's page URLs, obtains the FCM token, and registers/refreshes it on the server.
 *
 * Registration from page navigation happens when [LoginStateDetector.detect]
 * recognises the URL as belonging to an account.
 */
class FcmController(
    private val context: Context,
    private val prefs: AppPreferences
) {
    private val api = DeviceTokenApi()

    /** App process started. Re-register the saved account if there is one. */
    fun onAppStart() {
        val role = prefs.fcmRole
        val userId = prefs.fcmUserId

        if (prefs.fcmLoggedIn && userId.isNotBlank()) {
            register(userId, role, force = true)
        }
    }

    /** WebView navigated to a new URL; detect and (re)activate the account if it belongs to one. */
    fun onPageUrl(url: String) {
        val state = LoginStateDetector.detect(url) ?: return
        register(state.userId, state.role, force = false)
    }

    /** Activate push for this account and ensure the token is on the server. */
    fun register(userId: String, role: String, force: Boolean) {
        if (userId.isBlank() || role.isBlank()) return

        val sameAccount = prefs.fcmLoggedIn && prefs.fcmUserId == userId && prefs.fcmRole == role

        // Throttle: a browsing session fires onPageUrl on every navigation, but we
        // do not re-register the token on every single page. An already confirmed
        // registration for this account is left alone until the throttle window
        // has passed. onNewToken / force still re-register immediately.
        if (!force && sameAccount && prefs.fcmRegisteredAt > 0L && isThrottled()) return

        prefs.fcmUserId = userId
        prefs.fcmRole = role
        prefs.fcmLoggedIn = true

        refreshRegistration()
    }

    /** Clear local state on logout and deregister the server token (best effort). */
    fun logout() {
        // The result of the server call is ignored; local state is cleared regardless.
        val token = prefs.fcmToken
        val baseUrl = prefs.baseUrl
        if (token.isNotBlank() && baseUrl.isNotBlank()) {
            api.logout(baseUrl, prefs.fcmUserId, prefs.fcmRole, token) { _, _ -> }
        }
        prefs.fcmLoggedIn = false
        prefs.fcmRegisteredAt = 0L
    }

    /** FirebaseMessagingService.onNewToken: persist and re-register if logged in. */
    fun onNewToken(token: String) {
        prefs.fcmToken = token
        if (prefs.fcmLoggedIn && prefs.fcmUserId.isNotBlank()) {
            refreshRegistration()
        }
    }

    private fun refreshRegistration() {
        getFirebaseToken { fcmToken ->
            if (fcmToken == null) return@getFirebaseToken
            prefs.fcmToken = fcmToken
            val baseUrl = prefs.baseUrl
            if (baseUrl.isBlank()) return@getFirebaseToken
            api.register(
                baseUrl,
                prefs.fcmUserId, prefs.fcmRole, fcmToken,
                deviceId = Build.FINGERPRINT,
                deviceName = "${Build.MODEL} ${Build.MANUFACTURER}",
                androidVersion = Build.VERSION.RELEASE,
                appVersion = BuildConfig.VERSION_NAME
            ) { ok, msg ->
                if (ok) {
                    prefs.fcmRegisteredAt = System.currentTimeMillis() / 1000
                    Log.i(TAG, "token registered for ${prefs.fcmRole}:${prefs.fcmUserId}")
                } else {
                    Log.w(TAG, "token registration failed: $msg")
                }
            }
        }
    }

    /** Fetch the current FCM token asynchronously; null is passed on failure. */
    private fun getFirebaseToken(onToken: (String?) -> Unit) {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { onToken(it) }
            .addOnFailureListener {
                Log.w(TAG, "could not get firebase token: ${it.message}")
                onToken(null)
            }
    }

    private fun isThrottled(): Boolean {
        val registeredAt = prefs.fcmRegisteredAt
        if (registeredAt <= 0) return false
        val nowEpoch = System.currentTimeMillis() / 1000
        return nowEpoch - registeredAt < THROTTLE_SECONDS
    }

    companion object {
        private const val TAG = "FcmController"

        /** Re-confirm the token with the server at most this often over a browsing session. */
        private const val THROTTLE_SECONDS = 60L * 60L // 1 hour

        @JvmStatic
        fun from(context: Context): FcmController =
            (context.applicationContext as App).container.fcmController
    }
}
