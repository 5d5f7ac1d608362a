package com.privilix.app

import android.app.NotificationManager
import com.privilix.app.data.local.prefs.AppPreferences
import com.privilix.app.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SlipsTest {
    @Test
    fun pushAccountKeepsUserIdAndRoleApart() {
        val prefs = AppPreferences(app)
        prefs.fcmUserId = "42"
        prefs.fcmRole = "parent"
        assertEquals("42", prefs.fcmUserId)
        assertEquals("parent", prefs.fcmRole)
    }

    @Test
    fun pushIdReachesTheNotificationTap() {
        deliver("type" to "HOMEWORK", "id" to "77", "title" to "Homework")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("77", tap.getStringExtra(MainActivity.EXTRA_PUSH_ID))
    }

    @Test
    fun toolbarMenuRefreshReloadsStartPage() {
        val activity = launch().get()
        val menu = shadowOf(activity).optionsMenu
        assertNotNull(menu.findItem(R.id.action_settings))
        assertEquals("Refresh", menu.findItem(R.id.action_refresh).title)
        activity.webView.loadUrl("https://portal.example/user/user/profile")
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        assertEquals(START, activity.lastUrl)
    }
}
