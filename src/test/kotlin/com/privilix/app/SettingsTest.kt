package com.privilix.app

import android.app.Activity
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.EditText
import com.privilix.app.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebStorage
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val prefs get() = app.container.preferences

    @Test
    fun settingsSavesNormalizedUrlAndPortalLoadsItsStartPage() {
        val main = launch().get()
        CookieManager.getInstance().setCookie(BASE, "sid=1")
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(SettingsActivity::class.java.name, request.component?.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        assertEquals("Settings", settings.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        val input = settings.findViewById<EditText>(R.id.urlInput)
        assertEquals(BASE, input.text.toString())
        input.setText("http://")
        settings.findViewById<android.view.View>(R.id.btnSave).performClick()
        assertEquals("Enter a valid portal URL", input.error)
        assertEquals(BASE, prefs.baseUrl)

        input.setText(" school.example ")
        settings.findViewById<android.view.View>(R.id.btnSave).performClick()
        assertEquals("https://school.example", prefs.baseUrl)
        assertEquals("Portal URL saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertTrue(settings.isFinishing)

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).resultIntent)
        idle()
        assertEquals("https://school.example/app/app/logintype", main.lastUrl)
        assertNull(CookieManager.getInstance().getCookie(BASE))
    }

    /** Records the wipe of every origin's web storage, which Robolectric's WebStorage ignores. */
    @Implements(WebStorage::class)
    class RecordingWebStorage : ShadowWebStorage() {
        @Implementation
        fun deleteAllData() { deleted = true }
        companion object { var deleted = false }
    }

    @Test
    @Config(shadows = [RecordingWebStorage::class])
    fun clearSessionLogsOutAndPortalWipesItsSession() = LocalServer().use { server ->
        val main = launch().get()
        prefs.apply { baseUrl = server.url; fcmToken = "tok"; fcmUserId = "42"; fcmRole = "parent"; fcmLoggedIn = true }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<android.view.View>(R.id.btnClearSession).performClick()
        assertEquals("POST /api/device_token/logout user_id=42&role=parent&token=tok", server.next()!!.substringBefore("&ts="))
        assertEquals(false, prefs.fcmLoggedIn)
        val result = shadowOf(settings).resultIntent
        assertTrue(result.getBooleanExtra("extra_session_cleared", false))

        prefs.baseUrl = BASE
        CookieManager.getInstance().setCookie(BASE, "sid=1")
        main.webView.loadUrl("https://portal.example/user/user/profile")
        shadowOf(main).clickMenuItem(R.id.action_settings)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        idle()
        val web = shadowOf(main.webView)
        assertNull(CookieManager.getInstance().getCookie(BASE))
        assertTrue(web.wasClearHistoryCalled() && web.wasClearCacheCalled() && web.wasClearFormDataCalled())
        assertTrue(web.lastEvaluatedJavascript.contains("localStorage.clear()"))
        assertTrue(RecordingWebStorage.deleted)
        assertEquals(START, main.lastUrl)
    }
}
