package com.privilix.app.core.fcm

import java.util.Locale

/**
 * Recognises a logged-in account from a portal page URL: the role dashboards of
 * [com.privilix.app.core.deeplink.DeepLinkRouter.dashboardFor] carry the user id.
 */
object LoginStateDetector {

    data class LoginState(val userId: String, val role: String)

    private val DASHBOARD =
        Regex("""/(parent/parents|admin/admin|user/user)/dashboard/([^/?#]+)""", RegexOption.IGNORE_CASE)

    /** The account [url] belongs to, or null when it is not a dashboard page. */
    fun detect(url: String): LoginState? {
        val match = DASHBOARD.find(url) ?: return null
        val role = when (match.groupValues[1].lowercase(Locale.US)) {
            "parent/parents" -> "parent"
            "admin/admin" -> "staff"
            else -> "student"
        }
        return LoginState(userId = match.groupValues[2], role = role)
    }
}
