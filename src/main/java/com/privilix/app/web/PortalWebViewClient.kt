package com.privilix.app.web

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.privilix.app.R
import com.privilix.app.core.utils.LinkResolver
import com.privilix.app.core.utils.NavigationDecision
import com.privilix.app.core.utils.PortalUrl
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.HashMap
import java.util.Locale
import java.util.zip.GZIPInputStream

/**
 * Navigation guard for the portal.
 *
 *  - links resolved as internal              -> keep loading inside the WebView
 *  - links resolved as external              -> handed to [onExternalLink]
 *  - loopback URLs (localhost)               -> rewritten onto the active
 *                                                origin; loopback requests and
 *                                                same-host HTML documents are
 *                                                fetched by the app with the
 *                                                WebView's cookies, and loopback
 *                                                references in HTML bodies are
 *                                                rewritten in flight
 *
 * Reports main-frame load, HTTP and SSL errors so the UI can surface a useful
 * message instead of a blank page.
 */
class PortalWebViewClient(
    private val portalHost: () -> String,
    private val activeOrigin: () -> String,
    private val onPageStarted: (String?) -> Unit,
    private val onPageFinished: (String?, Boolean) -> Unit,
    private val onError: (messageRes: Int) -> Unit,
    private val onExternalLink: (uri: Uri) -> Unit
) : WebViewClient() {

    /** True once a *main-frame* request has failed; cleared when a page starts or finishes. */
    private var mainFrameFailed = false

    // ── Navigation decisions ─────────────────────────────────────────────

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean = decide(view, request.url.toString())

    /**
     * Older API levels call this String overload instead of the request overload, so both must
     * route through the same decision.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        decide(view, url)

    /** @return true if the navigation was handled (consumed or redirected). */
    private fun decide(view: WebView, url: String): Boolean {
        // Loopback URLs are redirected onto the active origin.
        val active = activeOrigin()
        // With no active origin, loopback URLs are not rewritten and go to the link resolver like
        // any other link.
        if (active.isNotBlank()) {
            PortalUrl.rewriteLoopback(url, active)?.let {
                // Returns true because the rewritten URL is loaded here; letting the WebView
                // continue would also load the original loopback URL.
                view.loadUrl(it)
                return true
            }
        }
        // Ignore also returns true, so that navigation is consumed and nothing loads.
        return when (val decision = LinkResolver.resolve(url, portalHost())) {
            is NavigationDecision.LoadInternal -> false // let the WebView load it
            is NavigationDecision.OpenExternal -> {
                onExternalLink(decision.uri)
                true
            }
            is NavigationDecision.Ignore -> true
        }
    }

    // ── Loopback fallback proxy ──────────────────────────────────────────

    /**
     * While an active origin is set, fetch these requests in-process:
     *
     *  1. **loopback host** — GET/HEAD requests to `localhost`/`127.0.0.1`,
     *     rewritten onto the active origin and sent with the portal's cookies;
     *  2. **same-host HTML documents** — GET requests to the active origin's
     *     host that accept `text/html`.
     *
     * Loopback references in HTML responses are rewritten to the origin.
     * Everything else, or a failed fetch, returns null and loads natively.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val active = activeOrigin()
        if (active.isBlank()) return null

        // A missing method is treated as GET. Any other method is never proxied and loads
        // natively.
        val method = request.method ?: "GET"
        if (method != "GET" && method != "HEAD") return null

        val url = request.url.toString()
        // If the origin cannot be parsed, the host becomes "" and sameHost stays false for any
        // real host.
        val origin = PortalUrl.origin(active)
        val sameHost = request.url?.host?.equals(
            runCatching { URL(origin).host }.getOrDefault(""),
            ignoreCase = true
        ) == true

        return when {
            PortalUrl.isLoopbackHost(request.url?.host) -> {
                // If rewriteLoopback declines the URL, the request loads natively.
                val rewritten = PortalUrl.rewriteLoopback(url, active) ?: return null
                try {
                    fetch(method, rewritten, request, active, hop = 0, rewriteHtml = true)
                } catch (e: IOException) {
                    null
                }
            }

            // HTML documents on the active origin's host.
            sameHost && method == "GET" -> {
                // Only requests whose Accept header names text/html are proxied. Images, scripts
                // and XHR normally fall through to the native loader.
                val accept = request.requestHeaders["Accept"] ?: ""
                if (accept.contains("text/html", ignoreCase = true)) {
                    try {
                        fetch(method, url, request, active, hop = 0, rewriteHtml = true)
                    } catch (e: IOException) {
                        null
                    }
                } else null
            }

            else -> null
        }
    }

    /**
     * @param hop number of redirects already followed, bounding loops
     * @param rewriteHtml rewrite loopback references in HTML bodies
     */
    private fun fetch(
        method: String,
        url: String,
        request: WebResourceRequest,
        origin: String,
        hop: Int,
        rewriteHtml: Boolean
    ): WebResourceResponse {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = false // the Location may point back at our loopback name
            requestMethod = method
            // Cookies come from the CookieManager and the HTML body is
            // rewritten; keep the body's charset and length intact.
            setRequestProperty("Accept-Encoding", "identity")
            // Cookie comes from the CookieManager, and Accept-Encoding is forced to identity
            // above. Content-Length and Host are not copied from the original request, which
            // targeted a different URL.
            request.requestHeaders?.forEach { (name, value) ->
                when (name.lowercase(Locale.US)) {
                    "cookie", "content-length", "accept-encoding", "host" -> Unit
                    else -> setRequestProperty(name, value)
                }
            }
            // Looked up for this hop's URL, which is the rewritten origin and not the loopback
            // name.
            CookieManager.getInstance().getCookie(url)
                ?.takeIf { it.isNotEmpty() }
                ?.let { setRequestProperty("Cookie", it) }
        }

        // Reading the status sends the request. Network failures throw IOException, and the caller
        // turns that into native loading.
        val status = connection.responseCode
        val location = connection.getHeaderField("Location")

        // Redirects are fetched in-process, never followed by the client.
        if (status in 300..399 && location != null) {
            connection.disconnect()
            // The first call has hop 0, so at most 10 redirects are followed. The next one yields
            // a synthetic 502.
            if (hop >= MAX_REDIRECTS) {
                return WebResourceResponse(null, null, 502, "Bad Gateway", null, null)
            }
            val resolved = URL(URL(url), location).toString()
            val rewrittenLocation = PortalUrl.rewriteLoopback(resolved, origin) ?: resolved
            // 301, 302 and 303 continue as GET. 307 and 308 keep the method.
            val nextMethod = when (status) {
                301, 302, 303 -> "GET"
                else -> method
            }
            // The original request's headers are resent on every hop. Cookies are looked up again
            // for each hop's URL.
            return fetch(nextMethod, rewrittenLocation, request, origin, hop + 1, rewriteHtml)
        }

        val rawType = connection.getHeaderField("Content-Type") ?: ""
        val mimeType = rawType.substringBefore(';').trim()
        // Without a charset parameter, the body is decoded and reported as UTF-8.
        val encoding = parseCharset(rawType) ?: "utf-8"
        val content = decompress(connection, if (status < 400) connection.inputStream else connection.errorStream)

        // Cookies are stored before the response is handed back, so later requests from the page
        // see them.
        storeCookies(url, connection)

        // Only text/html bodies are rewritten. Every other type is streamed through untouched.
        val body = if (rewriteHtml && mimeType.startsWith("text/html") && content != null) {
            rewriteHtmlBody(content, encoding, origin)
        } else content

        // Set-Cookie is left out of these headers because storeCookies already wrote those cookies
        // into the CookieManager.
        return WebResourceResponse(
            mimeType.ifEmpty { null },
            encoding,
            status,
            connection.responseMessage?.takeIf { it.isNotBlank() } ?: "Unknown",
            headersOf(connection),
            body
        )
    }

    /**
     * Rewrite the loopback references in an HTML body so any link, form or
     * script the page carries stays on the reachable origin.
     */
    private fun rewriteHtmlBody(
        content: InputStream,
        encoding: String,
        origin: String
    ): InputStream {
        // An unknown or unsupported charset name falls back to UTF-8 for decoding and re-encoding.
        val charset = runCatching { Charset.forName(encoding) }.getOrDefault(Charsets.UTF_8)
        // The whole body is buffered in memory so it can be rewritten.
        val text = content.readBytes().toString(charset)
        content.close()
        val rewritten = LOOPBACK_REFERENCE.replace(text, origin)
        return ByteArrayInputStream(rewritten.toByteArray(charset))
    }

    private fun decompress(
        connection: HttpURLConnection,
        content: InputStream?
    ): InputStream? {
        if (content == null) return null
        // Only gzip is unwrapped. Any other encoding is passed through as received.
        return when (connection.getHeaderField("Content-Encoding")?.lowercase()) {
            "gzip" -> GZIPInputStream(content)
            else -> content
        }
    }

    /**
     * "text/html; charset=ISO-8859-1" yields "ISO-8859-1". When there is no match, the result is
     * null.
     */
    private fun parseCharset(contentType: String?): String? =
        contentType?.let { CHARSET.find(it)?.groupValues?.get(1) }

    private fun headersOf(connection: HttpURLConnection): MutableMap<String, String> {
        // HttpURLConnection lists the status line under a null key. That entry is skipped, and
        // each header keeps only its last value. Content-Length is dropped, since the body handed
        // on may be unwrapped or rewritten.
        val headers = HashMap<String, String>()
        for ((name, values) in connection.headerFields) {
            if (name == null || name.equals("Set-Cookie", ignoreCase = true) ||
                name.equals("Content-Length", ignoreCase = true)) continue
            values?.lastOrNull()?.let { headers[name] = it }
        }
        return headers
    }

    /** Let the portal's own session cookies flow back to the real host. */
    private fun storeCookies(url: String, connection: HttpURLConnection) {
        // Entries without '=' are dropped.
        connection.headerFields["Set-Cookie"]?.forEach { cookie ->
            if (cookie.contains('=')) {
                CookieManager.getInstance().setCookie(url, cookie)
            }
        }
    }

    // ── Diagnostics ──────────────────────────────────────────────────────

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Each new page starts with a clean failure flag, so an earlier error is not reported
        // against it.
        mainFrameFailed = false
        onPageStarted(url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // The flag is reported first and then reset, so a later page does not inherit this result.
        onPageFinished(url, mainFrameFailed)
        mainFrameFailed = false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        if (request?.isForMainFrame != true) return // subresource blips are not fatal
        mainFrameFailed = true
        onError(
            if (PortalUrl.isLoopbackHost(request.url?.host)) {
                R.string.error_localhost_help
            } else {
                R.string.error_cannot_load
            }
        )
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        if (request?.isForMainFrame != true) return
        // A response without a status is ignored.
        val status = errorResponse?.statusCode ?: return
        when {
            status == 404 -> {
                mainFrameFailed = true
                onError(R.string.error_not_found)
            }
            // Other 4xx and 5xx statuses get the generic message. Statuses below 400 never mark
            // the page as failed.
            status in 400..599 -> {
                mainFrameFailed = true
                onError(R.string.error_cannot_load)
            }
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler,
        error: SslError
    ) {
        // Never silently trust a bad certificate — surface it to the user.
        handler.cancel()
        // This callback carries no frame information, so every SSL error marks the page as failed.
        mainFrameFailed = true
        onError(R.string.error_ssl)
    }

    companion object {
        /**
         * Bounds the hop counter used in fetch.
         */
        private const val MAX_REDIRECTS = 10
        private val CHARSET = Regex("""charset=([^;\s"]+)""", RegexOption.IGNORE_CASE)
        private val LOOPBACK_REFERENCE = Regex("""(?i)https?://(localhost|127(\.\d+){3})(:\d+)?""")
    }
}
