package com.privilix.app.ui.portal

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebView

/** Settings the portal needs: JavaScript, DOM storage and geolocation. */
@SuppressLint("SetJavaScriptEnabled")
fun WebView.configure() {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.setGeolocationEnabled(true)
}

/** Detaches and destroys the WebView; a teardown failure is ignored. */
fun WebView.destroySafely() {
    runCatching {
        stopLoading()
        (parent as? ViewGroup)?.removeView(this)
        destroy()
    }
}
