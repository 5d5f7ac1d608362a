package com.privilix.app

import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.privilix.app.data.local.prefs.AppPreferences
import com.privilix.app.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsLoginTypePage() {
        val app = RuntimeEnvironment.getApplication()
        AppPreferences(app).baseUrl = "https://portal.example/"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://portal.example/app/app/logintype", shadowOf(webView).lastLoadedUrl)
        assertEquals("PriviLix", activity.findViewById<Toolbar>(R.id.toolbar).title)
    }
}
