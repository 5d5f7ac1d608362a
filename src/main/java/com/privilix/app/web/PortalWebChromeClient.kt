/*
 * A WebChromeClient that keeps no state. It forwards progress, file chooser and geolocation
 * callbacks to the lambdas passed in, so the portal screen decides each one.
 */
package com.privilix.app.web

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Passes page progress, file chooser requests and geolocation prompts to the portal screen. */
class PortalWebChromeClient(
    private val onProgress: (Int) -> Unit,
    private val onOpenFileChooser: (ValueCallback<Array<Uri>>, FileChooserParams?) -> Boolean,
    private val onGeolocationPermission: (String, GeolocationPermissions.Callback) -> Unit
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Progress runs from 0 to 100.
        onProgress(newProgress)
    }

    /**
     * Returning true claims the chooser. The callback must then be invoked once, with null if
     * nothing is chosen, or the WebView opens no further choosers.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams?
    ): Boolean = onOpenFileChooser(filePathCallback, fileChooserParams)

    /**
     * The origin and callback are passed through untouched; the screen must later call
     * callback.invoke to answer the page.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) = onGeolocationPermission(origin, callback)
}
