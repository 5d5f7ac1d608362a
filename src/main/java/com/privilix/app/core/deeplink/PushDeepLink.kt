package com.privilix.app.core.deeplink

/**
 * A deep-link target carried by a push notification.
 * [DeepLinkRouter] turns this into an in-app route.
 */
data class PushDeepLink(
    val type: String = "",
    val screen: String = "",
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val url: String = "",
) {
    /** True when the payload carries enough info to open something specific. */
    val hasTarget: Boolean get() = type.isNotBlank() || screen.isNotBlank() || url.isNotBlank()

    /** True when there is nothing useful (no tap target and no title/body). */
    val isEmpty: Boolean get() = !hasTarget && title.isBlank() && body.isBlank()
}
