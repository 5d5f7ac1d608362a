package com.privilix.app

import android.content.Intent
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {
    @Test
    fun linksStayOnThePortalHostOrOpenOutside() {
        val activity = launch().get()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, Request("https://portal.example/user/notification")))
        for (url in listOf("https://other.example/page", "mailto:office@portal.example")) {
            assertTrue(client.shouldOverrideUrlLoading(web, Request(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
        }
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(web, Request("tel:123"))
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast())
        assertTrue(client.shouldOverrideUrlLoading(web, Request("http://localhost:8080/user/profile?tab=1")))
        assertEquals("https://portal.example/user/profile?tab=1", activity.lastUrl)
    }

    @Test
    fun loopbackRequestsAreFetchedWithCookiesRedirectsAndRewrittenHtml() {
        var port = 0
        var cookieSent: String? = null
        LocalServer { exchange ->
            when (exchange.path) {
                "/page" -> {
                    cookieSent = exchange.headers["cookie"]
                    val gzip = ByteArrayOutputStream().also { out ->
                        GZIPOutputStream(out).use { it.write("<a href=\"http://localhost:$port/next\">".toByteArray()) }
                    }.toByteArray()
                    Reply(200, listOf("Set-Cookie: sid=s1; Path=/", "Content-Encoding: gzip",
                        "Content-Type: text/html; charset=utf-8"), gzip)
                }
                "/start" -> Reply(302, listOf("Location: http://localhost:$port/page"))
                "/missing" -> Reply(404, body = "gone".toByteArray())
                "/bare" -> Reply(200, body = "ok".toByteArray(), reason = "")
                else -> Reply(302, listOf("Location: /loop"))
            }
        }.use { server ->
            port = server.url.trimEnd('/').substringAfterLast(':').toInt()
            // Robolectric's network is offline, so a loopback portal loads at once, with no subnet scan.
            val activity = launch(server.url).get()
            val client = shadowOf(activity.webView).webViewClient
            val page = client.shouldInterceptRequest(activity.webView, Request("http://localhost:$port/page"))!!
            assertEquals(200, page.statusCode)
            val html = page.data.readBytes()
            assertEquals("<a href=\"http://127.0.0.1:$port/next\">", String(html))
            page.responseHeaders["Content-Length"]?.let { assertEquals(html.size.toString(), it) }
            assertNull(cookieSent)
            assertEquals("sid=s1", CookieManager.getInstance().getCookie(server.url))

            val redirected = client.shouldInterceptRequest(activity.webView, Request("http://localhost:$port/start"))!!
            assertEquals(200, redirected.statusCode)
            assertEquals("sid=s1", cookieSent)

            val missing = client.shouldInterceptRequest(activity.webView, Request("http://localhost:$port/missing"))!!
            assertEquals(404 to "gone", missing.statusCode to missing.data.reader().readText())
            val bare = client.shouldInterceptRequest(activity.webView, Request("http://localhost:$port/bare"))!!
            assertEquals(200 to "ok", bare.statusCode to bare.data.reader().readText())

            server.requests.clear()
            val loop = client.shouldInterceptRequest(activity.webView, Request("http://localhost:$port/loop"))!!
            assertEquals(502, loop.statusCode)
            assertEquals(11, server.requests.size)
        }
    }
}
