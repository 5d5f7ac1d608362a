/*
 * Reads, cleans, validates and resolves the portal base URL on top of AppPreferences. Input is
 * first given a scheme by normalizeBaseUrl and then checked for an http or https scheme and a
 * host. Other methods build URLs from the stored value.
 */
package com.privilix.app.data.repository

import android.net.Uri

import com.privilix.app.core.utils.PortalUrl
import com.privilix.app.data.local.prefs.AppPreferences

import java.util.Locale

class SettingsRepository(
    private val preferences: AppPreferences
) {
    fun getBaseUrl(): String = preferences.baseUrl

    /**
     * Stores the value without normalizing or validating it, so callers should run
     * normalizeBaseUrl and isValidBaseUrl first.
     */
    fun saveBaseUrl(url: String) {
        preferences.baseUrl = url
    }

    fun normalizeBaseUrl(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return ""
        val withScheme = if (
            trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) trimmed else "https://$trimmed"
        return withScheme
    }

    fun isValidBaseUrl(input: String): Boolean {
        val normalized = normalizeBaseUrl(input)
        if (normalized.isBlank()) return false
        // A parse failure counts as invalid instead of propagating.
        val u = runCatching { Uri.parse(normalized) }.getOrNull() ?: return false
        val scheme = u.scheme?.lowercase(Locale.US)
        return (scheme == "http" || scheme == "https") && !u.host.isNullOrBlank()
    }

    fun host(): String = runCatching {
        // Gives a lowercase host, or an empty string when none can be read.
        Uri.parse(getBaseUrl()).host?.lowercase(Locale.ROOT).orEmpty()
    }.getOrDefault("")

    fun loopbackConfigured(): Boolean = PortalUrl.isLoopbackUrl(getBaseUrl())

    fun baseUrlWithHost(host: String): String = PortalUrl.replaceHost(getBaseUrl(), host)

    fun resolve(relativePath: String): String {
        val base = getBaseUrl().trimEnd('/') + "/"
        // With an empty stored URL, base is just "/", so an empty string is returned.
        if (base.trimEnd('/').isBlank()) return ""
        val rel = relativePath.trim().trimStart('/')
        return if (rel.isBlank()) base else base + rel
    }
}
