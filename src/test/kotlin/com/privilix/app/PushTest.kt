/*
 * Robolectric tests of the push path. They deliver messages, tap notifications through intents
 * shaped like the helper's, route a link saved while logged out once a dashboard page appears, and
 * check device-token registration against LocalServer. Account and token state live in the
 * container's preferences, shared by the screen, the service and the tests.
 */
package com.privilix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.privilix.app.core.deeplink.PendingDeepLinkStore
import com.privilix.app.core.deeplink.PushDeepLink
import com.privilix.app.core.fcm.DeviceTokenApi
import com.privilix.app.fcm.FcmMessagingService
import com.privilix.app.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Getters, so each access reads the current container and manager.
     */
    private val prefs get() = app.container.preferences
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Builds the intent a notification tap would send, with only the type and URL extras.
     */
    private fun tap(url: String) = Intent(app, MainActivity::class.java)
        .putExtra(MainActivity.EXTRA_PUSH_TYPE, "NOTICE").putExtra(MainActivity.EXTRA_DEEP_LINK_URL, url)

    @Test
    fun pushMessageShowsANotificationOnTheAppChannelAndAnEmptyOneNothing() {
        deliver()
        // A delivery with no fields posts no notification.
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        deliver("type" to "NOTICE", "title" to "Notice", "body" to "School is closed tomorrow")
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("Notice", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("School is closed tomorrow", notification.extras.getString(Notification.EXTRA_TEXT))
        // The channel gets the name from resources, not its id.
        assertEquals("Portal notifications", notifications.getNotificationChannel(notification.channelId).name)
    }

    @Test
    fun notificationTapLoadsItsLinkAndAForeignHostGetsTheDashboard() {
        prefs.apply { fcmLoggedIn = true; fcmRole = "parent"; fcmUserId = "42" }
        val controller = launch(intent = tap("https://portal.example/parent/notice/5"))
        // A link on the portal host loads directly and stays pending after loading.
        assertEquals("https://portal.example/parent/notice/5", controller.get().lastUrl)
        assertEquals("https://portal.example/parent/notice/5", PendingDeepLinkStore.peek(app)?.url)

        // A tap whose link is on another host is not loaded; the known account's dashboard opens
        // instead.
        controller.newIntent(tap("https://evil.example/steal"))
        idle()
        assertEquals("https://portal.example/parent/parents/dashboard/42", controller.get().lastUrl)
    }

    @Test
    fun linkSavedWhileLoggedOutIsRoutedAfterLoginAndClearedOnTheBoard() = LocalServer().use { server ->
        val activity = launch(server.url, Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_PUSH_TYPE, "NOTICE")).get()
        // While logged out the login page loads, and a push without a URL stays pending.
        assertEquals(server.url + "app/app/logintype", activity.lastUrl)
        assertNotNull(PendingDeepLinkStore.peek(app))
        val client = shadowOf(activity.webView).webViewClient
        // A dashboard URL marks the login, and the parent role from parent/parents routes the
        // pending link to the parent notification page.
        client.onPageStarted(activity.webView, server.url + "parent/parents/dashboard/42", null)
        assertEquals(server.url + "parent/notification", activity.lastUrl)

        PendingDeepLinkStore.save(app, PushDeepLink(type = "NOTICE"))
        client.onPageFinished(activity.webView, server.url + "parent/notification")
        // Finishing a load of that notification page clears the saved link.
        assertNull(PendingDeepLinkStore.peek(app))
    }

    @Test
    fun loggedInPageRegistersTheTokenOnceAnHourAndANewTokenReRegisters() = LocalServer().use { server ->
        val activity = launch(server.url).get()
        val client = shadowOf(activity.webView).webViewClient
        // The id group stops at '?', so user_id is 7, and user/user maps to role student.
        client.onPageStarted(activity.webView, server.url + "user/user/dashboard/7?tab=home", null)
        idle()
        val post = server.next()!!
        assertTrue(post, post.startsWith("POST /api/device_token/register "))
        // The request body is the last space-separated token; it is split on '&' and each value
        // URL-decoded.
        val form = post.substringAfterLast(' ').split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        assertEquals(listOf("7", "student", prefs.fcmToken), listOf(form["user_id"], form["role"], form["token"]))
        // The signature is recomputed from the same fields and the sent ts.
        assertEquals(DeviceTokenApi.sign("7", "student", prefs.fcmToken, form.getValue("ts").toLong()), form["sig"])

        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms, up to 5 s, until the background registration records its time.
        while (prefs.fcmRegisteredAt == 0L && System.currentTimeMillis() < deadline) Thread.sleep(20)
        client.onPageStarted(activity.webView, server.url + "user/user/dashboard/7", null)
        idle()
        // A second dashboard visit within the hour sends nothing within one second.
        assertNull(server.requests.poll(1, TimeUnit.SECONDS))

        // A new token re-registers at once, regardless of the hourly limit.
        Robolectric.buildService(FcmMessagingService::class.java).create().get().onNewToken("rotated")
        idle()
        assertTrue(server.next()!!.startsWith("POST /api/device_token/register "))
    }
}
