package com.privilix.app.core.deeplink

import android.content.Context
import com.privilix.app.data.local.prefs.AppPreferences

/**
 * Persists a push deep link in preferences so it can be replayed later,
 * e.g. after sign-in.
 */
object PendingDeepLinkStore {

    // Stale links (older than a week) are discarded rather than blindly replayed.
    private const val TTL_MS = 7L * 24 * 60 * 60 * 1000

    fun save(context: Context, link: PushDeepLink) {
        AppPreferences(context.applicationContext).apply {
            pendingDeepLinkType = link.type
            pendingDeepLinkScreen = link.screen
            pendingDeepLinkId = link.id
            pendingDeepLinkTitle = link.title
            pendingDeepLinkBody = link.body
            pendingDeepLinkUrl = link.url
            // The save time drives the TTL in peek. Every field is overwritten, so a new save
            // fully replaces any earlier pending link.
            pendingDeepLinkAt = System.currentTimeMillis()
        }
    }

    /** The still-fresh pending link, or null. Does NOT consume. */
    fun peek(context: Context): PushDeepLink? {
        val prefs = AppPreferences(context.applicationContext)
        val at = prefs.pendingDeepLinkAt
        // Zero or negative means nothing is pending. Older than 604,800,000 ms (7 days) counts as
        // absent; a timestamp in the future still counts as fresh.
        if (at <= 0 || System.currentTimeMillis() - at > TTL_MS) return null
        val link = PushDeepLink(
            type = prefs.pendingDeepLinkType,
            screen = prefs.pendingDeepLinkScreen,
            id = prefs.pendingDeepLinkId,
            title = prefs.pendingDeepLinkTitle,
            body = prefs.pendingDeepLinkBody,
            url = prefs.pendingDeepLinkUrl,
        )
        // A fresh link with only title or body and no type, screen or url is reported as null.
        return link.takeIf { it.hasTarget }
    }

    /** Return the fresh link and clear it, so it only replays once. */
    fun consume(context: Context): PushDeepLink? {
        // Storage is cleared only when a link is returned; stale or targetless entries stay
        // stored.
        val link = peek(context) ?: return null
        AppPreferences(context.applicationContext).clearPendingDeepLink()
        return link
    }

    fun clear(context: Context) {
        AppPreferences(context.applicationContext).clearPendingDeepLink()
    }
}
