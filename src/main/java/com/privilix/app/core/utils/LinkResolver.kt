package com.privilix.app.core.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.privilix.app.R
import java.util.Locale

/** Decides where a page navigation goes and opens external links. */
object LinkResolver {

    /**
     * http(s) on [portalHost] stays in the WebView; other hosts and non-web schemes (mailto:,
     * tel:, ...) open outside; a URL without a scheme or host, or a javascript: URL, is ignored.
     */
    fun resolve(url: String, portalHost: String): NavigationDecision {
        val uri = Uri.parse(url.trim())
        val scheme = uri.scheme?.lowercase(Locale.US)
        return when {
            scheme.isNullOrBlank() || scheme == "javascript" -> NavigationDecision.Ignore
            scheme != "http" && scheme != "https" -> NavigationDecision.OpenExternal(uri)
            uri.host.isNullOrBlank() -> NavigationDecision.Ignore
            uri.host.equals(portalHost, ignoreCase = true) -> NavigationDecision.LoadInternal(url)
            else -> NavigationDecision.OpenExternal(uri)
        }
    }

    /** Opens [uri] in another app, or says that none can. */
    fun open(context: Context, uri: Uri) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            context.toast(context.getString(R.string.action_cannot_open))
        }
    }
}
