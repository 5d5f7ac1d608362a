package com.privilix.app

import android.webkit.CookieManager
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsToolbarAndLoadsLoginTypePage() {
        val activity = launch().get()
        assertEquals("PriviLix", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(START, activity.lastUrl)
    }

    @Test
    fun appStartReRegistersSavedPushAccount() = LocalServer().use { server ->
        app.container.preferences.apply {
            baseUrl = server.url
            fcmUserId = "42"
            fcmRole = "parent"
            fcmLoggedIn = true
        }
        app.onCreate()
        idle()
        val post = server.next()!!
        assertTrue(post, post.startsWith("POST /api/device_token/register user_id=42&role=parent&token="))
    }

    @Test
    fun portalSessionAcceptsCookies() {
        CookieManager.getInstance().setAcceptCookie(false)
        launch()
        assertTrue(CookieManager.getInstance().acceptCookie())
    }
}
