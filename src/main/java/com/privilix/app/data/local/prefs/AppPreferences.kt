/*
 * Stores app settings in a private SharedPreferences file and exposes them as typed properties for
 * the portal base URL, FCM registration state and one pending deep link spread over seven keys.
 * Every setter commits through its own editor with apply(). Getters fall back to empty strings,
 * false or 0 when a key is absent. The base URL is trimmed on write and normalized on read, and
 * clearPendingDeepLink drops the whole pending link in one edit.
 */
package com.privilix.app.data.local.prefs

import android.content.Context

class AppPreferences(context: Context) {

    /**
     * MODE_PRIVATE keeps the file private to the app, and every instance built with the same NAME
     * reads and writes the same data.
     */
    private val prefs =
        context.getSharedPreferences(
            NAME,
            Context.MODE_PRIVATE
        )

    // =========================
    // BASE URL
    // =========================

    var baseUrl: String
        get() =
            prefs.getString(
                KEY_BASE_URL,
                DEFAULT_BASE_URL
            )?.trim()
                .orEmpty()
                .normalizeStoredUrl()

        set(value) {
            prefs.edit()
                .putString(KEY_BASE_URL, value.trim())
                .apply()
        }

    // =========================
    // FCM STATE
    // =========================

    var fcmUserId: String
        get() = prefs.getString(KEY_FCM_USER_ID, "").orEmpty()
        set(value) {
            // Each FCM property is saved in a separate apply(), so setting several in a row is not
            // one atomic edit and another reader may see some updated before the rest.
            prefs.edit().putString(KEY_FCM_USER_ID, value).apply()
        }

    var fcmRole: String
        get() = prefs.getString(KEY_FCM_ROLE, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_FCM_ROLE, value).apply()
        }

    var fcmToken: String
        get() = prefs.getString(KEY_FCM_TOKEN, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_FCM_TOKEN, value).apply()
        }

    /**
     * Reads false until a value has been stored.
     */
    var fcmLoggedIn: Boolean
        get() = prefs.getBoolean(KEY_FCM_LOGGED_IN, false)
        set(value) {
            prefs.edit().putBoolean(KEY_FCM_LOGGED_IN, value).apply()
        }

    /**
     * Reads 0 until a value has been stored.
     */
    var fcmRegisteredAt: Long
        get() = prefs.getLong(KEY_FCM_REGISTERED_AT, 0L)
        set(value) {
            prefs.edit().putLong(KEY_FCM_REGISTERED_AT, value).apply()
        }

    // =========================
    // DEEP LINKS
    // =========================

    var pendingDeepLinkType: String
        get() = prefs.getString(KEY_PENDING_TYPE, "").orEmpty()
        set(value) {
            // The pending deep link fields are separate keys with no shared edit, so a link
            // written field by field can be read half-written between setter calls.
            prefs.edit().putString(KEY_PENDING_TYPE, value).apply()
        }

    var pendingDeepLinkScreen: String
        get() = prefs.getString(KEY_PENDING_SCREEN, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_PENDING_SCREEN, value).apply()
        }

    var pendingDeepLinkId: String
        get() = prefs.getString(KEY_PENDING_ID, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_PENDING_ID, value).apply()
        }

    var pendingDeepLinkTitle: String
        get() = prefs.getString(KEY_PENDING_TITLE, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_PENDING_TITLE, value).apply()
        }

    var pendingDeepLinkBody: String
        get() = prefs.getString(KEY_PENDING_BODY, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_PENDING_BODY, value).apply()
        }

    var pendingDeepLinkUrl: String
        get() = prefs.getString(KEY_PENDING_URL, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_PENDING_URL, value).apply()
        }

    /**
     * Reads 0 when no link is pending or after clearPendingDeepLink.
     */
    var pendingDeepLinkAt: Long
        get() = prefs.getLong(KEY_PENDING_AT, 0L)
        set(value) {
            prefs.edit().putLong(KEY_PENDING_AT, value).apply()
        }

    /**
     * All seven keys go in a single editor so they disappear together; afterwards each pending
     * string reads empty and pendingDeepLinkAt reads 0.
     */
    fun clearPendingDeepLink() {
        prefs.edit()
            .remove(KEY_PENDING_TYPE)
            .remove(KEY_PENDING_SCREEN)
            .remove(KEY_PENDING_ID)
            .remove(KEY_PENDING_TITLE)
            .remove(KEY_PENDING_BODY)
            .remove(KEY_PENDING_URL)
            .remove(KEY_PENDING_AT)
            .apply()
    }

    // Drops the "www." prefix from stored portal URLs.
    private fun String.normalizeStoredUrl(): String {
        // An empty or blank value passes through unchanged, so the getter can return an empty
        // string.
        if (isBlank()) return this
        // The lowercase copy is used only for the prefix test, so the scheme and host may be
        // stored in any case.
        val lower = lowercase()
        return when {
            lower.startsWith("https://www.eduportal.example") ||
                lower.startsWith("http://www.eduportal.example") ->
                replaceFirst("www.eduportal.example", "eduportal.example")
            else -> this
        }
    }

    companion object {
        /**
         * Returned by baseUrl when no URL has been saved.
         */
        private const val DEFAULT_BASE_URL = "https://eduportal.example/"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_FCM_LOGGED_IN = "fcm_logged_in"
        private const val KEY_FCM_REGISTERED_AT = "fcm_registered_at"
        private const val KEY_FCM_ROLE = "fcm_role"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_FCM_USER_ID = "fcm_user_id"
        private const val KEY_PENDING_AT = "pending_deep_link_at"
        private const val KEY_PENDING_BODY = "pending_deep_link_body"
        private const val KEY_PENDING_ID = "pending_deep_link_id"
        private const val KEY_PENDING_SCREEN = "pending_deep_link_screen"
        private const val KEY_PENDING_TITLE = "pending_deep_link_title"
        private const val KEY_PENDING_TYPE = "pending_deep_link_type"
        private const val KEY_PENDING_URL = "pending_deep_link_url"
        /**
         * Name of the SharedPreferences file that holds every key above.
         */
        private const val NAME = "portal_prefs"
    }
}
