package com.privilix.app.core.utils

import android.net.Uri
import java.util.Locale

/**
 * Portal-URL and loopback helpers built on [Uri] parsing.
 */
object PortalUrl {

    /**
     * Whether [host] is a loopback host — `localhost`, `127.0.0.1`, or any host starting
     * with `127.`.
     */
    fun isLoopbackHost(host: String?): Boolean {
        if (host == null) {
            return false
        }
        val normalized = host.trim().lowercase(Locale.US)
        return normalized == "localhost" ||
            normalized == "127.0.0.1" ||
            normalized.startsWith("127.")
    }

    /**
     * Whether the parsed host of [url] is a loopback host.
     */
    fun isLoopbackUrl(url: String): Boolean {
        val host = runCatching { Uri.parse(url).host }.getOrNull() ?: return false
        return isLoopbackHost(host)
    }

    /**
     * The TCP port a URL points at; the scheme default (443 for `https`, otherwise 80)
     * when the URL states none or cannot be parsed.
     */
    fun portOf(url: String): Int {
        val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return 80
        val port = parsed.port
        // Uri reports -1 when the URL states no port.
        if (port >= 0) {
            return port
        }
        return if (parsed.scheme?.equals("https", ignoreCase = true) == true) 443 else 80
    }

    /**
     * The path of a URL, or `/` when it has none or a blank one.
     */
    fun pathOf(url: String): String {
        return runCatching { Uri.parse(url).path }.getOrNull()?.ifBlank { null } ?: "/"
    }

    /**
     * The scheme+host+port base of a URL with path and query dropped; the port is omitted when
     * it is the scheme default. Empty when the URL has no scheme or host.
     */
    fun origin(url: String): String {
        val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return ""
        val scheme = parsed.scheme ?: return ""
        val host = parsed.host ?: return ""
        val port = parsed.port
        return when {
            port < 0 -> "$scheme://$host"
            scheme.equals("http", ignoreCase = true) && port == 80 -> "$scheme://$host"
            scheme.equals("https", ignoreCase = true) && port == 443 -> "$scheme://$host"
            else -> "$scheme://$host:$port"
        }
    }

    /** [origin]'s scheme and port applied to [host]. */
    fun originWithHost(url: String, host: String): String {
        val base = origin(url)
        // origin already drops default ports, so a port is present here only when it is
        // non-default. An empty origin has no scheme and yields "".
        val parsed = runCatching { Uri.parse(base) }.getOrNull() ?: return ""
        val scheme = parsed.scheme ?: return ""
        return if (parsed.port >= 0) "$scheme://$host:${parsed.port}" else "$scheme://$host"
    }

    /**
     * Replaces a URL's authority with [host] (plus [port] when it is ≥ 0), preserving the scheme,
     * path, query, and fragment. Returns [url] unchanged when it cannot be parsed.
     */
    fun replaceHost(url: String, host: String, port: Int = -1): String {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        val authority = if (port >= 0) "$host:$port" else host
        // The whole authority is replaced, so any user info in the URL is dropped.
        return uri.buildUpon().encodedAuthority(authority).build().toString()
    }

    /**
     * Reroutes an http(s) loopback URL to [activeOrigin], preserving its path, query, and
     * fragment. Returns null when [activeOrigin] is blank or the input is not an http(s)
     * loopback URL.
     */
    fun rewriteLoopback(url: String, activeOrigin: String): String? {
        if (activeOrigin.isBlank()) {
            return null
        }
        val parsedInput = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val scheme = parsedInput.scheme?.lowercase(Locale.US)
        if (scheme != "http" && scheme != "https") {
            return null
        }
        if (!isLoopbackHost(parsedInput.host)) {
            return null
        }
        val path = parsedInput.encodedPath ?: ""
        val query = parsedInput.encodedQuery?.let { "?$it" } ?: ""
        val fragment = parsedInput.encodedFragment?.let { "#$it" } ?: ""
        return activeOrigin + path + query + fragment
    }
}
