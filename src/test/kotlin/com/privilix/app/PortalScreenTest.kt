/*
 * Robolectric tests of MainActivity's portal screen. They call the WebView's installed client and
 * chrome client directly, as the WebView would, and answer permission requests and activity
 * results through shadows. They then check lastUrl, which views are visible, the error text and
 * toasts. Connectivity is switched with setOnline, and idle lets posted work run before
 * assertions.
 */
package com.privilix.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.privilix.app.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PortalScreenTest {
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.errorText() = findViewById<TextView>(R.id.errorText).text.toString()
    /**
     * The WebViewClient the screen installed, taken from the shadow so page callbacks can be
     * driven by hand.
     */
    private fun MainActivity.client() = shadowOf(webView).webViewClient
    private fun MainActivity.chrome() = shadowOf(webView).webChromeClient
    /**
     * Answers only the most recent permission request, with one result, so it fits requests for a
     * single permission.
     */
    private fun MainActivity.answerPermission(granted: Boolean) {
        val request = shadowOf(this).lastRequestedPermission
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // Work posted by the result handler runs before the test continues.
        idle()
    }

    @Test
    fun retryAndPullToRefreshReloadStartPageAndPullIsOffWhileOffline() {
        val activity = launch().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        setOnline(true)
        assertTrue(swipe.isEnabled)
        // Loading another page first makes the retry observable: lastUrl must come back to START.
        activity.webView.loadUrl("https://portal.example/other")
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(START, activity.lastUrl)
        activity.webView.loadUrl("https://portal.example/other")
        // SwipeRefreshLayout has no public trigger, so the listener is read by reflection; calling
        // it acts as a pull gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertEquals(START, activity.lastUrl)
        setOnline(false)
        // Going offline disables pull-to-refresh.
        assertFalse(swipe.isEnabled)
    }

    @Test
    fun pageErrorsShowTheirMessageAndAGoodLoadHidesThem() {
        val activity = launch().get()
        val client = activity.client()
        val web = activity.webView
        setOnline(true)
        client.onReceivedError(web, Request(START), null)
        idle()
        // A main-frame error hides the WebView and shows the error panel.
        assertTrue(activity.visible(R.id.errorState) && !activity.visible(R.id.webView))
        assertEquals("The portal could not be loaded.", activity.errorText())
        client.onReceivedHttpError(web, Request(START), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals("The page was not found (404).", activity.errorText())
        // A 500 on a request that is not the main frame leaves the 404 message unchanged, so only
        // main-frame HTTP errors count.
        client.onReceivedHttpError(web, Request(START, mainFrame = false), WebResourceResponse(null, null, 500, "Error", null, null))
        assertEquals("The page was not found (404).", activity.errorText())
        // An error on a localhost URL gets a message that names the host.
        client.onReceivedError(web, Request("http://localhost:8080/app"), null)
        assertTrue(activity.errorText().startsWith("Could not reach the portal on localhost"))
        // SslErrorHandler has no public constructor, so it is built by reflection.
        val handler = ReflectionHelpers.callConstructor(SslErrorHandler::class.java)
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, android.net.http.SslCertificate("portal", "ca", "2026", "2027"), START))
        assertEquals("The portal's security certificate is not trusted.", activity.errorText())
        // A 503 maps to the generic message, unlike the specific 404 text.
        client.onReceivedHttpError(web, Request(START), WebResourceResponse(null, null, 503, "Unavailable", null, null))
        assertEquals("The portal could not be loaded.", activity.errorText())

        // A page that starts and finishes brings the WebView back and hides the error panel.
        client.onPageStarted(web, START, null)
        client.onPageFinished(web, START)
        idle()
        assertTrue(activity.visible(R.id.webView) && !activity.visible(R.id.errorState))
        setOnline(false)
        client.onReceivedError(web, Request(START), null)
        idle()
        // The same error while offline shows the offline message, so connectivity decides the
        // message first.
        assertEquals("You are offline. Check your connection and retry.", activity.errorText())
    }

    @Test
    fun localhostPortalOnTheEmulatorLoadsTheHostAddress() {
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/AE3A/1:userdebug/dev-keys")
        val activity = launch("http://localhost:8080/").get()
        assertEquals("http://10.0.2.2:8080/app/app/logintype", activity.lastUrl)
        assertEquals("Portal found at 10.0.2.2", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserOffersCameraAndHandsThePhotoOrNullBack() {
        val activity = launch().get()
        // chosen starts as an empty array, not null, so the final assertNull proves the cancel
        // path wrote null.
        var chosen: Array<Uri>? = emptyArray()
        // True means the screen took over the chooser.
        assertTrue(activity.chrome().onShowFileChooser(activity.webView, { chosen = it }, null))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, request.action)
        // The chooser carries exactly one extra initial intent, the camera capture.
        val camera = request.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera writes through a FileProvider URI with this authority.
        assertEquals("com.privilix.app.fileprovider", photo.authority)
        // A file with content is placed where the URI points under cacheDir/captures, as a camera
        // would leave it.
        File(File(activity.cacheDir, "captures"), photo.lastPathSegment!!).writeText("jpeg")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), chosen?.toList())

        // Some camera apps answer with an empty intent after writing the photo.
        activity.chrome().onShowFileChooser(activity.webView, { chosen = it }, null)
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        val second = (again.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(File(activity.cacheDir, "captures"), second.lastPathSegment!!).writeText("jpeg")
        // The same photo is expected back whether the camera returns null data or an empty Intent.
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, Intent())
        assertEquals(listOf(second), chosen?.toList())

        activity.chrome().onShowFileChooser(activity.webView, { chosen = it }, null)
        // A cancelled chooser hands null back to the page.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
    }

    @Test
    fun geolocationIsGrantedAtOnceOrAfterAskingForThatOrigin() {
        val activity = launch().get()
        val answers = mutableListOf<String>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += "$origin $allow" }
        // Without the location permission, the prompt triggers a request and the page's callback
        // waits.
        activity.chrome().onGeolocationPermissionsShowPrompt("https://portal.example", callback)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertTrue(answers.isEmpty())
        // Granting answers the waiting origin with allow set to true.
        activity.answerPermission(granted = true)
        assertEquals(listOf("https://portal.example true"), answers)

        // With the permission already held, the next origin is answered at once without a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.chrome().onGeolocationPermissionsShowPrompt("https://maps.portal.example", callback)
        assertEquals("https://maps.portal.example true", answers.last())
    }

    @Test
    fun downloadIsEnqueuedWithCookiesAndUserAgent() {
        val activity = launch().get()
        // This cookie is expected back in the Cookie header of the enqueued request.
        CookieManager.getInstance().setCookie(BASE, "sid=abc")
        shadowOf(activity.webView).downloadListener.onDownloadStart(
            "https://portal.example/files/report", "PortalUA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The request just enqueued is the shadow manager's last one.
        val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("sid=abc", headers["Cookie"])
        assertEquals("PortalUA/1", headers["User-Agent"])
        // The title is the name guessed from Content-Disposition.
        assertEquals("report.pdf", request.title)
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadOnOldAndroidWaitsForStoragePermission() {
        val activity = launch().get()
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to P to reach the permission branch. The finally block restores it so
        // other tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            shadowOf(activity.webView).downloadListener.onDownloadStart(
                "https://portal.example/files/a.pdf", "UA", null, "application/pdf", 1)
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
            // Denying leads to the failure toast, and nothing reaches the DownloadManager.
            activity.answerPermission(granted = false)
            assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
            assertEquals(0, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun backUsesHistoryThenTheDashboardThenLeaves() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        // With history, back calls goBack once.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history and no known account, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithAKnownAccountOpensTheDashboardAlsoWhenTheBackLoadFails() {
        // The account is stored before launch so the screen knows the role and id from the start.
        app.container.preferences.apply { fcmUserId = "42"; fcmRole = "parent" }
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back with no history opens the dashboard for role parent and id 42:
        // /parent/parents/dashboard/42.
        assertEquals("https://portal.example/parent/parents/dashboard/42", activity.lastUrl)

        activity.webView.loadUrl("https://portal.example/other")
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // A load that fails after a back step, followed by its page finishing, still ends on the
        // dashboard.
        activity.client().onReceivedError(activity.webView, Request("https://portal.example/gone"), null)
        activity.client().onPageFinished(activity.webView, "https://portal.example/gone")
        assertEquals("https://portal.example/parent/parents/dashboard/42", activity.lastUrl)
    }
}
