package com.privilix.app

import com.privilix.app.core.deeplink.DeepLinkRouter
import com.privilix.app.core.deeplink.PendingDeepLinkStore
import com.privilix.app.core.deeplink.PushDeepLink
import com.privilix.app.core.fcm.LoginStateDetector
import com.privilix.app.core.fcm.LoginStateDetector.LoginState
import com.privilix.app.core.utils.LinkResolver
import com.privilix.app.core.utils.NavigationDecision
import com.privilix.app.core.utils.PortalUrl
import com.privilix.app.data.local.prefs.AppPreferences
import com.privilix.app.data.repository.SettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun deepLinksPreferTheBackendUrlThenTheRoleBoard() {
        assertEquals("https://portal.example/x", DeepLinkRouter.resolve(PushDeepLink(type = "NOTICE", url = "https://portal.example/x"), "parent", "1"))
        assertEquals("parent/notification", DeepLinkRouter.resolve(PushDeepLink(type = "RESULT"), "Parent", "1"))
        assertEquals("admin/notification", DeepLinkRouter.resolve(PushDeepLink(screen = "FEES"), "STAFF", "1"))
        assertEquals("user/notification", DeepLinkRouter.resolve(PushDeepLink(type = "EXAM"), "student", "1"))
        assertEquals("admin/admin/dashboard/9", DeepLinkRouter.dashboardFor("Staff", "9"))
        assertEquals("user/user/dashboard/9", DeepLinkRouter.dashboardFor("guest", "9"))
    }

    @Test
    fun pendingDeepLinkReplaysOnceAndExpiresAfterSevenDays() {
        PendingDeepLinkStore.save(app, PushDeepLink(type = "NOTICE", id = "5"))
        assertEquals("5", PendingDeepLinkStore.consume(app)?.id)
        assertNull(PendingDeepLinkStore.consume(app))

        PendingDeepLinkStore.save(app, PushDeepLink(type = "NOTICE"))
        AppPreferences(app).pendingDeepLinkAt = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000 - 1000
        assertNull(PendingDeepLinkStore.peek(app))
        PendingDeepLinkStore.save(app, PushDeepLink(title = "Only a title"))
        assertNull(PendingDeepLinkStore.peek(app))
    }

    @Test
    fun loggedInAccountsAreReadFromDashboardUrls() {
        assertEquals(LoginState("42", "parent"), LoginStateDetector.detect("https://p.example/parent/parents/dashboard/42"))
        assertEquals(LoginState("7", "staff"), LoginStateDetector.detect("https://p.example/school/admin/admin/dashboard/7?x=1"))
        assertEquals(LoginState("3", "student"), LoginStateDetector.detect("https://p.example/user/user/dashboard/3#top"))
        assertNull(LoginStateDetector.detect("https://p.example/app/app/logintype"))
    }

    @Test
    fun portalUrlsRewriteLoopbackAndKeepNonDefaultPorts() {
        assertEquals("https://portal.example/a/b?q=1#f", PortalUrl.rewriteLoopback("http://127.0.0.1:8080/a/b?q=1#f", "https://portal.example"))
        assertNull(PortalUrl.rewriteLoopback("http://portal.example/a", "https://portal.example"))
        assertNull(PortalUrl.rewriteLoopback("ftp://localhost/a", "https://portal.example"))
        assertNull(PortalUrl.rewriteLoopback("http://localhost/a", ""))
        assertEquals("https://h", PortalUrl.origin("https://h:443/x"))
        assertEquals("http://h:8080", PortalUrl.origin("http://h:8080/x?y"))
        assertEquals("http://10.0.2.2:8080", PortalUrl.originWithHost("http://localhost:8080/p", "10.0.2.2"))
        assertEquals(443, PortalUrl.portOf("https://h/x"))
        assertEquals("/school/", PortalUrl.pathOf("http://localhost:8080/school/"))
    }

    @Test
    fun settingsNormalizeValidateAndResolveUrls() {
        val settings = SettingsRepository(AppPreferences(app))
        assertEquals("https://school.example", settings.normalizeBaseUrl("  school.example "))
        assertEquals("http://10.0.0.5:8080/", settings.normalizeBaseUrl("http://10.0.0.5:8080/"))
        assertFalse(settings.isValidBaseUrl("   "))
        assertFalse(settings.isValidBaseUrl("http://"))
        assertTrue(settings.isValidBaseUrl("school.example/portal"))
        settings.saveBaseUrl("https://school.example/portal")
        assertEquals("https://school.example/portal/app/x", settings.resolve("/app/x"))
        assertEquals("school.example", settings.host())
    }

    @Test
    fun linksWithoutSchemeOrHostOrScriptAreIgnored() {
        for (url in listOf("javascript:void(0)", "just-text", "https:///path")) {
            assertEquals(url, NavigationDecision.Ignore, LinkResolver.resolve(url, "portal.example"))
        }
    }
}
