package com.privilix.app.core.utils

import android.net.Uri

/**
 * The outcome of deciding what to do with a top-level page navigation URL.
 */
sealed class NavigationDecision {
    /** Load the URL inside the app. */
    data class LoadInternal(val url: String) : NavigationDecision()

    /** Open the URI outside the app. */
    data class OpenExternal(val uri: Uri) : NavigationDecision()

    /** Do nothing with the URL. */
    object Ignore : NavigationDecision()
}
