package com.privilix.app.web

import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewDatabase

/**
 * Owns the WebView's cookie session.
 */
class SessionManager(private val webView: WebView) {

    fun configure() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it applies only to this one.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
    }

    fun flush() {
        // Writes cookies held in memory to persistent storage.
        CookieManager.getInstance().flush()
    }

    /**
     * Wipe the session, history, cache, form data, HTTP auth credentials and
     * web storage.
     */
    fun clear() {
        val cookieManager = CookieManager.getInstance()
        // Removal runs asynchronously. The flush that follows persists the empty store.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
        webView.clearHistory()
        webView.clearCache(true)
        webView.clearFormData()
        WebViewDatabase.getInstance(webView.context).clearHttpAuthUsernamePassword()
        // Every origin's stored data goes; the script also clears the loaded page's sessionStorage.
        WebStorage.getInstance().deleteAllData()
        webView.evaluateJavascript(
            "javascript:localStorage.clear();sessionStorage.clear();",
            null
        )
    }
}
